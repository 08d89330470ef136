/*
 * Dialog that creates its own AddMasterServerWizard, so callers only supply the parent shell
 * before calling open.
 */
package net.eltero.goim.serverbrowser.ui.wizard.addmasterserver;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

public class AddMasterServerWizardDialog extends WizardDialog {

    public AddMasterServerWizardDialog(Shell parentShell) {
	super(parentShell, new AddMasterServerWizard());
	setTitle("Add Master Server");
    }

    
    
    
}
