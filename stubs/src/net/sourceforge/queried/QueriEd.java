/*
 * Stand-in for QueriEd (net.sourceforge.queried), a game server query library that no package
 * registry serves. It really queries game servers over UDP, in the protocols the game adapters
 * name: "Q3" (Quake 3 engine getstatus), "BF" and "BFV" (GameSpy \status\ as Battlefield 1942 and
 * Vietnam answer it) and "BF2" (GameSpy 2 server info).
 */
package net.sourceforge.queried;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Queries one game server and waits up to TIMEOUT ms for its answer.
 */
public class QueriEd {

	public static final int TIMEOUT = 2000;

	/** The 4 bytes that start every Quake 3 out-of-band packet. */
	public static final String Q3_PREFIX = "\u00ff\u00ff\u00ff\u00ff";

	/**
	 * Returns the server's answer, or null when it does not answer in time, the protocol is
	 * unknown or the answer cannot be read.
	 */
	public static ServerInfo serverQuery(String gameType, String ip, int port) {
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.setSoTimeout(TIMEOUT);
			socket.connect(InetAddress.getByName(ip), port);
			if ("Q3".equals(gameType)) {
				return queryQ3(socket, ip, port);
			} else if ("BF".equals(gameType) || "BFV".equals(gameType)) {
				return queryGameSpy(socket, ip);
			} else if ("BF2".equals(gameType)) {
				return queryGameSpy2(socket, ip);
			}
			System.err.println("QueriEd: unknown protocol " + gameType);
		} catch (SocketTimeoutException e) {
			// no answer
		} catch (IOException e) {
			System.err.println("QueriEd: " + e);
		} catch (RuntimeException e) {
			System.err.println("QueriEd: unreadable answer: " + e);
		} finally {
			if (socket != null)
				socket.close();
		}
		return null;
	}

	/** Latin-1 keeps every byte as one char, so binary headers survive the round trip. */
	static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	static String receive(DatagramSocket socket) throws IOException {
		byte[] buf = new byte[65507];
		DatagramPacket packet = new DatagramPacket(buf, buf.length);
		socket.receive(packet);
		return new String(buf, 0, packet.getLength(), StandardCharsets.ISO_8859_1);
	}

	static void send(DatagramSocket socket, String data) throws IOException {
		byte[] b = bytes(data);
		socket.send(new DatagramPacket(b, b.length));
	}

	static int toInt(String s) {
		return s == null ? 0 : Integer.parseInt(s.trim());
	}

	/**
	 * getstatus; the answer is "statusResponse\n\key\value...\n" and one line per player.
	 */
	static ServerInfo queryQ3(DatagramSocket socket, String ip, int port) throws IOException {
		send(socket, Q3_PREFIX + "getstatus\n");
		String answer = receive(socket);
		if (!answer.startsWith(Q3_PREFIX + "statusResponse"))
			return null;
		String[] lines = answer.split("\n");
		Map<String, String> info = parseKeyValues(lines.length > 1 ? lines[1] : "", "\\");
		int players = 0;
		for (int i = 2; i < lines.length; i++) {
			if (lines[i].trim().length() > 0)
				players++;
		}
		return new ServerInfo(ip, Integer.toString(port), info.get("sv_hostname"), info.get("mapname"), players,
				toInt(info.get("sv_maxclients")));
	}

	/**
	 * GameSpy \status\; the answer may come in several packets and ends with \final\.
	 */
	static ServerInfo queryGameSpy(DatagramSocket socket, String ip) throws IOException {
		send(socket, "\\status\\");
		StringBuilder answer = new StringBuilder();
		do {
			answer.append(receive(socket));
		} while (answer.indexOf("\\final\\") < 0);
		Map<String, String> info = parseKeyValues(answer.toString(), "\\");
		return new ServerInfo(ip, info.get("hostport"), info.get("hostname"), info.get("mapname"),
				toInt(info.get("numplayers")), toInt(info.get("maxplayers")));
	}

	/**
	 * GameSpy 2: FE FD 00, a 4 byte id, FF 00 00 asks for the server info only; the answer is 00,
	 * the id, then key\0value\0 pairs ending with an empty key.
	 */
	static ServerInfo queryGameSpy2(DatagramSocket socket, String ip) throws IOException {
		String id = "GOIM";
		send(socket, "\u00fe\u00fd\u0000" + id + "\u00ff\u0000\u0000");
		String answer = receive(socket);
		if (!answer.startsWith("\u0000" + id))
			return null;
		Map<String, String> info = parseKeyValues(answer.substring(5), "\u0000");
		return new ServerInfo(ip, info.get("hostport"), info.get("hostname"), info.get("mapname"),
				toInt(info.get("numplayers")), toInt(info.get("maxplayers")));
	}

	/**
	 * Reads key, value, key, value ... separated by separator (a leading separator is skipped);
	 * stops at an empty key.
	 */
	static Map<String, String> parseKeyValues(String data, String separator) {
		Map<String, String> map = new HashMap<String, String>();
		if (data.startsWith(separator))
			data = data.substring(separator.length());
		String[] parts = data.split(java.util.regex.Pattern.quote(separator), -1);
		for (int i = 0; i + 1 < parts.length; i += 2) {
			if (parts[i].length() == 0)
				break;
			map.put(parts[i], parts[i + 1]);
		}
		return map;
	}
}
