/*
 * First page of the add-contact wizard, where the user types the contact's Jabber id. Every edit
 * re-runs isPageComplete, which checks the text against a simple "something@something" pattern and
 * shows an error message while it fails. The same check enables the View VCard button, which opens
 * a vCard window for the typed id. AddContactWizard and WizardContactOptions read the id straight
 * from txtJabberId.
 */
package net.eltero.goim.rcp.ui.wizard.addcontact;

import net.eltero.goim.rcp.beans.GOIMAccount;
import net.eltero.goim.rcp.ui.vCardGUI;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class WizardEnterJabberIdPage extends WizardPage {
	/**
	 * Package-visible so the wizard and the options page can read the id.
	 */
	Text txtJabberId;
	private Button buttonViewVCard;
	private GOIMAccount account;
	
	public WizardEnterJabberIdPage(GOIMAccount account) {
		super("enterJabberId");
		this.account = account;
		this.setTitle("Adding Jabber Contact");
		setDescription("Adding a jabber contact to your roster.");
		
		setPageComplete(false);

	}
	
	@Override
	public boolean isPageComplete() {
		// matches covers the whole string: "alice@host" and "a@b" pass, while "alice", "@host" and
		// "alice@" fail. This needs txtJabberId, so the method must not run before createControl.
		if (!txtJabberId.getText().matches(".+@.+")) {
			this.setMessage("Enter Valid JabberId (e.g. alice@chat.example )", WizardPage.ERROR);
			// The vCard lookup is offered only for ids that pass the pattern.
			buttonViewVCard.setEnabled(false);
			return false;
		}
		
		buttonViewVCard.setEnabled(true);
		this.setMessage(null);
		return true;
	}

	@Override
	public void createControl(Composite parent) {
		Composite topLevel = new Composite(parent, SWT.NONE);
		
		this.setControl(topLevel);
		
		topLevel.setLayout(new GridLayout(2, true));
		
		Label lblJabberIdDescr = new Label(topLevel, SWT.NONE);
		lblJabberIdDescr.setText("Enter the Jabber Id of the contact you want to add.");
		lblJabberIdDescr.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
		
		Label lblJabberId = new Label(topLevel, SWT.NONE);
		lblJabberId.setText("Jabber Id");
		lblJabberId.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));

		txtJabberId = new Text(topLevel, SWT.BORDER);
		txtJabberId.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		txtJabberId.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event event) {
				// Pushing the result through setPageComplete makes the wizard refresh its Next and
				// Finish buttons on every keystroke.
				setPageComplete(isPageComplete());
			}
		});
		
		buttonViewVCard = new Button(topLevel, SWT.PUSH);
		buttonViewVCard.setText("View VCard");
		buttonViewVCard.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
		buttonViewVCard.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				new vCardGUI(account, txtJabberId.getText(), txtJabberId.getShell());
			}
		});
	}

}
