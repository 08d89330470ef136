package net.eltero.goim.serverbrowser.masterserverprovider;

import net.eltero.goim.serverbrowser.ServerBrowserPlugin;
import net.eltero.goim.serverbrowser.models.MasterServer;
import net.eltero.goim.serverbrowser.models.MasterServerList;

import org.eclipse.jface.wizard.Wizard;

/**
 * This is a wizard that is displayed when adding a master server.
 * It lets the user enter the address of the master server.
 *
 */
public class DefaultAddMasterServerWizard extends Wizard {

	/**
	 * Given to every master server created here, so the matching provider can be found by this id.
	 */
	String protocolId;
	private DefaultAddMasterServerPage defaultAddMasterServerPage;
	
	public DefaultAddMasterServerWizard(String protocolId) {
		this.protocolId = protocolId;
		setWindowTitle("Add Master Server");
	}
	
    /* (non-Javadoc)
     * @see org.eclipse.jface.wizard.Wizard#addPages()
     */
    public void addPages() {
    	defaultAddMasterServerPage = new DefaultAddMasterServerPage();
		addPage(defaultAddMasterServerPage);
    }
    
	@Override
	public boolean performFinish() {
		// This is the shared cached list, so the addition is visible to everyone holding it.
		MasterServerList masterServerList = ServerBrowserPlugin.getPreferenceObject(MasterServerList.class);
		
		// Values are used exactly as typed, without trimming.
		MasterServer masterServer = new MasterServer(protocolId,defaultAddMasterServerPage.txtMasterServerAddress.getText()); 
		masterServer.name = defaultAddMasterServerPage.txtMasterServerName.getText();
		masterServerList.add(masterServer);
		return true;
	}

}
