/*
 * Covers the game preferences page, launching games, and the game adapters' server queries against
 * a local GameServerStandIn. query starts a server configured from a one-line key=value string,
 * asks the adapter registered for a gameid, and always closes the server again. registry writes a
 * registry export file and points WindowsRegistry at it through a system property, which the
 * autodetect tests read, and fakeGame registers a shell script that records its arguments. Each
 * test adds to the plugin's shared game list, and cleanUp empties it and clears the property after
 * every test.
 */
package net.eltero.goim.tests;

import static net.eltero.goim.tests.DialogSteps.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ByteArrayInputStream;
import java.io.ObjectStreamClass;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import net.eltero.goim.rcp.GOIMPlugin;
import net.eltero.goim.rcp.beans.GOIMGameItem;
import net.eltero.goim.rcp.beans.GOIMGameList;
import net.eltero.goim.rcp.extensionpoints.GameExtensionPoint;
import net.eltero.goim.rcp.extensionpoints.game.GameAdapterWithServerName;
import net.eltero.goim.rcp.extensionpoints.game.GameAdapterWithServerName.ServerQueryInformation;
import net.eltero.goim.rcp.extensionpoints.game.GameUtils;
import net.eltero.goim.stubs.gameserver.GameServerStandIn;
import net.eltero.goim.stubs.registry.WindowsRegistry;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.After;
import org.junit.Test;

/**
 * Jobs 14, 15 and 17: the games page, launching games, and the game adapters' server queries
 * against the game server stand-in.
 */
public class GamesTest {

	/**
	 * The plugin's shared game list; tests add to it and cleanUp empties it.
	 */
	GOIMGameList games = GOIMPlugin.getPreferenceObject(GOIMGameList.class);
	/**
	 * Set by registry and by fakeGame, each time to a fresh temp directory, so it holds the latest
	 * one.
	 */
	File dir;

	@After
	public void cleanUp() {
		// Empties the list through remove, one item at a time, and clears the registry file
		// property so later tests read no fake registry.
		while (!games.isEmpty())
			games.remove(games.get(0));
		System.clearProperty(WindowsRegistry.FILE_PROPERTY);
	}

	static ServerQueryInformation query(String gameid, String settings, int port) throws Exception {
		GameServerStandIn server = null;
		// With null settings no server starts, and the adapter queries a port where nothing
		// answers.
		if (settings != null) {
			Properties p = new Properties();
			// Spaces become line breaks, so "protocol=Q3 gameport=28970" loads as two properties;
			// a value therefore cannot contain a space.
			p.load(new java.io.StringReader(settings.replace(' ', '\n')));
			server = new GameServerStandIn(p).start();
		}
		try {
			return ((GameAdapterWithServerName) GameExtensionPoint.getGameExtension(gameid).getGame())
					.queryServer(new InetSocketAddress("127.0.0.1", port));
		} finally {
			if (server != null)
				server.close();
		}
	}

	@Test
	public void adaptersQueryTheGameServer() throws Exception {
		ServerQueryInformation q = query("cod2", "protocol=Q3 gameport=28970 name=^1Red^7Server map=mp_toujane players=4 maxplayers=20", 28970);
		// The name is configured as "^1Red^7Server" and must come back as "RedServer", without the
		// caret-and-digit pairs.
		assertEquals("RedServer", q.serverName);
		assertEquals("mp_toujane", q.mapName);
		assertEquals(4, q.getPlayerCount());
		assertEquals(20, q.getMaxPlayerCount());
		q = query("bf1942", "protocol=BF name=Wake map=wake_island players=7 maxplayers=32", 14567);
		assertEquals("Wake", q.serverName);
		assertEquals(null, q.mapName);
		assertEquals(7, q.getPlayerCount());
		assertEquals(32, q.getMaxPlayerCount());
		q = query("bfv", "protocol=BFV name=Hue map=hue players=2 maxplayers=24", 15567);
		assertEquals("Hue", q.serverName);
		assertEquals("hue", q.mapName);
		assertEquals(24, q.getMaxPlayerCount());
		q = query("bf2", "protocol=BF2 name=Karkand map=strike players=60 maxplayers=64", 16567);
		assertEquals("Karkand", q.serverName);
		assertEquals(null, q.mapName);
		assertEquals(60, q.getPlayerCount());
		assertEquals(64, q.getMaxPlayerCount());
		// A Q3 server queried through the ut2k4 adapter gives null.
		assertNull(query("ut2k4", "protocol=Q3 gameport=7777", 7777));
	}

