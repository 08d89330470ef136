package net.eltero.goim.serverbrowser.models;

import java.net.InetSocketAddress;

/**
 * A game server found in a master server's list.
 */
public class GameServer {
	public String gameid;
	public InetSocketAddress address;
	public String name;
	public String password;
	public String mapname;
}
