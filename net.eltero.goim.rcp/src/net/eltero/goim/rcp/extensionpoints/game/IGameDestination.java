package net.eltero.goim.rcp.extensionpoints.game;

import java.net.InetSocketAddress;

/**
 * A game server to join: where a game is launched to connect.
 */
public interface IGameDestination {

	/** null: no server, the game just starts */
	InetSocketAddress getDestination();
}
