package net.eltero.goim.rcp.extensionpoints.game;

import net.eltero.goim.rcp.beans.GOIMGameItem;
import net.eltero.goim.rcp.beans.GOIMGameList;
import net.eltero.goim.rcp.extensionpoints.GameExtensionPoint;
import net.eltero.goim.rcp.extensionpoints.GameExtensionPoint.GameExtensionProxy;

/**
 * Helpers around the user's game list.
 */
public class GameUtils {

	/**
	 * Asks every contributed game to find itself installed and adds what is found to gameList,
	 * unless the list already holds that game with that path. Returns how many were added.
	 */
	public static int autodetectGames(GOIMGameList gameList) {
		int added = 0;
		for (GameExtensionProxy proxy : GameExtensionPoint.getGameExtensions()) {
			GOIMGameItem found = proxy.autoDetect();
			if (found == null || contains(gameList, found))
				continue;
			gameList.add(found);
			added++;
		}
		return added;
	}

	private static boolean contains(GOIMGameList gameList, GOIMGameItem game) {
		for (GOIMGameItem item : gameList) {
			if (game.gameid.equals(item.gameid) && game.path.equals(item.path))
				return true;
		}
		return false;
	}
}
