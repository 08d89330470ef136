package net.eltero.goim.netstat;

import java.util.ArrayList;

/**
 * Collects, through the native "netstat" library, the address, port and executable path of each
 * bound UDP port.
 */
public class NetStat {
	
	static {
		System.loadLibrary("netstat");
	}

	public ArrayList<App> appList;
	
	private native void nativeGetUdpPortsApps();

	public void getUdpPortsApps() {
		// A fresh list must exist before the native call, because each reported port is appended
		// to it through addUdpPortApp.
		appList = new ArrayList<App>();
		nativeGetUdpPortsApps();
	}
	
	public class App {
		
		public int octet1;
		public int octet2;
		public int octet3;
		public int octet4;
		public int port;
		public String path;
		
		public App(int octet1, int octet2, int octet3, int octet4, int port, String path) {
			this.octet1 = octet1;
			this.octet2 = octet2;
			this.octet3 = octet3;
			this.octet4 = octet4;
			this.port = port;
			this.path = path;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof App) {
				// Apps with the same path are equal whatever their address or port.
				return ((App) obj).path.equals(path);
			}
			else return super.equals(obj);
		}
		
		@Override
		public String toString() {
			return path;
		}
	}
	
	// Called from native code for each bound UDP port
	protected void addUdpPortApp(int octet1, int octet2, int octet3, int octet4, int port, String path) {
		appList.add(new App(octet1, octet2, octet3, octet4, port, path));
	}
}
