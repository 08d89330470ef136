/*
 * Shared base for adapters that query servers with the library's "Q3" query type. It asks for five
 * packets per destination and turns one query into a ServerQueryInformation holding ping, map,
 * player counts and a server name with colour codes removed. A failed query gives null rather than
 * a partly filled result.
 */
package net.eltero.goim.games.adapter;

import java.net.InetSocketAddress;

import net.sourceforge.queried.QueriEd;
import net.sourceforge.queried.ServerInfo;
import net.eltero.goim.rcp.beans.GOIMGameItem;
import net.eltero.goim.rcp.extensionpoints.game.GameAdapterWithServerName;

public abstract class Quake3EngineGames extends GameAdapterWithServerName {

    
    @Override
    public int requiredPacketCountForDestination(GOIMGameItem game, InetSocketAddress destination, int sourceport) {
        // Fixed count for every destination, whatever the port or source port.
        return 5;
    }

    public ServerQueryInformation queryServer(InetSocketAddress destination) {
        ServerQueryInformation query = new ServerQueryInformation();
        String ipStr = destination.getAddress().getHostAddress();
        int port = destination.getPort();

        long started = System.currentTimeMillis();
    
        ServerInfo serverInfo = QueriEd.serverQuery("Q3", ipStr, port);
        // Ping is the wall-clock time spent in the query call, in milliseconds, so it includes the
        // time spent on a query that fails and returns null.
        query.ping = (int)(System.currentTimeMillis() - started);

        String serverName = null; 
        if (serverInfo != null) {
            serverName = serverInfo.getName();
            System.out.println("Queried server: "+serverName);
    
            query.mapName = serverInfo.getMap();
            query.setPlayerCount(serverInfo.getPlayerCount());
            query.setMaxPlayerCount(serverInfo.getMaxPlayers());
        } else {
            System.err.println("Unable to query server.");
        }
        
        // Unlike the Battlefield adapters, which return the object with a null name, a failed
        // query here returns no object at all; callers must handle null.
        if (serverName == null)
            return null;
        
        // Strip color codes (^ followed by a digit) from the server name
        query.serverName = serverName.replaceAll("\\^\\d", "");
        
        return query;
    }

}
