/*
 * Abstract adapter built on registry auto-detection that shows the game's extension proxy name
 * both as the status string and as the tooltip text.
 */
package net.eltero.goim.games.adapter;

import net.eltero.goim.rcp.beans.GOIMGameItem;
import net.eltero.goim.rcp.extensionpoints.GameAdapterWithRegistryAutoDetection;
import net.eltero.goim.rcp.extensionpoints.GameExtensionPoint;
import net.eltero.goim.rcp.extensionpoints.IGame;

public abstract class MMOAdapter extends GameAdapterWithRegistryAutoDetection {


    public String getStatusString(GOIMGameItem game) {
        // The name comes from the proxy the game item retrieves, so any extra state or server
        // detail is never shown.
        return game.retrieveExtensionProxy().name;
    }
    
    /**
     * Takes the proxy from the game extension rather than from the game item, which is not used
     * here.
     */
    public String getTooltipText(GOIMGameItem game, IGame.IGameExtension gameEx) {
        GameExtensionPoint.GameExtensionProxy proxy = gameEx.getGameExtension();
        return proxy.name;
    }
    
}
