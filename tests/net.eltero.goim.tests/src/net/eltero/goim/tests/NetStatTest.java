/*
 * Exercises the native netstat scan and the UDP sniffer against sockets this JVM binds on
 * loopback. One sniffer is started when the class loads and shared by both tests; its callback
 * appends each report to the shared list `got`. `send` clears that list, sends three packets,
 * waits, and keeps only the reports whose local port is the sender's. The sniffer test then swaps
 * the bound rows with `setApps` and counts the reports: none for no rows, three for a matching
 * row, none for another address, three for the wildcard.
 */
package net.eltero.goim.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.eltero.goim.netstat.NetStat;
import net.eltero.goim.sniffudpconns.SniffUdpConns;

import org.junit.Test;

/**
 * Jobs 25 and 26: the native netstat scan and module listing, and the sniffer reporting outgoing
 * UDP packets of bound ports (needs root).
 */
public class NetStatTest {

	static final InetAddress LO = InetAddress.getLoopbackAddress();
	/**
	 * Written by the sniffer callback and read by the tests, so every access holds this list's
	 * monitor.
	 */
	static final List<long[]> got = new ArrayList<long[]>();
	static final SniffUdpConns sniffer = new SniffUdpConns() {
		public void gotOutgoing(int localport, long ipaddr, int port, int source_port) {
			synchronized (got) {
				// Each report is stored in the order localport, ipaddr, port, source_port; the
				// check at 203 relies on this order.
				got.add(new long[] { localport, ipaddr, port, source_port });
			}
		}
	};
	static {
		// Started once per class load, before any test runs, so both tests share this sniffer and
		// its `got` list.
		sniffer.startSniffing();
	}

	/**
	 * Runs a fresh scan and returns the first `App` whose port matches, or null when no row has
	 * that port.
	 */
	static NetStat.App scan(int port) {
		NetStat netStat = new NetStat();
		netStat.getUdpPortsApps();
		for (NetStat.App app : netStat.appList)
			if (app.port == port)
				return app;
		return null;
	}

	@Test
	public void netstatReportsOwnPortAndModules() throws Exception {
		// Port 0 lets the system pick a free port; binding to loopback is why the scan should
		// report 127.0.0.1.
		DatagramSocket socket = new DatagramSocket(0, LO);
		NetStat.App app = scan(socket.getLocalPort());
		socket.close();
		assertNotNull(app);
		// The scanned row must name this JVM's own command, which proves the port was mapped to
		// the right process.
		assertEquals(ProcessHandle.current().info().command().get(), app.path);
		assertEquals("127.0.0.1", app.ip1 + "." + app.ip2 + "." + app.ip3 + "." + app.ip4);

		// The anonymous subclass calls `getModulesFromProcess` through a method of its own.
		var netStat = new NetStat() {
			String[] modules(long pid) {
				return getModulesFromProcess(pid);
			}
		};
		String[] modules = netStat.modules(ProcessHandle.current().pid());
		assertTrue(Arrays.toString(modules), Arrays.stream(modules).anyMatch(m -> m.endsWith("/libnetstat.so")));
		// no such process (pid_max is at most 2^22)
		assertEquals(0, netStat.modules(Integer.MAX_VALUE).length);
	}

	/** Sends three packets from sender and returns the reports for its port. */
	static List<long[]> send(DatagramSocket sender, int toPort) throws Exception {
		synchronized (got) {
			got.clear();
		}
		for (int i = 0; i < 3; i++)
			sender.send(new DatagramPacket(new byte[] { 1 }, 1, LO, toPort));
		// The pause gives the sniffer time to report; reports that arrive later are dropped when
		// the next call clears the list.
		Thread.sleep(500);
		List<long[]> mine = new ArrayList<long[]>();
		synchronized (got) {
			for (long[] g : got)
				if (g[0] == sender.getLocalPort())
					mine.add(g);
		}
		return mine;
	}

	@Test
	public void snifferReportsEachLoopbackPacketOfBoundRowsOnce() throws Exception {
		assertTrue(sniffer.isInitialized());
		DatagramSocket receiver = new DatagramSocket(0, LO);
		DatagramSocket sender = new DatagramSocket(0, LO);
		int port = sender.getLocalPort(), to = receiver.getLocalPort();
		Thread.sleep(300);
		// With no rows bound, nothing matches, so the sender's packets give no reports.
		sniffer.setApps(new HashMap<Integer, Object>(), new int[0][0]);
		assertEquals(0, send(sender, to).size());

		// the rows as TestSniffUdpConns builds them from the netstat scan
		NetStat.App app = scan(port);
		Map<Integer, Object> apps = new HashMap<Integer, Object>();
		apps.put(port, app);
		sniffer.setApps(apps, new int[][] { { app.ip1, app.ip2, app.ip3, app.ip4, port, port } });
		List<long[]> reports = send(sender, to);
		assertEquals(3, reports.size());
		// The destination address is loopback, reported as 0x7f000001, and both the local port and
		// the source port are the sender's.
		assertEquals(Arrays.toString(new long[] { port, 0x7f000001L, to, port }), Arrays.toString(reports.get(0)));

		// a row bound to another address does not match, the wildcard address does
		sniffer.setApps(apps, new int[][] { { 10, 0, 0, 1, port, port } });
		assertEquals(0, send(sender, to).size());
		sniffer.setApps(apps, new int[][] { { 0, 0, 0, 0, port, port } });
		assertEquals(3, send(sender, to).size());
		sender.close();
		receiver.close();
	}
}
