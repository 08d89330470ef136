/*
 * Call of Duty United Offensive adapter that uses the shared Q3 server query and adds only
 * registry-based install detection.
 */
package net.eltero.goim.games.cod;

import net.eltero.goim.games.adapter.Quake3EngineGames;
import net.eltero.goim.rcp.beans.GOIMGameItem;
import net.eltero.goim.rcp.extensionpoints.GameExtensionPoint;
import net.eltero.goim.rcp.extensionpoints.IGame;

public class CallOfDutyUnitedOffensive extends Quake3EngineGames implements IGame {

    @Override
    public GOIMGameItem autoDetect(GameExtensionPoint.GameExtensionProxy proxy) {
        // Registry key, value name holding the install path, and the multiplayer executable passed
        // to the inherited detection.
        return autoDetect(proxy, "SOFTWARE\\Activision\\Call of Duty United Offensive", "InstallPath", "coduomp.exe");
    }

}
