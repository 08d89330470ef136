package net.eltero.goim.sniffudpconns;

import java.util.Map;

public class SniffUdpConns {

	// Apps keyed by their bound port
	Map<Integer, Object> apps;
	
	public void setApps(Map<Integer, Object> apps, int[][] conns) {
		this.apps = apps;
		// conns and change are replaced together under the lock, so a reader holding it never sees
		// new conns with an old change count.
		synchronized(this) {
			this.conns = conns;
			change++;
		}
	}
	
	protected native String nativeStartSniffing();
	
	static {
		System.loadLibrary("sniffudpconns");
	}
	
	// Calls from JNI come from the sniffing thread.  Any modifying of variables must therefore be
	// synchronised appropriately.
	protected int[][] conns = new int[0][0];
	protected int change = 0;
	
	public void startSniffing() {
		// Sniffing blocks in native code, so it runs on its own thread and startSniffing returns
		// at once.
		new Thread() {
			public void run() {
				System.out.println("Calling nativeStartSniffing()");
				String test = nativeStartSniffing();
				System.out.println("Returned from native method." + test);
			}
		}.start();
	}
	
	public void output(String str) {
		System.out.println("J: " + str);
	}
	
	public void gotOutgoing(int port, long ip, int right, int dnsdst) {
		Object app = apps.get(port);
		// ip holds an IPv4 address in its low 32 bits, most significant octet first: 0x0A000001
		// prints as 10,0,0,1.
		System.out.printf("Got Outgoing (%d) by %s to %d,%d,%d,%d:%d\n", port, (app == null ? "null" : app.toString()),
							(ip >> 24) & 0xff, (ip >> 16) & 0xff, (ip >> 8) & 0xff, ip & 0xff, dnsdst);
	}
}
