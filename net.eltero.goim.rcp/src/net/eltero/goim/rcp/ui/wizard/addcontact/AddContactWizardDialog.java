/*
 * Wizard dialog that hosts an AddContactWizard for the given account in a resizable shell with
 * normal dialog trim.
 */
package net.eltero.goim.rcp.ui.wizard.addcontact;

import net.eltero.goim.rcp.beans.GOIMAccount;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

public class AddContactWizardDialog extends WizardDialog {

	public AddContactWizardDialog(Shell parentShell, GOIMAccount account) {
		super(parentShell, new AddContactWizard(account));
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | getDefaultOrientation());
	}
}
