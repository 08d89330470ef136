/*
 * Gathers the UDP ports in use, each with an IPv4 address and an executable path, through a native
 * library. getUdpPortsApps starts a fresh appList, then the native scan calls addUdpPortApp once
 * per port to fill it. Without the library, nothing runs.
 */
package net.eltero.goim.netstat;

import java.util.ArrayList;

public class NetStat {
    public ArrayList<App> appList;
    /**
     * Set once by the static initializer. While it is false, getUdpPortsApps returns at once and
     * appList keeps its old value, which is null at first.
     */
    private static boolean hasNativeLibrary = false;
    static{
          try{
                System.loadLibrary("netstat");
                hasNativeLibrary = true;
          }catch (UnsatisfiedLinkError e){
                System.err.println("Unable to load native library - netstat will be disabled.");
          }

    }
    private native void nativeGetUdpPortsApps();
    
    public void getUdpPortsApps(){
          if (!hasNativeLibrary) {
                return;
          }
          // A new list on each call drops the results of any earlier scan. It also ensures that
          // addUdpPortApp has a non-null list during the native call.
          appList = new ArrayList<App>();
          nativeGetUdpPortsApps();
    }
    
    protected native String[] getModulesFromProcess(long pid);
    
    // Called from the native library for each UDP port found
    protected void addUdpPortApp(int ip1, int ip2, int ip3, int ip4, int port, String path) {
          appList.add(new App(ip1, ip2, ip3, ip4, port, path));
    }
    
    public class App {
          public int ip1;
          public int ip2;
          public int ip3;
          public int ip4;
          public int port;
          public String path;

          public App(int ip1, int ip2, int ip3, int ip4, int port, String path) {
                super();
                this.ip1 = ip1;
                this.ip2 = ip2;
                this.ip3 = ip3;
                this.ip4 = ip4;
                this.port = port;
                this.path = path;
          }
          @Override
          public boolean equals(Object obj) {
                if (obj instanceof App)
                      return ((App) obj).path.equals(path);
                else
                      return super.equals(obj);
          }
          @Override
          public String toString(){
                return path;
          }
    }
}
