/*
 * Extends the workbench about dialog in two ways: it appends the product's bundle version to the
 * inherited window title, and it adds a centered row of two push buttons below the inherited
 * dialog area. One button opens the credits dialog as a child of this dialog's shell. The other
 * opens the project website in the external browser.
 */
package net.eltero.goim.rcp.ui.dialogs;

import java.net.URL;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.dialogs.AboutDialog;

public class GOIMAboutDialog extends AboutDialog {
	
	public final int CREDITS_ID = 1690;
	
	public GOIMAboutDialog(Shell parentShell) {
		super(parentShell);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// Runs after super, so the inherited title is already set and only gets the suffix. The
		// version comes from the manifest headers of the bundle that defines the running product.
		newShell.setText(newShell.getText()+" - Version: "+Platform.getProduct().getDefiningBundle().getHeaders().get("Bundle-Version"));
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		final Control ctrl = super.createDialogArea(parent);
		
		// The cast assumes the inherited dialog area is a Composite. The button row is added as
		// its last child.
		final Composite buttons = new Composite((Composite)ctrl, SWT.NONE);
		buttons.setLayout(new RowLayout());
		// Centered horizontally; it takes spare width but no spare height.
		buttons.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true, false));
		
		final Button credits = new Button(buttons, SWT.PUSH);
		credits.setText("Show Credits");
		final Button website = new Button(buttons, SWT.PUSH);
		website.setText("Visit Website");
		
		credits.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				new GOIMCreditDialog(ctrl.getShell()).open();
			}
		});
		website.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				try {
					PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(new URL("http://messenger.example"));
				} catch (Exception e1) {
					// Any failure, such as a malformed URL or a browser that cannot start, is
					// rethrown unchecked and leaves the Selection listener.
					throw new RuntimeException(e1);
				}
			}
		});
		
		return ctrl;

	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);		
	}

}
