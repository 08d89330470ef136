/*
 * Prints a start message, then calls NetStat's getUdpPortsApps and getModulesFromProcess with the
 * fixed value 7924.
 */
package net.eltero.goim.netstat;

public class TestNetStat {
	
	public static void main(String args[]) {
		System.out.println("Testing NetStat...");
		
		NetStat netstat = new NetStat();
		netstat.getUdpPortsApps();
		
		netstat.getModulesFromProcess(7924);
	}
}
