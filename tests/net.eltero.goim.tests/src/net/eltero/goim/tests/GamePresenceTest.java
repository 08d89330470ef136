/*
 * Checks that UDP traffic from this program to a local game server puts a game into account a's
 * presence and that b's contact list shows it. Two fresh accounts are given a mutual subscription
 * over plain Smack logins first, then connected through the program, with b's list open. A script
 * registered as the first cod game records the arguments of a click, and the running Java command,
 * registered as the second, is what the packet sniffing attributes the traffic to. The test then
 * follows the GamePresence status through refresh calls until silence past its timeout clears it;
 * finally undoes the account, game list and connection changes.
 */
package net.eltero.goim.tests;

import static net.eltero.goim.tests.DialogSteps.*;
import static org.junit.Assert.*;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Properties;

import net.eltero.goim.rcp.GOIMPlugin;
import net.eltero.goim.rcp.beans.GOIMAccount;
import net.eltero.goim.rcp.beans.GOIMGameItem;
import net.eltero.goim.rcp.beans.GOIMGameList;
import net.eltero.goim.rcp.game.GamePresence;
import net.eltero.goim.rcp.views.ContactListView;
import net.eltero.goim.stubs.gameserver.GameServerStandIn;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.junit.Test;

/**
 * Job 16: this program's own UDP packets to the game server stand-in, as a configured Call of
 * Duty, put the game into account a's presence; b's contact list shows it and a click joins the
 * server; when the packets stop, the game leaves the presence (the sniffer needs root).
 */
public class GamePresenceTest {

	/**
	 * Same per-run suffix as ContactListTest but with the "gp" prefix, so the user names differ
	 * between the two tests.
	 */
	static final String ID = "gp" + System.currentTimeMillis() % 100000000;
	/**
	 * The plugin's shared game list; the test adds two items and empties it in finally.
	 */
	GOIMGameList games = GOIMPlugin.getPreferenceObject(GOIMGameList.class);

	/**
	 * Unlike ContactListTest's helper, this one registers the user right away.
	 */
	static GOIMAccount account(String user) throws Exception {
		GOIMAccount acc = new GOIMAccount();
		acc.name = ID + user;
		acc.jid = acc.name + "@localhost";
		acc.password = "pw";
		acc.customHost = "127.0.0.1";
		acc.customPort = 5222;
		acc.xmpp.tryRegister();
		return acc;
	}

	/**
	 * Every item made here has gameid "cod"; only the executable path differs.
	 */
	static GOIMGameItem game(String path) {
		GOIMGameItem game = new GOIMGameItem();
		game.gameid = "cod";
		game.path = path;
		return game;
	}

	/**
	 * Resource "setup", apart from the program's own connections that log in later.
	 */
	static XMPPConnection login(GOIMAccount acc) throws Exception {
		XMPPConnection con = new XMPPConnection("127.0.0.1", 5222, "localhost");
		con.login(acc.name, "pw", "setup");
		con.getRoster().setSubscriptionMode(Roster.SUBSCRIPTION_ACCEPT_ALL);
		return con;
	}

	/**
	 * Each datagram carries one byte and goes to loopback port 28960, the destination the status
	 * later reports.
	 */
	static void send(DatagramSocket socket, int count) throws Exception {
		for (int i = 0; i < count; i++)
			socket.send(new DatagramPacket(new byte[] { 1 }, 1, InetAddress.getLoopbackAddress(), 28960));
	}

	/** the game icons of jid's entry in the list */
	static Control[] icons(ContactListView view, String jid) {
		// Same entry lookup as in ContactListTest, but it returns the children of the entry's
		// "gamesComposite"; an empty array while the entry is missing.
		for (Control c : all(view.getContactList(), Control.class))
			if (c.getData("rosterEntry") != null && ((RosterEntry) c.getData("rosterEntry")).getUser().equals(jid))
				return ((Composite) c.getData("gamesComposite")).getChildren();
		return new Control[0];
	}

