/*
 * Drives the contact list view bound to account a through its menus, dialogs and status icons,
 * while plain Smack connections for b and g play the other users. Lookups walk the SWT widget tree
 * on each call, and every check polls through the event loop with eventually or waitFor, because
 * roster changes arrive asynchronously and the list is rebuilt after them. The tests run in name
 * order and share state: a is connected in t1, b's roster entry is shaped by t2 and t3, g is
 * created in t6 and reused in t7, and the class teardown closes all of them.
 */
package net.eltero.goim.tests;

import static net.eltero.goim.tests.DialogSteps.*;
import static org.junit.Assert.*;

import java.util.Iterator;
import java.util.function.Supplier;

import net.eltero.goim.rcp.GOIMPlugin;
import net.eltero.goim.rcp.beans.GOIMAccount;
import net.eltero.goim.rcp.ui.ContactList.EntryMenu;
import net.eltero.goim.rcp.ui.GOIMIcons;
import net.eltero.goim.rcp.ui.GOIMOnlineStatus;
import net.eltero.goim.rcp.ui.actions.AccountAction;
import net.eltero.goim.rcp.views.ContactListView;
import net.eltero.goim.rcp.xmpp.smackextensions.SearchIQ;

import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.*;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.Section;
import org.jivesoftware.smack.*;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.*;
import org.jivesoftware.smackx.packet.DataForm;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.*;
import org.junit.runners.MethodSorters;

