/*
 * Contract for a master server protocol: give a wizard node for adding a master server, and fetch
 * its game server list.
 */
package net.eltero.goim.serverbrowser.extensionpoints;

import net.eltero.goim.serverbrowser.models.GameServer;
import net.eltero.goim.serverbrowser.models.MasterServer;

import org.eclipse.jface.wizard.IWizardNode;

public interface IMasterServerProvider {
	IWizardNode getAddMasterServerWizardNode();
	
	GameServer[] retrieveServerList(MasterServer masterServer);
}
