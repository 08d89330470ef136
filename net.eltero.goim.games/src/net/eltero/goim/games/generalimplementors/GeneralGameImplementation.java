/*
 * Sets up a game adapter from the extension's parameters (query protocol and default query and
 * game ports) and starts the game by running a configured command template. The template gets the
 * server address, port and game path filled in; when no template fits the case, the superclass
 * runs the game instead. The packet count needed for a destination depends on whether its port
 * matches a configured default port.
 */
package net.eltero.goim.games.generalimplementors;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;

import net.eltero.goim.rcp.beans.GOIMGameItem;
import net.eltero.goim.rcp.extensionpoints.GameAdapter.GameStatusExtension;
import net.eltero.goim.rcp.extensionpoints.GameExtensionPoint.GameExtensionProxy;
import net.eltero.goim.rcp.extensionpoints.game.GameAdapterWithServerName;
import net.eltero.goim.rcp.extensionpoints.game.GameAdapterWithServerName.ServerQueryInformation;
import net.eltero.goim.rcp.extensionpoints.game.IGameDestination;

public class GeneralGameImplementation extends GameAdapterWithServerName {

	String queryprotocol;
	/**
	 * -1 marks a port that is not configured; a socket address port is never negative, so -1 never
	 * matches a destination.
	 */
	int defaultqueryport = -1;
	int defaultgameport = -1;
	
	@Override
	public void init(GameExtensionProxy proxy) {
		super.init(proxy);
		this.queryprotocol = proxy.params.get("queryprotocol");
		String defaultqueryportstr = proxy.params.get("defaultqueryport");
		String defaultgameportstr = proxy.params.get("defaultgameport");
		if (defaultqueryportstr != null) {
			// A non-numeric parameter makes Integer.parseInt throw NumberFormatException, so init
			// fails instead of keeping -1.
			defaultqueryport = Integer.parseInt(defaultqueryportstr);
		}

		if (defaultgameportstr != null) {
			defaultgameport = Integer.parseInt(defaultgameportstr);
		}
		
		
	}
	
	// No query protocol is implemented yet, so no server information is returned.
	public ServerQueryInformation queryServer(InetSocketAddress destination) {
		if (queryprotocol == null) return null;
		
		return null;
	}
	
	@Override
	public void execute(GOIMGameItem game, IGameDestination gameDestination) {
		InetSocketAddress destination = null;

		if (gameDestination != null) destination = gameDestination.getDestination();
		String command = null;
		// With no destination the plain launch command is used; with one, the connect command has
		// its placeholders filled, e.g. "{serverport}" becomes "27015" for port 27015.
		if (destination == null) {
			command = game.retrieveExtensionProxy().params.get("launchcommand");
		} else {
			command = game.retrieveExtensionProxy().params.get("connectcommand");

			if (command != null) {
				command = command.replace("{serverip}", GameStatusExtension.formatSocketAddressIP(destination.getAddress())).replace("{serverport}", Integer.toString(destination.getPort()));
			}
		}
		
		if (command != null) {
			// "{gamepath}" is filled in either command, and the process runs in the directory
			// holding the game file; if the path has no parent, exec uses the current directory.
			command = command.replace("{gamepath}", game.path);
			try {
				Runtime.getRuntime().exec(command, null, new File(game.path).getParentFile());
			} catch (IOException e) {
				// The caller learns that the game did not start; from a menu or a click the
				// workbench shows it.
				throw new RuntimeException("Could not launch " + command, e);
			}
		} else {
			// Reached whenever the matching command parameter is absent, including a connect
			// request without "connectcommand".
			super.execute(game, gameDestination);
		}
		
	}
	
	@Override
	public int requiredPacketCountForDestination(GOIMGameItem game,
			InetSocketAddress destination, int sourceport) {
		// The game port is checked first, so if both defaults are equal the result is 2, not 20.
		if (destination.getPort() == defaultgameport) {
			return 2;
		}
		if (destination.getPort() == defaultqueryport) {
			return 20;
		}
		return 5;
	}
	
	public GOIMGameItem autoDetect(GameExtensionProxy proxy) {
		String registryKey = proxy.params.get("win32registrykey");
		String registryValue = proxy.params.get("win32registryvalue");
		String registryAppend = proxy.params.get("win32registryappend");
		// Key and value are both required; the append part may be null.
		if (registryKey != null && registryValue != null) {
			return autoDetect(proxy, registryKey, registryValue, registryAppend);
		}
		return null;
	}
	
	}