/**
 * Jobs 4-9 and 23 against the README's prosody: account a lives in the contact list view; the other
 * users are plain Smack connections that accept every subscription.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactListTest {
	/**
	 * Millisecond clock modulo 10^8 keeps up to eight digits, so each run registers fresh users;
	 * for example 1700000012345 gives "cl12345", and the users become cl12345a, cl12345b and so
	 * on.
	 */
	static final String ID = "cl" + System.currentTimeMillis() % 100000000;
	static GOIMAccount a = account(ID + "a");
	/**
	 * g stays null until t6 assigns it; t7 and close rely on that having run.
	 */
	static XMPPConnection b, g;
	static ContactListView view;

	static GOIMAccount account(String user) {
		GOIMAccount acc = new GOIMAccount();
		acc.name = user;
		acc.jid = user + "@localhost";
		acc.password = "pw";
		acc.customHost = "127.0.0.1";
		acc.customPort = 5222;
		return acc;
	}

	/**
	 * Registers the user through a throwaway GOIMAccount's xmpp helper, then logs in on a separate
	 * Smack connection with resource "test"; accept-all mode makes Smack approve every incoming
	 * subscription request, which the authorization checks in t3 depend on.
	 */
	static XMPPConnection other(String user) throws Exception {
		account(user).xmpp.tryRegister();
		XMPPConnection con = new XMPPConnection("127.0.0.1", 5222, "localhost");
		con.login(user, "pw", "test");
		con.getRoster().setSubscriptionMode(Roster.SUBSCRIPTION_ACCEPT_ALL);
		return con;
	}

	/**
	 * Drops everything from the first slash, so "cl12345b@localhost/test" becomes
	 * "cl12345b@localhost".
	 */
	static String bare(XMPPConnection con) {
		return con.getUser().replaceAll("/.*", "");
	}

	static Image icon(GOIMOnlineStatus status) {
		return GOIMIcons.getImage(status);
	}

	static Section section(String text) {
		// Depth-first over the whole list in creation order; the first section whose title equals
		// text wins.
		for (Section s : all(view.getContactList(), Section.class))
			if (text.equals(s.getText()))
				return s;
		return null;
	}

	/** the entry section of jid in the list (rebuilt on every roster change) */
	static Control entry(String jid) {
		// An entry is recognised by its "rosterEntry" data, and the match compares the full user
		// string, so bare JIDs must be passed.
		for (Control c : all(view.getContactList(), Control.class))
			if (c.getData("rosterEntry") != null && ((RosterEntry) c.getData("rosterEntry")).getUser().equals(jid))
				return c;
		return null;
	}

	static Image entryImage(String jid) {
		Control e = entry(jid);
		// Null rather than an exception while jid has no entry yet, so eventually can keep
		// polling.
		return e == null ? null : ((Label) e.getData("label")).getImage();
	}

	static void select(Menu menu, String... path) {
		// Show comes first so that menus which fill their items when shown have items to search.
		menu.notifyListeners(SWT.Show, new Event());
		for (MenuItem item : menu.getItems())
			if (item.getText().replace("&", "").equals(path[0])) {
				if (path.length == 1)
					item.notifyListeners(SWT.Selection, new Event());
				else
					select(item.getMenu(), java.util.Arrays.copyOfRange(path, 1, path.length));
				return;
			}
		fail("no item " + path[0]);
	}

	static void status(String status) {
		// The null argument asks for the context menu of the view's active account, whose Status
		// submenu carries the mode names.
		select(view.getActiveAccountContextMenu(null), "Status", status);
	}

	/** the entry menu of jid's entry in the list */
	static Menu entryMenu(String jid) {
		return entryMenu(entry(jid));
	}

	/** the entry menu as a right click on the status label of an entry section opens it */
	static Menu entryMenu(Control entry) {
		Event e = new Event();
		// BUTTON3 in the state mask is what makes the synthetic MouseUp count as a right click.
		e.stateMask = SWT.BUTTON3;
		((Label) entry.getData("label")).notifyListeners(SWT.MouseUp, e);
		// The EntryMenu sits on the entry's grandparent, the group section, so every entry of a
		// group shares it.
		return ((EntryMenu) entry.getParent().getParent().getData("entryMenu")).getMenu();
	}

	static <T> boolean eventually(Supplier<T> value, T expected) {
		// expected must be non-null because its equals does the comparing; false after the 20 s
		// limit of waitFor, which assertTrue turns into a failure.
		return waitFor(() -> expected.equals(value.get()));
	}

	static void send(XMPPConnection from, Presence.Type type) {
		Presence p = new Presence(type);
		// Addressed to a's bare JID; the subscription types sent this way change the subscription
		// state of a's roster entry for b.
		p.setTo(a.jid);
		from.sendPacket(p);
	}

	@BeforeClass
	public static void openList() throws Exception {
		// b exists before a's roster ever names it; a is only registered here and gets connected
		// in t1.
		b = other(ID + "b");
		a.xmpp.tryRegister();
		GOIMPlugin.getDefault().openContactList(ContactListView.ID);
		view = (ContactListView) PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage().findView(ContactListView.ID);
		view.initWithAccount(a);
	}

	@AfterClass
	public static void close() {
		// a goes offline through the menu before its view is hidden; the tray item must be gone
		// once no contact list is open.
		status("Offline");
		b.close();
		g.close();
		view.getSite().getPage().hideView(view);
		assertNull(GOIMPlugin.getDefault().getTrayItem());
	}

	@Test
	public void t1_autoconnectAndStatus() {
		a.autoconnect = true;
		// a is in the account list only around the autoconnect call, so later code that walks the
		// account list does not see it.
		GOIMPlugin.getAccountList().add(a);
		GOIMPlugin.getDefault().connectAutoconnectAccounts();
		GOIMPlugin.getAccountList().remove(a);
		assertTrue(a.xmpp.isConnected());
		// while a contact list is open, closing the main window hides it to the tray item
		Shell shell = view.getSite().getShell();
		shell.close();
		assertFalse(shell.isVisible());
		GOIMPlugin.getDefault().getTrayItem().notifyListeners(SWT.Selection, new Event());
		assertTrue(shell.isVisible());
		// The account's own status icon is the text client of the section titled with a's name.
		Label own = (Label) section(a.name).getTextClient();
		status("Away");
		assertEquals(Presence.Mode.AWAY, a.xmpp.getOwnPresence().getMode());
		assertTrue(eventually(own::getImage, icon(GOIMOnlineStatus.AWAY)));
		status("Offline");
		assertFalse(a.xmpp.isConnected());
		assertTrue(eventually(own::getImage, icon(GOIMOnlineStatus.OFFLINE)));
		status("Available");
		assertTrue(eventually(own::getImage, icon(GOIMOnlineStatus.AVAILABLE)));
	}

	@Test
	public void t2_listShowsGroupsAndPresence() throws Exception {
		String jid = bare(b);
		// b accepts all subscriptions, so the entry soon shows b's real presence rather than
		// offline.
		a.xmpp.getRoster().createEntry(jid, "Bob", new String[] { "Friends" });
		assertTrue(eventually(() -> entryImage(jid), icon(GOIMOnlineStatus.AVAILABLE)));
		// An entry's grandparent is its group section, so the title names the group the entry
		// landed in.
		assertEquals("Friends", ((Section) entry(jid).getParent().getParent()).getText());
		assertNotNull(section("Default"));
		b.sendPacket(new Presence(Presence.Type.AVAILABLE, null, 0, Presence.Mode.DO_NOT_DISTURB));
		assertTrue(eventually(() -> entryImage(jid), icon(GOIMOnlineStatus.DND)));
		b.sendPacket(new Presence(Presence.Type.UNAVAILABLE));
		assertTrue(eventually(() -> entryImage(jid), icon(GOIMOnlineStatus.OFFLINE)));
		// b is made available again so that later tests start with b online.
		b.sendPacket(new Presence(Presence.Type.AVAILABLE));
	}

	@Test
	public void t3_entryMenu() throws Exception {
		String jid = bare(b);
		Roster roster = a.xmpp.getRoster();
		// Registered before the menu selection because the dialog blocks the selecting call; the
		// step fires from a timer once the shell is visible.
		when("Rename Contact", s -> {
			all(s, Text.class).get(0).setText("Bobby");
			click(button(s, "OK"));
		});
		select(entryMenu(jid), "Rename Contact");
		assertTrue(eventually(() -> roster.getEntry(jid).getName(), "Bobby"));

		StringBuilder valid = new StringBuilder();
		when("Create Group", s -> {
			// One OK-enabled state per candidate name; the expected "true false false false true "
			// means "x" and "Clan" are accepted while the empty text and the existing "Default"
			// and "Friends" are not; the last text, "Clan", is the one confirmed.
			for (String name : new String[] { "x", "", "Default", "Friends", "Clan" }) {
				all(s, Text.class).get(0).setText(name);
				valid.append(button(s, "OK").isEnabled()).append(' ');
			}
			click(button(s, "OK"));
		});
		select(entryMenu(jid), "Add To Group", "New Group");
		assertEquals("true false false false true ", valid.toString());
		assertTrue(waitFor(() -> roster.getGroup("Clan") != null && roster.getGroup("Clan").contains(jid)));
		select(entryMenu(jid), "Remove From Group", "Friends");
		assertTrue(waitFor(() -> roster.getGroup("Friends") == null || !roster.getGroup("Friends").contains(jid)));

		// the authorization items, seen in the subscription of a's roster entry for b
		Supplier<Object> type = () -> roster.getEntry(jid).getType();
		// Once b revokes, a's entry holds no subscription either way; requesting again gets b's
		// automatic approval and so TO.
		send(b, Presence.Type.UNSUBSCRIBED);
		assertTrue(eventually(type, RosterPacket.ItemType.NONE));
		select(entryMenu(jid), "Authorization", "(Re)Request Subscribe Authorization");
		assertTrue(eventually(type, RosterPacket.ItemType.TO));
		// A one-element array because the dialog step lambda cannot assign a local variable.
		boolean[] asked = { false };
		when("Add New Contact", s -> {
			asked[0] = true;
			click(button(s, "Cancel"));
		});
		// An incoming subscribe request from b opens a's "Add New Contact" dialog; Cancel closes
		// it without adding anything.
		send(b, Presence.Type.SUBSCRIBE);
		assertTrue(waitFor(() -> asked[0]));
		select(entryMenu(jid), "Authorization", "(Re)Send Subscribe Authorization");
		assertTrue(eventually(type, RosterPacket.ItemType.BOTH));
		select(entryMenu(jid), "Authorization", "Remove Subscribe Authorization");
		assertTrue(eventually(type, RosterPacket.ItemType.TO));

		// add to roster (a jid without entry), remove with the remembered toggle, then without asking
		String other = ID + "c@localhost";
		// Twice on purpose: the first removal answers the confirmation with its toggle checked,
		// and the second must then remove without any dialog opening.
		for (int i = 0; i < 2; i++) {
			// The group section's shared EntryMenu is opened directly for a JID with no roster
			// entry, which offers "Add User To Roster".
			EntryMenu menu = (EntryMenu) entry(jid).getParent().getParent().getData("entryMenu");
			menu.open(a, null, other);
			select(menu.getMenu(), "Add User To Roster");
			assertTrue(waitFor(() -> entry(other) != null));
			if (i == 0)
				when("Remove Entry", s -> {
					click(all(s, Button.class).stream().filter(x -> (x.getStyle() & SWT.CHECK) != 0).findFirst().get());
					click(button(s, "OK"));
				});
			select(entryMenu(other), "Remove Contact");
			assertTrue(waitFor(() -> roster.getEntry(other) == null));
		}
		// The checked toggle is stored as ALWAYS; the reset lets a later run be asked again.
		assertEquals(MessageDialogWithToggle.ALWAYS, GOIMPlugin.getDefault().getMyPreferenceStore().getString("contactlist_confirm_remove_entry_toggle"));
		GOIMPlugin.getDefault().getMyPreferenceStore().setToDefault("contactlist_confirm_remove_entry_toggle");
	}

	@Test
	public void t4_accountActionPulldown() {
		view.getSite().getPage().activate(view);
		Menu menu = new AccountAction().getMenu(new Menu(view.getContactList().getShell(), SWT.DROP_DOWN));
		// every use: GTK hides the menus before it delivers the chosen item's Selection
		for (String mode : new String[] { "Extended Away", "Free for Chat" }) {
			menu.notifyListeners(SWT.Show, new Event());
			StringBuilder items = new StringBuilder();
			for (MenuItem item : menu.getItems())
				items.append(item.getText()).append('|');
			// Item texts joined with '|'; the empty texts between bars are items with no text, at
			// the separator positions.
			assertEquals("Status||Add Contact|Edit own vCard|Join Group Chat...|Launch Game||Preferences|Start Welcome Wizard||Exit|", items.toString());
			Menu sub = menu.getItem(0).getMenu();
			sub.notifyListeners(SWT.Show, new Event());
			MenuItem chosen = java.util.Arrays.stream(sub.getItems()).filter(i -> i.getText().equals(mode)).findFirst().get();
			menu.notifyListeners(SWT.Hide, new Event());
			chosen.notifyListeners(SWT.Selection, new Event());
			assertEquals(mode, GOIMIcons.getStatus(a.xmpp.getOwnPresence()).readableName());
			// The pulldown's items are gone once it has hidden.
			assertTrue(waitFor(() -> menu.getItemCount() == 0));
		}
		// the copies leave the account menu's own submenus attached
		MenuItem status = view.getActiveAccountContextMenu(null).getItem(0);
		// The Status item of the account context menu must still be its submenu's parent item
		// after the pulldown has been used.
		assertSame(status, status.getMenu().getParentItem());
		status("Available");
	}

	@Test
	public void t5_addContactWizard() throws Exception {
		XMPPConnection f = other(ID + "f");
		VCard card = new VCard();
		card.setNickName("Frankie");
		// f publishes a vCard whose nickname the wizard is expected to fetch after Next.
		card.save(f);
		WizardDialog dialog = new net.eltero.goim.rcp.ui.wizard.addcontact.AddContactWizardDialog(view.getContactList().getShell(), a);
		dialog.setBlockOnOpen(false);
		dialog.open();
		Shell s = dialog.getShell();
		all(s, Text.class).get(0).setText("nobody");
		assertFalse(button(s, "Next").isEnabled());
		all(s, Text.class).get(0).setText(bare(f));
		click(button(s, "Next"));
		// The second text field gets the fetched nickname, which then becomes the roster entry's
		// name.
		assertTrue(eventually(() -> all(s, Text.class).get(1).getText(), "Frankie"));
		click(button(s, "Finish"));
		assertTrue(waitFor(() -> a.xmpp.getRoster().getEntry(bare(f)) != null));
		assertEquals("Frankie", a.xmpp.getRoster().getEntry(bare(f)).getName());
		f.close();

		// h's client refuses the vCard request: the typed jid is the nickname; the server refuses a
		// full JID as roster item: an error, and the wizard stays open
		XMPPConnection h = other(ID + "h");
		// Every VCard packet h receives gets an error IQ with code 503 carrying the request's
		// packet ID and addressed back to its sender, which is how the reply is matched to a's
		// request.
		h.addPacketListener(request -> {
			IQ refusal = new IQ() {
				public String getChildElementXML() {
					return "<vCard xmlns='vcard-temp'/>";
				}
			};
			refusal.setType(IQ.Type.ERROR);
			refusal.setError(new XMPPError(503));
			refusal.setPacketID(request.getPacketID());
			refusal.setTo(request.getFrom());
			h.sendPacket(refusal);
		}, new PacketTypeFilter(VCard.class));
		dialog = new net.eltero.goim.rcp.ui.wizard.addcontact.AddContactWizardDialog(view.getContactList().getShell(), a);
		dialog.setBlockOnOpen(false);
		dialog.open();
		Shell s2 = dialog.getShell();
		StringBuilder error = new StringBuilder();
		// The flag is saved and restored in finally; with it false the error dialog really opens
		// as a shell that when can find and close.
		boolean automated = ErrorDialog.AUTOMATED_MODE;
		try {
			// h.getUser() is the full JID with its resource, so the nickname falls back to that
			// text, and Finish tries to add a full JID.
			all(s2, Text.class).get(0).setText(h.getUser());
			click(button(s2, "Next"));
			assertTrue(eventually(() -> all(s2, Text.class).get(1).getText(), h.getUser()));
			ErrorDialog.AUTOMATED_MODE = false;
			when("Error while adding Contact", e -> {
				error.append(e.getText());
				e.close();
			});
			click(button(s2, "Finish"));
			assertTrue(waitFor(() -> error.length() > 0));
			// The wizard shell stays undisposed after the error.
			assertFalse(s2.isDisposed());
		} finally {
			ErrorDialog.AUTOMATED_MODE = automated;
			dialog.close();
			h.close();
		}
	}

	@Test
	public void t6_authorizationWizard() throws Exception {
		g = other(ID + "g");
		// Finishing the dialog that g's subscribe request opens adds g to a's roster.
		when("Add New Contact", s -> click(button(s, "Finish")));
		send(g, Presence.Type.SUBSCRIBE);
		assertTrue(waitFor(() -> a.xmpp.getRoster().getEntry(bare(g)) != null));
		// g now sees a's status with the right icon
		Supplier<Image> seen = () -> GOIMIcons.getImageForPresence(g.getRoster().getEntry(a.jid), g.getRoster().getPresence(a.jid));
		assertTrue(eventually(seen, icon(GOIMOnlineStatus.AVAILABLE)));
		// Invisible keeps a connected but makes g see a as offline.
		status("Invisible");
		assertTrue(eventually(seen, icon(GOIMOnlineStatus.OFFLINE)));
		assertTrue(a.xmpp.isConnected());
		status("Away");
		assertTrue(eventually(seen, icon(GOIMOnlineStatus.AWAY)));
		status("Offline");
		assertTrue(eventually(seen, icon(GOIMOnlineStatus.OFFLINE)));
		status("Available");
	}

	@Test
	public void t7_searchResultArrivesAsSearchIQ() {
		// The collector exists before g sends, so the result cannot arrive unseen.
		PacketCollector results = a.xmpp.getConnection().createPacketCollector(new PacketTypeFilter(SearchIQ.class));
		SearchIQ iq = new SearchIQ();
		iq.setType(IQ.Type.RESULT);
		iq.setTo(a.xmpp.getConnection().getUser());
		DefaultPacketExtension item = new DefaultPacketExtension("item", "");
		item.setValue("nick", "Gary");
		// One item keyed by g's bare JID with a "nick" field, plus a result DataForm as an
		// extension.
		iq.addItem(bare(g), item);
		DataForm form = new DataForm("result");
		form.setTitle("Search results");
		iq.addExtension(form);
		g.sendPacket(iq);
		// Waits at most 5000 ms for a packet parsed as SearchIQ.
		SearchIQ result = (SearchIQ) results.nextResult(5000);
		assertEquals("Gary", result.getItem(bare(g)).getValue("nick"));
		Iterator<?> forms = result.getExtensions();
		assertTrue(forms.next() instanceof DataForm);
		// Exactly one extension, the DataForm, must come back after parsing.
		assertFalse("the form went once", forms.hasNext());
	}
}
