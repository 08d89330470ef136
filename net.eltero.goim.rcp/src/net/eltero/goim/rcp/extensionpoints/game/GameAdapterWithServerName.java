package net.eltero.goim.rcp.extensionpoints.game;

import java.net.InetSocketAddress;

import net.eltero.goim.rcp.extensionpoints.GameAdapterWithRegistryAutoDetection;

/**
 * A game adapter that can ask the game server the user plays on for its name, map and players.
 */
public abstract class GameAdapterWithServerName extends GameAdapterWithRegistryAutoDetection {

	/**
	 * Queries the server behind destination; what a failed query returns (null or an empty
	 * ServerQueryInformation) depends on the game.
	 */
	public abstract ServerQueryInformation queryServer(InetSocketAddress destination);

	/**
	 * What a server query found. Player counts are -1 while unknown.
	 */
	public static class ServerQueryInformation {

		public String serverName;
		public String mapName;
		/** milliseconds the query took */
		public int ping;
		private int playerCount = -1;
		private int maxPlayerCount = -1;

		public int getPlayerCount() {
			return playerCount;
		}

		public void setPlayerCount(int playerCount) {
			this.playerCount = playerCount;
		}

		public int getMaxPlayerCount() {
			return maxPlayerCount;
		}

		public void setMaxPlayerCount(int maxPlayerCount) {
			this.maxPlayerCount = maxPlayerCount;
		}
	}
}
