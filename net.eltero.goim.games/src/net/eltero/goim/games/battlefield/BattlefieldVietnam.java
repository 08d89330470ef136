/*
 * Battlefield Vietnam adapter that picks a packet count per destination port, finds the install
 * through a registry key, and queries servers with the library's "BFV" type on fixed port 23000.
 * Of the Battlefield adapters, only this one also copies the map name into the result. A failed
 * query still returns an object, with its name left null.
 */
package net.eltero.goim.games.battlefield;

import java.net.InetSocketAddress;

import net.sourceforge.queried.QueriEd;
import net.sourceforge.queried.ServerInfo;
import net.eltero.goim.rcp.beans.GOIMGameItem;
import net.eltero.goim.rcp.extensionpoints.GameExtensionPoint;
import net.eltero.goim.rcp.extensionpoints.IGame;
import net.eltero.goim.rcp.extensionpoints.game.GameAdapterWithServerName;

public class BattlefieldVietnam extends GameAdapterWithServerName implements IGame {

    @Override
    public int requiredPacketCountForDestination(GOIMGameItem game, InetSocketAddress destination, int sourceport) {
        int port = destination.getPort();
        // Port 15567 needs 2 packets and port 23000 needs 10; any other port falls back to the
        // parent's count.
        if (port == 15567)
            return 2;
        else if (port == 23000)
            return 10;
        else return super.requiredPacketCountForDestination(game, destination, sourceport);
    }

    public ServerQueryInformation queryServer(InetSocketAddress destination) {
        ServerQueryInformation query = new ServerQueryInformation();
        String ipStr = destination.getAddress().getHostAddress();
        // Query port fixed at 23000, the same as Battlefield 1942, so the port check below is what
        // compares the query with the traffic's real port.
        int port = 23000;

        long started = System.currentTimeMillis();
        
        ServerInfo serverInfo = QueriEd.serverQuery("BFV", ipStr, port);
        query.ping = (int)(System.currentTimeMillis() - started);

        String serverName = null;
        if (serverInfo != null) {
            serverName = serverInfo.getName();
            // parseInt throws if the reported port is not numeric. A mismatch with the destination
            // port is only logged to stderr.
            int realport = Integer.parseInt(serverInfo.getPort());
            if (realport != destination.getPort()) {
                System.err.println("ERROR: real port from query: "+realport+"  is not the same as current destination port: "+destination.getPort());
            }
            query.setPlayerCount(serverInfo.getPlayerCount());
            query.setMaxPlayerCount(serverInfo.getMaxPlayers());

            System.out.println("Queried server: "+serverName);
            // Set only on success, so after a failed query mapName stays unset.
            query.mapName = serverInfo.getMap();
        } else {
            System.err.println("Unable to query server.");
        }
        // Assigned on both paths, so callers must check for a null serverName rather than a null
        // result.
        query.serverName = serverName;
        
        return query;
    }



    public GOIMGameItem autoDetect(GameExtensionPoint.GameExtensionProxy proxy) {
        // Hands the registry key, install-directory value name and executable name to the
        // inherited autoDetect.
        return autoDetect(proxy, "SOFTWARE\\EA GAMES\\Battlefield Vietnam", "GameDir", "bfvietnam.exe");
    }
 

}
