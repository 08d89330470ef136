/*
 * Stand-in for ServerInfo of QueriEd (net.sourceforge.queried), a game server query library that
 * no package registry serves: what a game server answered to a query.
 */
package net.sourceforge.queried;

/**
 * The answer of a game server to QueriEd.serverQuery. The port is the game port the server
 * reports, as text.
 */
public class ServerInfo {

	private String ip;
	private String port;
	private String name;
	private String map;
	private int playerCount;
	private int maxPlayers;

	public ServerInfo(String ip, String port, String name, String map, int playerCount, int maxPlayers) {
		this.ip = ip;
		this.port = port;
		this.name = name;
		this.map = map;
		this.playerCount = playerCount;
		this.maxPlayers = maxPlayers;
	}

	public String getIp() {
		return ip;
	}

	public String getPort() {
		return port;
	}

	public String getName() {
		return name;
	}

	public String getMap() {
		return map;
	}

	public int getPlayerCount() {
		return playerCount;
	}

	public int getMaxPlayers() {
		return maxPlayers;
	}
}