	@Test
	public void silentServersGiveWhatEachAdapterSays() throws Exception {
		// With nothing listening the cod adapter returns null, whereas the bf2 adapter returns an
		// object with a null name and -1 players.
		assertNull(query("cod", null, 28971));
		ServerQueryInformation q = query("bf2", null, 16567);
		assertNull(q.serverName);
		assertEquals(-1, q.getPlayerCount());
		// answers on another port than the one played on: only logged
		q = query("bfv", "protocol=BFV gameport=15568", 15567);
		assertEquals("GOIM Test Server", q.serverName);
	}

	void registry(String content) throws Exception {
		dir = Files.createTempDirectory("goimgames").toFile();
		File reg = new File(dir, "games.reg");
		// DIR in content becomes the temp directory path; the text is encoded as UTF-16LE with
		// CRLF line ends.
		byte[] text = ("Windows Registry Editor Version 5.00\r\n\r\n" + content.replace("DIR", dir.getPath())).getBytes(StandardCharsets.UTF_16LE);
		byte[] bytes = new byte[text.length + 2];
		// The UTF-16LE byte order mark goes in front of the encoded text.
		bytes[0] = (byte) 0xff;
		bytes[1] = (byte) 0xfe;
		System.arraycopy(text, 0, bytes, 2, text.length);
		Files.write(reg.toPath(), bytes);
		// From here until cleanUp, WindowsRegistry reads this file.
		System.setProperty(WindowsRegistry.FILE_PROPERTY, reg.getPath());
	}

	@Test
	public void autodetectFindsWhatTheRegistryNames() throws Exception {
		// Three keys: the first two carry the value names the autodetection reads, while the third
		// has only "Other", so 2 games are found.
		registry("[HKEY_LOCAL_MACHINE\\SOFTWARE\\Electronic Arts\\EA Games\\Battlefield 2]\r\n\"InstallDir\"=\"DIR/bf2\"\r\n\r\n"
				+ "[HKEY_LOCAL_MACHINE\\SOFTWARE\\Unreal Technology\\Installed Apps\\UT2004]\r\n\"Folder\"=\"DIR/ut\"\r\n\r\n"
				+ "[HKEY_LOCAL_MACHINE\\SOFTWARE\\Activision\\Call of Duty]\r\n\"Other\"=\"DIR\"\r\n");
		GOIMGameList list = new GOIMGameList();
		assertEquals(2, GameUtils.autodetectGames(list));
		assertEquals("bf2", list.get(0).gameid);
		assertEquals(dir.getPath() + "/bf2/BF2.exe", list.get(0).path);
		assertEquals("ut2k4", list.get(1).gameid);
		assertEquals(dir.getPath() + "/ut/System/UT2004.exe", list.get(1).path);
		// A second run over the same list adds nothing, since both games are already in it.
		assertEquals(0, GameUtils.autodetectGames(list));
	}

