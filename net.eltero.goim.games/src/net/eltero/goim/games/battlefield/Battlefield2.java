/*
 * Battlefield 2 adapter that picks a packet count per destination port, finds the install through
 * a registry key, and queries servers with the library's "BF2" type. The query always goes to port
 * 29900 on the destination host. The returned object carries ping, player counts and the server
 * name, and no map name.
 */
package net.eltero.goim.games.battlefield;

import java.net.InetSocketAddress;

import net.sourceforge.queried.QueriEd;
import net.sourceforge.queried.ServerInfo;
import net.eltero.goim.rcp.beans.GOIMGameItem;
import net.eltero.goim.rcp.extensionpoints.GameExtensionPoint;
import net.eltero.goim.rcp.extensionpoints.IGame;
import net.eltero.goim.rcp.extensionpoints.game.GameAdapterWithServerName;

public class Battlefield2 extends GameAdapterWithServerName implements IGame {

    @Override
    public int requiredPacketCountForDestination(GOIMGameItem game, InetSocketAddress destination, int sourceport) {
        int port = destination.getPort();
        // Port 16567 needs 2 packets, port 55120 needs 100, and every other port needs 50. Unlike
        // the other Battlefield adapters, this one never falls back to the parent's count.
        if (port == 16567)
            return 2;
        else if (port == 55120)
            return 100;
        else return 50;
    }

    public ServerQueryInformation queryServer(InetSocketAddress destination) {
        ServerQueryInformation query = new ServerQueryInformation();
        String ipStr = destination.getAddress().getHostAddress();
        // Fixed query port, whatever port the traffic used. The destination port is only checked
        // against the port the server reports.
        int port = 29900;

        long started = System.currentTimeMillis();
        
        ServerInfo serverInfo = QueriEd.serverQuery("BF2", ipStr, port);
        query.ping = (int)(System.currentTimeMillis() - started);

        String serverName = null;
        if (serverInfo != null) {
            serverName = serverInfo.getName();
            // A non-numeric reported port makes parseInt throw. A mismatch is only logged and does
            // not stop the result being filled in.
            int realport = Integer.parseInt(serverInfo.getPort());
            if (realport != destination.getPort()) {
                System.err.println("ERROR: real port from query: "+realport+"  is not the same as current destination port: "+destination.getPort());
            }
            query.setPlayerCount(serverInfo.getPlayerCount());
            query.setMaxPlayerCount(serverInfo.getMaxPlayers());

            System.out.println("Queried server: "+serverName);
        } else {
            System.err.println("Unable to query server.");
        }
        // Also runs after a failed query, leaving a non-null object with a null serverName.
        query.serverName = serverName;
        
        return query;
    }



    public GOIMGameItem autoDetect(GameExtensionPoint.GameExtensionProxy proxy) {
        // Registry key, value name for the install directory and executable name handed to the
        // inherited autoDetect.
        return autoDetect(proxy, "Software\\Electronic Arts\\EA Games\\Battlefield 2", "InstallDir", "BF2.exe");
    }
 

}
