/*
 * Builds an MMO adapter whose auto-detection reads the registry key, value and append suffix from
 * the extension's parameters.
 */
package net.eltero.goim.games.generalimplementors;

import net.eltero.goim.games.adapter.MMOAdapter;
import net.eltero.goim.rcp.beans.GOIMGameItem;
import net.eltero.goim.rcp.extensionpoints.GameExtensionPoint.GameExtensionProxy;

public class GeneralMMOGameImplementation extends MMOAdapter {

	
	public GOIMGameItem autoDetect(GameExtensionProxy proxy) {
		String registryKey = proxy.params.get("win32registrykey");
		String registryValue = proxy.params.get("win32registryvalue");
		String registryAppend = proxy.params.get("win32registryappend");
		// Without both key and value no detection is tried and null is returned.
		if (registryKey != null && registryValue != null) {
			return autoDetect(proxy, registryKey, registryValue, registryAppend);
		}
		return null;
	}
	
	}
