package net.eltero.goim.rcp.game;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.eltero.goim.netstat.NetStat;
import net.eltero.goim.rcp.GOIMPlugin;
import net.eltero.goim.rcp.beans.GOIMAccount;
import net.eltero.goim.rcp.beans.GOIMGameItem;
import net.eltero.goim.rcp.beans.GOIMGameList;
import net.eltero.goim.rcp.extensionpoints.GameAdapter.GameStatusExtension;
import net.eltero.goim.rcp.extensionpoints.IGame;
import net.eltero.goim.rcp.extensionpoints.game.GameAdapterWithServerName;
import net.eltero.goim.rcp.extensionpoints.game.GameAdapterWithServerName.ServerQueryInformation;
import net.eltero.goim.sniffudpconns.SniffUdpConns;

import org.eclipse.ui.PlatformUI;
import org.jivesoftware.smack.provider.ProviderManager;

/**
 * The game presence: sniffs the UDP packets the configured games send (their ports come from a
 * netstat scan every 10 s), and when a game has sent its adapter's required number of packets to
 * one server, queries that server and puts the game status into every account's presence; when
 * the game stops sending, the status is taken out again. Also reads contacts' game status back.
 */
public class GamePresence extends SniffUdpConns {

	/** milliseconds without packets to the server after which the game counts as stopped */
	public static final long TIMEOUT = 10000;

	static {
		ProviderManager.addExtensionProvider(GameStatusExtension.ELEMENT_NAME, GameStatusExtension.NAMESPACE,
				new GameStatusExtension.Provider());
	}

	/** bound port -> the configured game that owns it */
	private Map<Integer, Object> gamePorts = new HashMap<Integer, Object>();
	/** packets per destination since the last scan */
	private Map<InetSocketAddress, Integer> counts = new HashMap<InetSocketAddress, Integer>();
	private GameStatusExtension status;
	private long lastPacket;

	/**
	 * Starts sniffing and, a second later, the scans (as TestSniffUdpConns does), on daemon threads.
	 */
	public void start() {
		Thread thread = new Thread("GOIM game presence") {
			public void run() {
				startSniffing();
				try {
					Thread.sleep(1000);
					while (true) {
						refresh();
						Thread.sleep(10000);
					}
				} catch (InterruptedException e) {
					// ends the scans
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	/** The game status in the presence now; null while no game is detected. */
	public GameStatusExtension getStatus() {
		return status;
	}

	/**
	 * Scans the bound UDP ports for configured games, starts counting anew and drops the game
	 * status when its game has stopped sending.
	 */
	public void refresh() {
		NetStat netStat = new NetStat();
		netStat.getUdpPortsApps();
		if (netStat.appList == null)
			return;
		Map<Integer, Object> ports = new HashMap<Integer, Object>();
		List<int[]> conns = new ArrayList<int[]>();
		for (NetStat.App app : netStat.appList) {
			GOIMGameItem game = gameOf(app.path);
			if (game != null) {
				ports.put(app.port, game);
				conns.add(new int[] { app.ip1, app.ip2, app.ip3, app.ip4, app.port, app.port });
			}
		}
		gamePorts = ports;
		setApps(ports, conns.toArray(new int[0][]));
		synchronized (counts) {
			counts.clear();
			if (status == null || System.currentTimeMillis() - lastPacket <= TIMEOUT)
				return;
		}
		setStatus(null);
	}

	/** The configured game (of a contributed game extension) with this executable, or null. */
	private GOIMGameItem gameOf(String path) {
		for (GOIMGameItem game : GOIMPlugin.getPreferenceObject(GOIMGameList.class)) {
			try {
				if (path.equals(new File(game.path).getCanonicalPath()) && game.retrieveExtensionProxy(true) != null)
					return game;
			} catch (IOException e) {
				// not this game
			}
		}
		return null;
	}

	/**
	 * Counts the packet; the game's required count detects the server (on a thread of its own,
	 * since the query waits for the server).
	 */
	@Override
	public void gotOutgoing(int localport, long ipaddr, int port, int source_port) {
		final GOIMGameItem game = (GOIMGameItem) gamePorts.get(localport);
		if (game == null)
			return;
		final InetSocketAddress destination;
		try {
			destination = new InetSocketAddress(InetAddress.getByAddress(new byte[] { (byte) (ipaddr >> 24),
					(byte) (ipaddr >> 16), (byte) (ipaddr >> 8), (byte) ipaddr }), port);
		} catch (UnknownHostException e) {
			return;
		}
		final IGame adapter = game.retrieveExtensionProxy().getGame();
		synchronized (counts) {
			if (status != null && status.gameid.equals(game.gameid) && status.destination.equals(destination)) {
				lastPacket = System.currentTimeMillis();
				return;
			}
			Integer count = counts.get(destination);
			counts.put(destination, count = count == null ? 1 : count + 1);
			if (count != adapter.requiredPacketCountForDestination(game, destination, source_port))
				return;
		}
		new Thread("GOIM game server query") {
			public void run() {
				GameStatusExtension extension = new GameStatusExtension(game.gameid, destination);
				if (adapter instanceof GameAdapterWithServerName) {
					ServerQueryInformation info = ((GameAdapterWithServerName) adapter).queryServer(destination);
					if (info != null) {
						extension.serverName = info.serverName;
						extension.mapName = info.mapName;
					}
				}
				setStatus(extension);
			}
		}.start();
	}

	/** Replaces the game status in the presence of every account (on the UI thread). */
	private void setStatus(final GameStatusExtension extension) {
		final GameStatusExtension old;
		synchronized (counts) {
			old = status;
			status = extension;
			lastPacket = System.currentTimeMillis();
		}
		System.out.println("Game status: " + (extension == null ? "none" : extension.toXML()));
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			public void run() {
				for (GOIMAccount account : GOIMPlugin.getAccountList()) {
					if (old != null)
						account.xmpp.removePresenceExtension(old);
					if (extension != null)
						account.xmpp.addPresenceExtension(extension);
				}
			}
		});
	}
}
