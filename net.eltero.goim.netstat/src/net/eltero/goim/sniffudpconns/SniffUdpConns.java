/*
 * Starts a native UDP sniffer on a background thread and prints each outgoing connection it
 * reports, naming the app tied to the local port. setApps must supply the port-to-app map before
 * gotOutgoing runs. It also swaps in a new conns table under the object's lock while bumping
 * change.
 */
package net.eltero.goim.sniffudpconns;

import java.util.Map;

public class SniffUdpConns {
      private static boolean hasNativeLibrary = false;
      Map<Integer, Object> apps;
      
      public SniffUdpConns() {
      }
      
      public void setApps(Map<Integer, Object> apps, int[][] conns) {
	  this.apps = apps;
	  synchronized(this) {
	      this.conns = conns;
	      // Incremented with every replacement, inside the same lock as conns, so the counter and
	      // the table change together.
	      change++;
	  }
      }
      
      public boolean isInitialized() {
	  return hasNativeLibrary;
      }
      protected native String nativeStartSniffing();
      static {
            try {
                  System.loadLibrary("sniffudpconns");
                  hasNativeLibrary = true;

            } catch (UnsatisfiedLinkError e) {
                  System.err
                              .println("Unable to load sniffudpconns - library.");

            }

      }
      
      public void startSniffing() {
            if (!hasNativeLibrary)
                  return;
            // The native call blocks until sniffing returns a reason, so it runs off the caller's
            // thread. Each call to startSniffing starts another such thread.
            Thread t = new Thread() {
                  public void run() {
                        System.out.println("Calling nativeStartSniffing()");
                        String reason = nativeStartSniffing();
                        System.out.println("Returned from native method."
                                    + reason);
                  }
            };
            t.start();
      }
      
      public void output(String str) {
            System.out.println("J: " + str);
      }
      
      // With ipaddr 0x01020304 the outbound ip is 1.2.3.4
      public void gotOutgoing(int localport, long ipaddr, int port, int source_port) {
            // localport is boxed to Integer for the lookup; a port of no known app prints as "null".
            Object o = apps.get(localport);
            // Octets are printed comma-separated; for example, ipaddr 0xC0A80001 gives
            // 192,168,0,1.
            System.out.printf("Got Outgoing (%d) by %s to %d,%d,%d,%d:%d\n", localport, o==null?"null":o.toString(), (ipaddr>>24) & 255, (ipaddr>>16) & 255, (ipaddr>>8) & 255, ipaddr & 255, port);
      }
      
      /**
       * Starts as an empty table, so it is never null before the first setApps call.
       */
      protected int[][] conns = new int[0][0];
      protected int change = 0;
      



}
