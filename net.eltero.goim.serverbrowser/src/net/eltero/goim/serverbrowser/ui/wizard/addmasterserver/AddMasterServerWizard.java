/*
 * Wizard behind the add-master-server dialog; its own page lets the user choose a protocol, and
 * finishing returns true so the dialog closes.
 */
package net.eltero.goim.serverbrowser.ui.wizard.addmasterserver;

import org.eclipse.jface.wizard.Wizard;

public class AddMasterServerWizard extends Wizard {

    public AddMasterServerWizard() {
	setWindowTitle("Add Master Server Wizard");
    }

    @Override
    public void addPages() {
	SelectMasterServerProtocolPage selectMasterServerProtocolPage
	    = new SelectMasterServerProtocolPage();
	addPage(selectMasterServerProtocolPage);
    }

    @Override
    public boolean performFinish() {
	return true;
    }

    @Override
    public boolean needsPreviousAndNextButtons() {
	return true;
    }
    
    
    
}