	@Test
	public void gamesPageAddsEditsAutodetectsAndRemoves() throws Exception {
		// The registry names one game key whose install path is the temp directory; Autodetect
		// below picks it up.
		registry("[HKEY_LOCAL_MACHINE\\SOFTWARE\\Activision\\Call of Duty 2]\r\n\"InstallPath\"=\"DIR\"\r\n");
		Shell main = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(main, "net.eltero.goim.rcp.preferences.GOIMGamePreferences", null, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		Table table = all(dialog.getShell(), Table.class).get(0);

		when("Add Game", shell -> {
			Combo combo = all(shell, Combo.class).get(0);
			combo.select(combo.indexOf("Unreal Tournament 2004"));
			// Setting the selection from code sends no Selection event, so one is sent by hand for
			// the dialog to react to the choice.
			combo.notifyListeners(SWT.Selection, null);
			all(shell, Text.class).get(0).setText("/games/ut/System/UT2004.exe");
			click(button(shell, "OK"));
		});
		click(button(dialog.getShell(), "Add Game"));
		assertTrue(waitFor(() -> table.getItemCount() == 1));
		assertEquals("Unreal Tournament 2004", table.getItem(0).getText(1));

		when("Edit Game", shell -> {
			// The second text field of the edit dialog holds the version, which the table shows in
			// column 2.
			all(shell, Text.class).get(1).setText("3369");
			click(button(shell, "OK"));
		});
		click(button(dialog.getShell(), "Edit Game"));
		assertTrue(waitFor(() -> "3369".equals(table.getItem(0).getText(2))));

		click(button(dialog.getShell(), "Autodetect"));
		// Autodetect fills the table before the click returns, so the count is checked without
		// waiting; the path in column 3 joins the registry's directory with COD2MP_s.exe.
		assertEquals(2, table.getItemCount());
		assertEquals("Call of Duty 2", table.getItem(1).getText(1));
		assertEquals(new File(dir, "COD2MP_s.exe").getPath(), table.getItem(1).getText(3));

		table.setSelection(1);
		click(button(dialog.getShell(), "Remove Game"));
		assertEquals(1, table.getItemCount());
		dialog.close();

		// What a restart reads back from the preference store.
		String stored = GOIMPlugin.getDefault().getPreferenceStore().getString(GOIMGameList.class.getName());
		// The store holds the list as Base64 of Java serialization, decoded with Smack's
		// StringUtils.
		GOIMGameList reloaded = (GOIMGameList) new ObjectInputStream(new ByteArrayInputStream(
				org.jivesoftware.smack.util.StringUtils.decodeBase64(stored))) {
			protected Class<?> resolveClass(ObjectStreamClass desc) throws ClassNotFoundException {
				// Classes are looked up through GOIMGameList's own class loader, so the serialized
				// game classes resolve from the code that defines them.
				return Class.forName(desc.getName(), false, GOIMGameList.class.getClassLoader());
			}
		}.readObject();
		assertEquals(1, reloaded.size());
		assertEquals("ut2k4", reloaded.get(0).gameid);
		// Only the edited ut2k4 item survives the removal, version included.
		assertEquals("3369", reloaded.get(0).version);
	}

	/** A game executable that writes its arguments next to itself. */
	File fakeGame(String gameid) throws Exception {
		dir = Files.createTempDirectory("goimlaunch").toFile();
		File exe = new File(dir, "game.sh");
		// The script writes its arguments into launched.txt beside itself, so each fake game
		// reports to its own temp directory.
		Files.write(exe.toPath(), "#!/bin/sh\necho \"$@\" > \"$(dirname \"$0\")/launched.txt\"\n".getBytes());
		exe.setExecutable(true);
		GOIMGameItem game = new GOIMGameItem();
		game.gameid = gameid;
		game.path = exe.getPath();
		games.add(game);
		return new File(dir, "launched.txt");
	}

	@Test
	public void launchGameMenuRunsTheLaunchCommand() throws Exception {
		File launched = fakeGame("ut2k4");
		clickMenu("Tools", "Launch Game", "Unreal Tournament 2004");
		assertTrue(waitFor(() -> launched.length() > 0));
		// Launched from the menu the ut2k4 game gets no arguments, so the file holds an empty
		// line.
		assertEquals("", new String(Files.readAllBytes(launched.toPath())).trim());
	}

	@Test
	public void joiningAServerUsesTheConnectCommand() throws Exception {
		File launched = fakeGame("ut2k4");
		games.get(0).retrieveExtensionProxy().execute(games.get(0), () -> new InetSocketAddress("127.0.0.1", 7777));
		assertTrue(waitFor(() -> launched.length() > 0));
		assertEquals("127.0.0.1:7777", new String(Files.readAllBytes(launched.toPath())).trim());
		// A second fake game adds a second list item with its own directory and file; its cod
		// launch gets "+connect" before the address.
		File launched2 = fakeGame("cod");
		games.get(1).retrieveExtensionProxy().execute(games.get(1), () -> new InetSocketAddress("127.0.0.1", 28960));
		assertTrue(waitFor(() -> launched2.length() > 0));
		assertEquals("+connect 127.0.0.1:28960", new String(Files.readAllBytes(launched2.toPath())).trim());
	}
}
