package net.eltero.goim.rcp.beans;

import java.io.Serializable;

import net.eltero.goim.rcp.extensionpoints.GameExtensionPoint;

/**
 * A game the user has configured: the id of its game extension, the path of its executable and
 * the version the user noted. Kept in the GOIMGameList.
 */
public class GOIMGameItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/** id of the game extension (net.eltero.goim.rcp.games) */
	public String gameid;
	public String path = "";
	public String version = "";

	/**
	 * The game extension of this game; null (with a message) when no plug-in contributes it.
	 */
	public GameExtensionPoint.GameExtensionProxy retrieveExtensionProxy() {
		return retrieveExtensionProxy(false);
	}

	/**
	 * quiet: no message when the game extension is missing.
	 */
	public GameExtensionPoint.GameExtensionProxy retrieveExtensionProxy(boolean quiet) {
		GameExtensionPoint.GameExtensionProxy proxy = GameExtensionPoint.getGameExtension(gameid);
		if (proxy == null && !quiet)
			System.err.println("No game extension with id " + gameid);
		return proxy;
	}
}
