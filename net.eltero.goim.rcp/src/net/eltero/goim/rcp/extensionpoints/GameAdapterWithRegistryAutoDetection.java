package net.eltero.goim.rcp.extensionpoints;

import java.io.File;

import net.eltero.goim.rcp.beans.GOIMGameItem;
import net.eltero.goim.rcp.extensionpoints.GameExtensionPoint.GameExtensionProxy;
import net.eltero.goim.stubs.registry.WindowsRegistry;

/**
 * A game adapter that finds its game through the install folder the Windows registry names.
 */
public abstract class GameAdapterWithRegistryAutoDetection extends GameAdapter {

	/**
	 * Reads registryValue of HKEY_LOCAL_MACHINE\registryKey and appends registryAppend (the
	 * executable, may be null) to it; null when the registry does not hold the value.
	 */
	protected GOIMGameItem autoDetect(GameExtensionProxy proxy, String registryKey, String registryValue,
			String registryAppend) {
		String folder = WindowsRegistry.getValue("HKEY_LOCAL_MACHINE\\" + registryKey, registryValue);
		if (folder == null)
			return null;
		GOIMGameItem game = new GOIMGameItem();
		game.gameid = proxy.id;
		game.path = registryAppend == null ? folder
				: new File(folder, registryAppend.replace('\\', File.separatorChar)).getPath();
		return game;
	}
}
