/*
 * Stand-in for a game server (Call of Duty / Quake 3 engine, Battlefield 1942, Battlefield
 * Vietnam, Battlefield 2), for runs and tests of game detection and server queries: a small UDP
 * program that answers the server queries QueriEd sends ("Q3", "BF", "BFV", "BF2") from its own
 * settings and accepts any other packet as game traffic.
 */
package net.eltero.goim.stubs.gameserver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * A game server that answers queries. Settings (main arguments key=value, or the Properties given
 * to the constructor): protocol (Q3, BF, BFV, BF2; default Q3), host (default 127.0.0.1),
 * gameport and queryport (defaults by protocol: Q3 28960/the game port, BF 14567/23000, BFV 15567/23000,
 * BF2 16567/29900), name, map, players, maxplayers.
 */
public class GameServerStandIn {

	public final String protocol;
	public final String host;
	public final int gamePort;
	public final int queryPort;
	public final String name;
	public final String map;
	public final int players;
	public final int maxPlayers;

	/** Game packets received on the game port. */
	public volatile int gamePackets;

	private DatagramSocket gameSocket;
	private DatagramSocket querySocket;

	public GameServerStandIn(Properties settings) {
		protocol = settings.getProperty("protocol", "Q3");
		host = settings.getProperty("host", "127.0.0.1");
		String[] ports = "BF".equals(protocol) ? new String[] { "14567", "23000" }
				: "BFV".equals(protocol) ? new String[] { "15567", "23000" }
				: "BF2".equals(protocol) ? new String[] { "16567", "29900" } : new String[] { "28960", null };
		gamePort = Integer.parseInt(settings.getProperty("gameport", ports[0]));
		queryPort = Integer.parseInt(settings.getProperty("queryport", ports[1] == null ? Integer.toString(gamePort) : ports[1]));
		name = settings.getProperty("name", "GOIM Test Server");
		map = settings.getProperty("map", "testmap");
		players = Integer.parseInt(settings.getProperty("players", "3"));
		maxPlayers = Integer.parseInt(settings.getProperty("maxplayers", "16"));
	}

	/**
	 * Binds the game port and, when it differs, the query port, and answers on daemon threads.
	 */
	public GameServerStandIn start() throws IOException {
		InetAddress address = InetAddress.getByName(host);
		gameSocket = new DatagramSocket(new InetSocketAddress(address, gamePort));
		serve(gameSocket);
		if (queryPort != gamePort) {
			querySocket = new DatagramSocket(new InetSocketAddress(address, queryPort));
			serve(querySocket);
		}
		System.out.println("Game server stand-in (" + protocol + ") on " + host + " game port " + gamePort
				+ ", query port " + queryPort);
		return this;
	}

	public void close() {
		gameSocket.close();
		if (querySocket != null)
			querySocket.close();
	}

	private void serve(final DatagramSocket socket) {
		Thread thread = new Thread("GameServerStandIn " + socket.getLocalPort()) {
			public void run() {
				byte[] buf = new byte[65507];
				while (!socket.isClosed()) {
					try {
						DatagramPacket packet = new DatagramPacket(buf, buf.length);
						socket.receive(packet);
						String data = new String(buf, 0, packet.getLength(), StandardCharsets.ISO_8859_1);
						String answer = socket.getLocalPort() == queryPort ? answer(data) : null;
						if (answer != null) {
							send(socket, answer, packet.getSocketAddress());
						} else if (socket.getLocalPort() == gamePort) {
							gamePackets++;
						}
					} catch (IOException e) {
						// closed
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	private static void send(DatagramSocket socket, String data, SocketAddress to) throws IOException {
		byte[] b = data.getBytes(StandardCharsets.ISO_8859_1);
		socket.send(new DatagramPacket(b, b.length, to));
	}

	/**
	 * The answer to a query in this server's protocol, or null when the packet is no query.
	 */
	String answer(String data) {
		if ("Q3".equals(protocol) && data.startsWith("\u00ff\u00ff\u00ff\u00ffgetstatus")) {
			StringBuilder sb = new StringBuilder("\u00ff\u00ff\u00ff\u00ffstatusResponse\n");
			sb.append("\\sv_hostname\\").append(name).append("\\mapname\\").append(map)
					.append("\\sv_maxclients\\").append(maxPlayers).append("\n");
			for (int i = 0; i < players; i++)
				sb.append(i * 10).append(" 50 \"player").append(i).append("\"\n");
			return sb.toString();
		}
		if (("BF".equals(protocol) || "BFV".equals(protocol)) && data.startsWith("\\")) {
			return "\\hostname\\" + name + "\\hostport\\" + gamePort + "\\mapname\\" + map + "\\numplayers\\"
					+ players + "\\maxplayers\\" + maxPlayers + "\\final\\\\queryid\\1.1";
		}
		if ("BF2".equals(protocol) && data.length() >= 7 && data.startsWith("\u00fe\u00fd\u0000")) {
			return "\u0000" + data.substring(3, 7) + "hostname\u0000" + name + "\u0000hostport\u0000" + gamePort
					+ "\u0000mapname\u0000" + map + "\u0000numplayers\u0000" + players + "\u0000maxplayers\u0000"
					+ maxPlayers + "\u0000\u0000";
		}
		return null;
	}

	/**
	 * Runs a server until the process is ended, e.g. protocol=BF2 name=MyServer players=5
	 */
	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		for (String arg : args) {
			int eq = arg.indexOf('=');
			if (eq > 0)
				settings.setProperty(arg.substring(0, eq), arg.substring(eq + 1));
		}
		new GameServerStandIn(settings).start();
		Thread.sleep(Long.MAX_VALUE);
	}
}