	@Test
	public void gameTrafficShowsInContactsListJoinsAndEnds() throws Exception {
		GOIMAccount a = account("a"), b = account("b");
		// mutual subscription, set up before the program's connections so no request dialog opens
		XMPPConnection ca = login(a), cb = login(b);
		ca.getRoster().createEntry(b.jid, b.name, null);
		cb.getRoster().createEntry(a.jid, a.name, null);
		RosterEntry[] seen = new RosterEntry[1];
		// The array lets the condition keep the entry it fetched; only BOTH counts, since each
		// side must see the other.
		assertTrue(waitFor(() -> (seen[0] = cb.getRoster().getEntry(a.jid)) != null
				&& seen[0].getType() == RosterPacket.ItemType.BOTH));
		ca.close();
		cb.close();

		File dir = Files.createTempDirectory("gp").toFile(), joined = new File(dir, "joined");
		File script = new File(dir, "cod.sh");
		// The script overwrites "joined" with its arguments, so the file's content shows what a
		// click launched.
		Files.writeString(script.toPath(), "#!/bin/sh\necho \"$@\" > " + joined + "\n");
		script.setExecutable(true);
		// the first Call of Duty is what a click starts, the second (this program) sends the packets
		games.add(game(script.getPath()));
		// The current process's own executable path; the sniffer matches the packets this test
		// sends to that path.
		games.add(game(ProcessHandle.current().info().command().get()));
		// Started with empty Properties; the server name "GOIM Test Server" asserted below comes
		// from these defaults.
		GameServerStandIn server = new GameServerStandIn(new Properties()).start();
		DatagramSocket socket = new DatagramSocket();
		GamePresence presence = GOIMPlugin.getDefault().getGamePresence();
		ContactListView view = null;
		try {
			GOIMPlugin.getAccountList().add(a);
			a.xmpp.connect(Presence.Type.AVAILABLE, Presence.Mode.AVAILABLE);
			b.xmpp.connect(Presence.Type.AVAILABLE, Presence.Mode.AVAILABLE);
			GOIMPlugin.getDefault().openContactList(ContactListView.ID);
			view = (ContactListView) PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage()
					.findView(ContactListView.ID);
			// The list shown is b's, where a's entry must get the game icon.
			view.initWithAccount(b);

			// A refresh before any packet, so the counting starts from this point.
			presence.refresh();
			send(socket, 3);
			Thread.sleep(500);
			assertNull("3 of the 5 packets Call of Duty needs", presence.getStatus());
			// Seven more make ten in all, past the threshold the assertion message above states.
			send(socket, 7);
			assertTrue(waitFor(() -> presence.getStatus() != null));
			assertEquals("127.0.0.1:28960", presence.getStatus().destination.getAddress().getHostAddress() + ":"
					+ presence.getStatus().destination.getPort());
			assertEquals("GOIM Test Server", presence.getStatus().serverName);

			final ContactListView v = view;
			assertTrue(waitFor(() -> icons(v, a.jid).length == 1));
			Label icon = (Label) icons(view, a.jid)[0];
			assertEquals("Call of Duty: 127.0.0.1:28960", icon.getToolTipText());
			// Clicks are delivered as MouseUp to the label, so it must be enabled for the join to
			// happen.
			assertTrue("a disabled label gets no clicks", icon.getEnabled());
			Image image = icon.getImage();
			icon.notifyListeners(SWT.MouseUp, new Event());
			// The click runs the first cod item, the script, with the server address as its
			// connect argument.
			assertTrue(waitFor(() -> joined.length() > 0));
			assertEquals("+connect 127.0.0.1:28960\n", Files.readString(joined.toPath()));

			// still playing: a scan keeps the status; silence past the timeout drops it
			send(socket, 1);
			presence.refresh();
			assertNotNull(presence.getStatus());
			// No packets for TIMEOUT plus 500 ms, so the next refresh clears the status.
			Thread.sleep(GamePresence.TIMEOUT + 500);
			presence.refresh();
			assertNull(presence.getStatus());
			assertTrue(waitFor(() -> icons(v, a.jid).length == 0));
			assertTrue("the icon's image goes with it", image.isDisposed());
		} finally {
			socket.close();
			server.close();
			GOIMPlugin.getAccountList().remove(a);
			// Removed one at a time through remove, emptying the shared list.
			while (!games.isEmpty())
				games.remove(games.get(0));
			// Both accounts go unavailable whatever happened above, so later tests do not find
			// them online.
			a.xmpp.changeStatus(Presence.Type.UNAVAILABLE, Presence.Mode.AVAILABLE, true);
			b.xmpp.changeStatus(Presence.Type.UNAVAILABLE, Presence.Mode.AVAILABLE, true);
			if (view != null)
				view.getSite().getPage().hideView(view);
		}
	}
}
