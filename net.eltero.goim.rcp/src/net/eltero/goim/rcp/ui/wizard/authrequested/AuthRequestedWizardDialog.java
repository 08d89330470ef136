/*
 * Wizard dialog that hosts an AuthRequestedWizard for the requesting jid in a resizable shell with
 * normal dialog trim.
 */
package net.eltero.goim.rcp.ui.wizard.authrequested;

import net.eltero.goim.rcp.beans.GOIMAccount;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

public class AuthRequestedWizardDialog extends WizardDialog {

	public AuthRequestedWizardDialog(Shell parentShell, GOIMAccount account, String jid) {
		super(parentShell, new AuthRequestedWizard(account, jid));
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | getDefaultOrientation());
	}
}
