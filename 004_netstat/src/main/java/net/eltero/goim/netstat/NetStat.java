package net.eltero.goim.netstat;

import java.util.ArrayList;

public class NetStat
{
	public ArrayList<App> appList;
	
	static {
		System.loadLibrary("netstat");
	}
	
	private native void nativeGetUdpPortsApps();
	
	protected native String[] getModulesFromProcess(long pid);

	public void getUdpPortsApps()
	{
		// A fresh list on every call, so results from an earlier scan are dropped; the native
		// callbacks fill it.
		appList = new ArrayList<App>();
		nativeGetUdpPortsApps();
	}
	
	// Called back from native code for each UDP port found
	protected void addUdpPortApp(int ip1, int ip2, int ip3, int ip4, int port, String exe)
	{
		appList.add(new App(ip1, ip2, ip3, ip4, port, exe));
	}

	public class App
	{
		public int ip1;
		public int ip2;
		public int ip3;
		public int ip4;
		public int port;
		public String path;
		
		public App(int ip1, int ip2, int ip3, int ip4, int port, String path)
		{
			this.ip1 = ip1;
			this.ip2 = ip2;
			this.ip3 = ip3;
			this.ip4 = ip4;
			this.port = port;
			this.path = path;
		}

		/**
		 * Equality compares only the path, so one executable on several ports counts as equal.
		 */
		public boolean equals(Object o)
		{
			if (o instanceof App)
				return ((App)o).path.equals(this.path);
			return super.equals(o);
		}
		
		public String toString()
		{
			return this.path;
		}
	}
}
