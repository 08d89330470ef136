/*
 * Starts UDP sniffing, then repeatedly asks NetStat which apps are bound to UDP ports and hands
 * the sniffer a port-to-app map plus a matching table of addresses. go() starts sniffing first,
 * waits one second, runs one update synchronously, then starts a thread that repeats the update
 * every ten seconds. Each update replaces the apps field and logs ports missing from the previous
 * map.
 */
package net.eltero.goim.sniffudpconns;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.eltero.goim.netstat.NetStat;

public class TestSniffUdpConns {

	SniffUdpConns sniffUdpConns = new SniffUdpConns();
	Map<Integer, Object> apps;
		
	public void go() {
		sniffUdpConns.startSniffing();
		

		// --------------------
		// Initialisation
		// Call update netstat after we've started sniffing to make sure we don't miss any
		// calls.
		NetStatThread netStatThread = new NetStatThread();
		// Add a short delay before the first app list update.
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Called directly so the first update happens now instead of after the thread's first
		// ten-second sleep.
		netStatThread.doRun();
		netStatThread.start();
	}
	
	public class NetStatThread extends Thread {
		
		public void run() {
			while (true) {
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				doRun();
			}
		}
		
		public void doRun() {
			System.out.println("Updating app list");
			NetStat netStat = new NetStat();
			netStat.getUdpPortsApps();
			appsChanged(netStat.appList);
		}
	}
	
	public static void main(String[] args) {
		new TestSniffUdpConns().go();
	}
	
	
	public void appsChanged(ArrayList<NetStat.App> appList) {
		
		Map<Integer, Object> apps = new HashMap<Integer, Object>();
		
		int[][] conns = new int[appList.size()][];
		int i = 0;
		for (NetStat.App app : appList) {
			// On the first update this.apps is still null, so no port is logged as new.
			if (this.apps != null && !this.apps.containsKey(app.port)) {
				System.out.println("===== NEW BIND: " + app.port + ": " + app.path);
			}
			apps.put(app.port, app);
			conns[i] = new int[6];
			conns[i][0] = app.ip1;
			conns[i][1] = app.ip2;
			conns[i][2] = app.ip3;
			conns[i][3] = app.ip4;
			conns[i][4] = app.port;
			conns[i][5] = app.port;
			i++;
		}
		// Assigned only after the loop, so the check above compares against the previous update's
		// map.
		this.apps = apps;
		
		sniffUdpConns.setApps(apps, conns);
	}
}
