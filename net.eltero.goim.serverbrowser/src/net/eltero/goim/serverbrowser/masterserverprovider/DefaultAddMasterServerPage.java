/*
 * A single wizard page with two text fields, a name and a master server address, laid out in a
 * two-column grid. The page counts as complete only when both fields are non-empty. Each edit to
 * either field asks the wizard container to check its buttons again, so Finish turns on or off as
 * the user types.
 */
package net.eltero.goim.serverbrowser.masterserverprovider;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * This wizard page lets the user enter the master server address.
 *
 */
public class DefaultAddMasterServerPage extends WizardPage {
	/**
	 * These fields are protected so that DefaultAddMasterServerWizard, in the same package, can
	 * read the entered values when the wizard finishes.
	 */
	protected Text txtMasterServerName;
	protected Text txtMasterServerAddress;
	
	protected DefaultAddMasterServerPage() {
		super("Enter Master Server Address");

		setTitle("Add Master Server");
		setDescription("Adding a Master Server.");
	}

	/**
	 * Reads the text widgets directly, so this must not run before createControl has created them.
	 */
	public boolean isPageComplete() {
		if ((txtMasterServerName.getText().length() > 0) &&
				(txtMasterServerAddress.getText().length() > 0)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void createControl(Composite parent) {
		Composite topLevel = new Composite(parent, SWT.NONE);
		setControl(topLevel);
		topLevel.setLayout(new GridLayout(2, false));

		Label lblMasterServerName = new Label(topLevel, SWT.NONE);
		lblMasterServerName.setText("Name");
		txtMasterServerName = new Text(topLevel, SWT.BORDER);
		txtMasterServerName.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		
		Label lblMasterServerAddress = new Label(topLevel, SWT.NONE);
		lblMasterServerAddress.setText("Master Server Address");
		txtMasterServerAddress = new Text(topLevel, SWT.BORDER);
		txtMasterServerAddress.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		
		Listener modifyListener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				getContainer().updateButtons();
			}
		};
		
		txtMasterServerName.addListener(SWT.Modify, modifyListener);
		txtMasterServerAddress.addListener(SWT.Modify, modifyListener);
	}

}
