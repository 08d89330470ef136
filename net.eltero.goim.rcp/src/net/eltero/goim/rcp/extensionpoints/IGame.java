package net.eltero.goim.rcp.extensionpoints;

import java.net.InetSocketAddress;

import net.eltero.goim.rcp.beans.GOIMGameItem;
import net.eltero.goim.rcp.extensionpoints.game.IGameDestination;

/**
 * A game adapter, the class of a game contributed to net.eltero.goim.rcp.games: launches the
 * game, finds it installed and tells how its traffic to a server is recognized.
 */
public interface IGame {

	/** Called once, with the proxy of the contribution, before any other call. */
	void init(GameExtensionPoint.GameExtensionProxy proxy);

	/** Starts the game; with a destination, connects it to that server. */
	void execute(GOIMGameItem game, IGameDestination gameDestination);

	/** The installed game, or null when it is not found. */
	GOIMGameItem autoDetect(GameExtensionPoint.GameExtensionProxy proxy);

	/** How many UDP packets to destination make it the server the user plays on. */
	int requiredPacketCountForDestination(GOIMGameItem game, InetSocketAddress destination, int sourceport);

	String getStatusString(GOIMGameItem game);

	String getTooltipText(GOIMGameItem game, IGameExtension gameEx);

	/**
	 * A game status as it arrives in a contact's presence: the game, the server, and the local
	 * game item of that game (null when the user has not configured it).
	 */
	public interface IGameExtension extends IGameDestination {

		GOIMGameItem getGameItem();

		GameExtensionPoint.GameExtensionProxy getGameExtension();
	}
}
