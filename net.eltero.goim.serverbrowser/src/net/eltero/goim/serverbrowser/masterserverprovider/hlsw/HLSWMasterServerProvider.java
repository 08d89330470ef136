/*
 * Fetches an HLSW-format server list from the master server's address URL and turns each server
 * line into a GameServer. A zip response is read from its first entry; any other response body is
 * read as text. Comment lines and lines without '=' are skipped, and only server entries are
 * parsed, their value split into game, address, password and name. The game id is mapped through a
 * fixed table, or kept when a game extension with that id exists, and servers with no known game
 * are dropped. Any failure prints the trace and returns null.
 */
package net.eltero.goim.serverbrowser.masterserverprovider.hlsw;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import net.eltero.goim.rcp.extensionpoints.GameExtensionPoint;
import net.eltero.goim.serverbrowser.extensionpoints.IMasterServerProvider;
import net.eltero.goim.serverbrowser.masterserverprovider.DefaultAddMasterServerWizardNode;
import net.eltero.goim.serverbrowser.models.GameServer;
import net.eltero.goim.serverbrowser.models.MasterServer;

import org.eclipse.jface.wizard.IWizardNode;

/**
 * This provides access to HLSW master server lists.
 *
 */
public class HLSWMasterServerProvider implements IMasterServerProvider {
	static String PROTOCOL_ID = "net.eltero.goim.serverbrowser.protocol.hlsw";

	// Maps game-id's used by hlsw to the game-id's used here.
	static Map<String,String> GAME_MAPPINGS = new HashMap<String,String>();
	static {
		GAME_MAPPINGS.put("aao", "aao");
		GAME_MAPPINGS.put("ut2004", "ut2k4");
	}
	
	@Override
	public IWizardNode getAddMasterServerWizardNode() {
		return new DefaultAddMasterServerWizardNode(PROTOCOL_ID);
	}

	@Override
	public GameServer[] retrieveServerList(MasterServer server) {
		InputStream stream = null;
		try {
			URL url = new URL(server.address);
			URLConnection connection = url.openConnection();

			String contentType = connection.getContentType();

			// For a zip response, getNextEntry moves the stream to the start of the first entry,
			// and only that entry's data is read as the list.
			if (contentType.equals("application/zip")) {
				ZipInputStream zipInput = new ZipInputStream(connection.getInputStream());
				zipInput.getNextEntry();
				stream = zipInput;
			} else {
				stream = connection.getInputStream();
			}

			BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
			List<GameServer> gameServerList = new ArrayList<GameServer>();
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("#")) continue;
				if (line.startsWith("//")) continue;
				
				int equal = line.indexOf('=');
				if (equal < 0) {
					// can be ignored.
					continue;
				}
				
				// Only the key is lower-cased, so Server= and server= both match, while the value
				// keeps its case.
				String key = line.substring(0,equal).toLowerCase();
				String value = line.substring(equal+1);

				if (key.equals("listserver")) {
					// We don't use this.
					continue;
				}

				if (key.equals("serverfile")) {
					// We also don't use this
					continue;
				}

				if (key.equals("server")) {
					String[] args = StringUtils.splitArguments(value);
					// Example: the value aao host:7777 "" "My Server" splits into aao, host:7777,
					// an empty password and My Server; fewer than four parts skips the line.
					if (args.length < 4) {
						System.out.println("Value does not have 4 arguments: " + value);
						continue;
					}
					String game = args[0];
					String address = args[1];
					String password = args[2];
					String name = args[3];
					
					GameServer gameServer = new GameServer();
					// Only the first two pieces are used. A line whose port is not a valid number
					// is skipped like one without a port.
					String[] inetsocket = address.split(":");
					if (inetsocket.length < 2) {
						System.out.println("Invalid socket address: " + address);
						continue;
					}
					try {
						// NumberFormatException extends IllegalArgumentException, so this catch
						// also covers a port outside 0 to 65535, which InetSocketAddress rejects.
						gameServer.address = new InetSocketAddress(inetsocket[0],Integer.parseInt(inetsocket[1]));
					} catch (IllegalArgumentException e) {
						System.out.println("Invalid socket address: " + address);
						continue;
					}
					// Example: UT2004 lower-cases to ut2004 and maps to ut2k4, while an unmapped
					// game is kept only if a game extension with that id is registered.
					gameServer.gameid = GAME_MAPPINGS.get(game.toLowerCase());
					
					if (gameServer.gameid == null) {
						if (GameExtensionPoint.getGameExtension(game.toLowerCase()) != null) {
							gameServer.gameid = game.toLowerCase();
						}
					}
					gameServer.name = name;
					gameServer.password = password;
					
					if (gameServer.gameid != null) {
						gameServerList.add(gameServer);
					}

					continue;
				}
			}
			
			return gameServerList.toArray(new GameServer[gameServerList.size()]);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// The list's connection is released, read or not.
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
