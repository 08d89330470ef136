package net.eltero.goim.serverbrowser.models;

import net.eltero.goim.rcp.beans.GOIMAbstractList;

/**
 * The user's master servers, kept through ServerBrowserPlugin.getPreferenceObject.
 */
public class MasterServerList extends GOIMAbstractList<MasterServer> {

	private static final long serialVersionUID = 1L;
}
