package net.eltero.goim.rcp.ui.wizard;

import net.eltero.goim.rcp.beans.GOIMAccount;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog of the FirstStartWizard: the welcome wizard, or with an account the wizard that adds or
 * edits it.
 */
public class FirstStartWizardDialog extends WizardDialog {

	public FirstStartWizardDialog(Shell parentShell) {
		this(parentShell, null);
	}

	public FirstStartWizardDialog(Shell parentShell, GOIMAccount account) {
		super(parentShell, new FirstStartWizard(account));
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | getDefaultOrientation());
	}

	/**
	 * 500 pixels wide: the pages' wrapping texts would make the dialog as wide as their longest
	 * line.
	 */
	@Override
	protected Point getInitialSize() {
		return new Point(500, getShell().computeSize(500, SWT.DEFAULT, true).y);
	}
}
