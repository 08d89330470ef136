/*
 * Battlefield 1942 adapter that picks how many packets a destination port needs, finds the install
 * through a registry key, and queries servers with the library's "BF" type. The query always goes
 * to port 23000 on the destination host, whatever port the traffic used. The result carries ping,
 * player counts and the server name.
 */
package net.eltero.goim.games.battlefield;

import java.net.InetSocketAddress;

import net.sourceforge.queried.QueriEd;
import net.sourceforge.queried.ServerInfo;
import net.eltero.goim.rcp.beans.GOIMGameItem;
import net.eltero.goim.rcp.extensionpoints.GameExtensionPoint;
import net.eltero.goim.rcp.extensionpoints.IGame;
import net.eltero.goim.rcp.extensionpoints.game.GameAdapterWithServerName;

public class Battlefield1942 extends GameAdapterWithServerName implements IGame {

    @Override
    public int requiredPacketCountForDestination(GOIMGameItem game, InetSocketAddress destination, int sourceport) {
        int port = destination.getPort();
        // Port 14567 needs 2 packets and port 23000 needs 10; any other port uses the parent's
        // count.
        if (port == 14567)
            return 2;
        else if (port == 23000)
            return 10;
        else
            return super.requiredPacketCountForDestination(game, destination, sourceport);
    }

    

    @Override
    public GOIMGameItem autoDetect(GameExtensionPoint.GameExtensionProxy proxy) {
        // Passes the registry key, the value name for the install directory and the executable
        // name to the inherited autoDetect.
        return autoDetect(proxy, "SOFTWARE\\EA GAMES\\Battlefield 1942", "GameDir", "bf1942.exe");
    }



    public ServerQueryInformation queryServer(InetSocketAddress destination) {
        ServerQueryInformation query = new ServerQueryInformation();
        String ipStr = destination.getAddress().getHostAddress();
        // The query port is fixed. The destination's own port is used only to compare against the
        // port the server reports.
        int port = 23000;

        long started = System.currentTimeMillis();
        
        ServerInfo serverInfo = QueriEd.serverQuery("BF", ipStr, port);
        query.ping = (int)(System.currentTimeMillis() - started);

        String serverName = null;
        if (serverInfo != null) {
            serverName = serverInfo.getName();
            // parseInt throws NumberFormatException if the reported port is not numeric. A
            // mismatch such as 14567 against 14568 is only logged, and the result is still filled
            // in.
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
        // Assigned on both paths, so a failed query still returns a non-null object whose
        // serverName is null and whose counts were never set.
        query.serverName = serverName;
        
        return query;
    }

}
