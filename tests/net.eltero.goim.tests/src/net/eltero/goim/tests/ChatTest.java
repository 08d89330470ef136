/*
 * Tests chatting end to end: account a runs inside the program, while b, and in one test c, are
 * plain Smack connections to the same server. connect registers and logs in both sides once, and
 * b's collector gathers every message b receives for receiveAtB to drain. Helpers read private
 * chat GUI fields by reflection, send by faking an Enter key event and poll through waitFor until
 * the UI shows a result. closeChats removes every kind of chat window after a test, and the open
 * type preference is set before each test and reset to its default at the end.
 */
package net.eltero.goim.tests;

import static net.eltero.goim.tests.DialogSteps.*;
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Iterator;

import net.eltero.goim.rcp.GOIMPlugin;
import net.eltero.goim.rcp.beans.GOIMAccount;
import net.eltero.goim.rcp.ui.ChatBrowserGUI;
import net.eltero.goim.rcp.ui.WindowManager.ChatWrapper;
import net.eltero.goim.rcp.ui.vCardGUI;
import net.eltero.goim.rcp.ui.wizard.addcontact.AddContactWizardDialog;
import net.eltero.goim.rcp.views.ChatView;
import net.eltero.goim.rcp.views.ContactListView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.*;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.jivesoftware.smack.*;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.*;
import org.jivesoftware.smackx.XHTMLManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.MessageEvent;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.*;

/**
 * Jobs 10-13 against the README's prosody: account a chats in the program; the other side, b, is a
 * plain Smack connection.
 */
public class ChatTest {
	/**
	 * Last eight digits of the clock, so user, room and shell names differ per run; closeChats
	 * finds chat shells by titles that start with it.
	 */
	static final String ID = "chat" + System.currentTimeMillis() % 100000000;
	/** the server's port: 5222, or the system property goim.xmpp.port */
	static final int PORT = Integer.getInteger("goim.xmpp.port", 5222);
	/**
	 * Account a comes from ContactListTest's helper at class load; its port is set in connect.
	 */
	static GOIMAccount a = ContactListTest.account(ID + "a");
	static XMPPConnection b;
	/**
	 * Collects every Message packet reaching b; it is created before a connects, so messages from
	 * a are not lost.
	 */
	static PacketCollector atB;

	@BeforeClass
	public static void connect() throws Exception {
		a.customPort = PORT;
		GOIMAccount other = ContactListTest.account(ID + "b");
		other.customPort = PORT;
		// Both users are registered through the program's own account code before b logs in with
		// password pw and resource test.
		other.xmpp.tryRegister();
		b = new XMPPConnection("127.0.0.1", PORT, "localhost");
		b.login(ID + "b", "pw", "test");
		atB = b.createPacketCollector(new PacketTypeFilter(Message.class));
		a.xmpp.tryRegister();
		a.xmpp.connect(Presence.Type.AVAILABLE, Presence.Mode.AVAILABLE);
		assertTrue(a.xmpp.isConnected());
	}

	@AfterClass
	public static void close() {
		// Undoes the per-test open type setting so that later tests see the default.
		GOIMPlugin.getDefault().getMyPreferenceStore().setToDefault("chat_open_type");
		a.xmpp.getConnection().close();
		b.close();
	}

	/**
	 * getDeclaredField sees only fields declared on o's own runtime class, not inherited ones.
	 */
	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The open chat GUI of jid, once the window manager has made it. */
	static ChatBrowserGUI gui(String jid) {
		// Waits until the window manager has a wrapper for jid whose window is set, so a missing
		// chat fails the assertion rather than the cast.
		assertTrue(waitFor(() -> a.windowManager.getChatWrapper(jid) != null && a.windowManager.getChatWrapper(jid).window != null));
		return (ChatBrowserGUI) a.windowManager.getChatWrapper(jid).window;
	}

	static StyledText history(ChatBrowserGUI gui) throws Exception {
		return (StyledText) field(gui, "styledTextHistory");
	}

	static boolean shows(ChatBrowserGUI gui, String text) throws Exception {
		// Polls the history text; a reflection failure counts as not shown yet.
		return waitFor(() -> {
			try {
				return history(gui).getText().contains(text);
			} catch (Exception e) {
				return false;
			}
		});
	}

	/** Types text into the chat input and presses Enter. */
	static void send(ChatBrowserGUI gui, String text, StyleRange... styles) throws Exception {
		StyledText input = (StyledText) field(gui, "chatInput");
		input.setText(text);
		for (StyleRange style : styles)
			input.setStyleRange(style);
		Event enter = new Event();
		enter.text = "\r";
		// A Verify event carrying a carriage return stands for Enter; the chat's listener must
		// cancel it (doit false) and clear the input once it has sent.
		input.notifyListeners(SWT.Verify, enter);
		assertFalse(enter.doit);
		assertEquals("", input.getText());
	}

	static Message receiveAtB(String body) {
		// Each wait lasts up to 10 s; messages with other bodies, such as event notices, are
		// skipped, and a timeout ends in an AssertionError.
		for (Message m; (m = (Message) atB.nextResult(10000)) != null;)
			if (body.equals(m.getBody()))
				return m;
		throw new AssertionError("b did not receive " + body);
	}

	static Message message(String to, String body) {
		Message m = new Message(to, Message.Type.CHAT);
		m.setBody(body);
		return m;
	}

	static String statusLabel(ChatBrowserGUI gui) throws Exception {
		Label label = (Label) field(gui, "statusLabel");
		// The wait's result is ignored, so after a timeout the current text, possibly empty, goes
		// to the caller's assertion.
		waitFor(() -> !label.getText().equals(""));
		return label.getText();
	}

	static IWorkbenchWindow chatPerspectiveWindow() {
		// The window showing the chat perspective, which only the newtabbedwindow type opens in
		// these tests; null when there is none.
		for (IWorkbenchWindow w : PlatformUI.getWorkbench().getWorkbenchWindows())
			if (w.getActivePage().getPerspective().getId().equals("net.eltero.goim.rcp.perspectives.chat"))
				return w;
		return null;
	}

	/** Closes every chat: the chat windows, the chat views and the window of the chat perspective. */
	static void closeChats() {
		// Separate chat shells carry the peer's jid as title, e.g. chat56789012b@localhost/test,
		// so they start with ID.
		for (Shell shell : Display.getCurrent().getShells())
			if (shell.getText().startsWith(ID))
				shell.close();
		if (chatPerspectiveWindow() != null)
			chatPerspectiveWindow().close();
		// Hides every chat view in every window; the closing loop then dispatches pending events
		// so the closes finish before the caller checks the window manager.
		for (IWorkbenchWindow w : PlatformUI.getWorkbench().getWorkbenchWindows())
			for (IViewReference ref : w.getActivePage().getViewReferences())
				if (ref.getId().equals("net.eltero.goim.rcp.views.chat"))
					w.getActivePage().hideView(ref);
		while (Display.getCurrent().readAndDispatch());
	}

	@Before
	public void openInSameWindow() {
		// Each test starts with chats opening in the same window unless it sets another type.
		GOIMPlugin.getDefault().getMyPreferenceStore().setValue("chat_open_type", "samewindow");
	}

	@Test
	public void incomingMessageOpensChatInEachOpenTypeAndEnterSends() throws Exception {
		// Tries each open type in turn, messaging a's GOIM resource; every round closes its chats
		// so the next message opens a fresh one.
		for (String type : new String[] { "samewindow", "newwindow", "newtabbedwindow" }) {
			GOIMPlugin.getDefault().getMyPreferenceStore().setValue("chat_open_type", type);
			b.sendPacket(message(a.jid + "/GOIM", "hello " + type + " :)"));
			ChatBrowserGUI gui = gui(b.getUser());
			assertTrue(shows(gui, "hello " + type + " :)"));
			// Only newtabbedwindow opens the chat perspective window, and only newwindow gives the
			// chat a shell titled with b's full jid.
			assertEquals(type.equals("newtabbedwindow"), chatPerspectiveWindow() != null);
			assertEquals(type.equals("newwindow"), gui.getShell().getText().equals(b.getUser()));
			send(gui, "reply " + type);
			Message m = receiveAtB("reply " + type);
			assertEquals(Message.Type.CHAT, m.getType());
			assertTrue(shows(gui, "reply " + type));
			closeChats();
			// Closing must also drop the wrapper, or the next round would reuse the old chat.
			assertTrue(waitFor(() -> a.windowManager.getChatWrapper(b.getUser()) == null));
		}
	}

	@Test
	public void boldAndUnderlineGoAsXhtmlAndNoticesShow() throws Exception {
		a.windowManager.createChatWindow(ContactListTest.bare(b));
		ChatBrowserGUI gui = gui(ContactListTest.bare(b));
		// a second click on the contact in the contact list brings the open chat forward
		GOIMPlugin.getDefault().openContactList(ContactListView.ID);
		IWorkbenchPage page = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
		// A second call for an open chat must activate its existing view, with the same GUI,
		// instead of opening another.
		a.windowManager.createChatWindow(ContactListTest.bare(b));
		assertTrue(waitFor(() -> page.getActivePart() instanceof ChatView && ((ChatView) page.getActivePart()).getChatGUI() == gui));
		page.hideView(page.findView(ContactListView.ID));
		// Ctrl+B on bold text takes the bold away and keeps the underline
		StyledText input = (StyledText) field(gui, "chatInput");
		input.setText("styled");
		input.setSelection(0, 6);
		// With all text selected, Ctrl+U underlines, Ctrl+B makes it bold and the second Ctrl+B
		// removes bold again, leaving underline only.
		for (char key : new char[] { 'u', 'b', 'b' }) {
			Event press = new Event();
			press.stateMask = SWT.CTRL;
			press.keyCode = key;
			input.notifyListeners(SWT.KeyDown, press);
		}
		StyleRange toggled = input.getStyleRangeAtOffset(0);
		assertTrue(toggled.underline && (toggled.fontStyle & SWT.BOLD) == 0);
		// In "bold under <x>", offsets 0 to 3 are bold and 5 to 9 (start 5, length 5) are
		// underlined; the dots in the patterns below accept either quote character.
		StyleRange bold = new StyleRange(0, 4, null, null, SWT.BOLD);
		StyleRange under = new StyleRange(5, 5, null, null);
		under.underline = true;
		send(gui, "bold under <x>", bold, under);
		Message m = receiveAtB("bold under <x>");
		Iterator<?> bodies = XHTMLManager.getBodies(m);
		String xhtml = (String) bodies.next();
		assertTrue(xhtml, xhtml.matches(".*<span style=.font-weight:bold;.>bold</span>.*"));
		// "<x>" went escaped (else b's stream would have broken); Smack hands the text back unescaped
		assertTrue(xhtml, xhtml.matches(".*<span style=.text-decoration:underline;.>under</span> (&lt;|<)x.*"));
		// The sent message must ask for both composing and displayed notices.
		MessageEvent request = (MessageEvent) m.getExtension("x", "jabber:x:event");
		assertTrue(request.isComposing() && request.isDisplayed());

		// b sends one notice of each kind, pointing at m's packet id; the label is cleared after
		// each so that statusLabel waits for the next text.
		for (String kind : new String[] { "composing", "displayed" }) {
			Message notice = new Message(a.jid + "/GOIM");
			MessageEvent event = new MessageEvent();
			event.setPacketID(m.getPacketID());
			event.setComposing(kind.equals("composing"));
			event.setDisplayed(kind.equals("displayed"));
			notice.addExtension(event);
			b.sendPacket(notice);
			assertEquals(kind.equals("composing") ? "User is composing a reply" : "Your Message was displayed.", statusLabel(gui));
			((Label) field(gui, "statusLabel")).setText("");
		}

		// b asks to learn when its message is displayed; /me shows as an action
		Message asking = message(a.jid + "/GOIM", "/me waves");
		// The third flag asks for a displayed notice only.
		org.jivesoftware.smackx.MessageEventManager.addNotificationsRequests(asking, false, false, true, false);
		b.sendPacket(asking);
		assertTrue(shows(gui, "* " + b.getUser() + " waves"));
		// Looks among b's messages for a bodyless event notice that refers to asking's packet id;
		// closeChats runs on that path before returning.
		for (Message n; (n = (Message) atB.nextResult(10000)) != null;) {
			MessageEvent event = (MessageEvent) n.getExtension("x", "jabber:x:event");
			if (n.getBody() == null && event != null && asking.getPacketID().equals(event.getPacketID())) {
				assertTrue(event.isDisplayed());
				closeChats();
				return;
			}
		}
		fail("no displayed notice");
	}

	@Test
	public void noticeWithoutBodyOpensNoChat() throws Exception {
		Message notice = new Message(a.jid + "/GOIM");
		MessageEvent event = new MessageEvent();
		event.setComposing(true);
		notice.addExtension(event);
		b.sendPacket(notice);
		// Gives the program one second to react; waitFor serves only as a pause here and its
		// result is ignored.
		long end = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > end);
		assertNull(a.windowManager.getChatWrapper(b.getUser()));
	}

	/**
	 * Joins room as nick through the account menu's "Join Group Chat...", answering its two
	 * dialogs; true if the room dialog refused a malformed JID.
	 */
	static boolean joinFromMenu(ContactListView view, String room, String nick) {
		// An array because the lambda cannot assign a local; it reports whether OK was disabled
		// for the malformed JID "no room".
		boolean[] refused = new boolean[1];
		when("Join Group Chat", s -> {
			Text jid = all(s, Text.class).get(0);
			jid.setText("no room");
			refused[0] = !button(s, "OK").isEnabled();
			jid.setText(room);
			click(button(s, "OK"));
			// The nickname dialog has the same title, so its handler is registered inside the
			// first one before that OK is clicked.
			when("Join Group Chat", n -> {
				all(n, Text.class).get(0).setText(nick);
				click(button(n, "OK"));
			});
		});
		ContactListTest.select(view.getActiveAccountContextMenu(a), "Join Group Chat...");
		return refused[0];
	}

	@Test
	public void roomJoinedFromTheAccountMenuShowsSendsAndLeaves() throws Exception {
		String room = ID + "@conference.localhost";
		GOIMPlugin.getDefault().openContactList(ContactListView.ID);
		ContactListView view = (ContactListView) PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage().findView(ContactListView.ID);
		view.initWithAccount(a);
		assertTrue(joinFromMenu(view, room, "nicka"));
		ChatBrowserGUI gui = gui(room);
		MultiUserChat atB = new MultiUserChat(b, room);
		atB.join("nickb");
		atB.sendMessage("hi room");
		assertTrue(shows(gui, "<nickb> hi room"));
		send(gui, "hello all");
		// Drains b's room messages, up to 10 s each, until a's line arrives; null means it never
		// came.
		Message m;
		while ((m = atB.nextMessage(10000)) != null && !"hello all".equals(m.getBody()));
		assertNotNull("b did not receive the room message", m);
		// Room messages come from the room jid plus the sender's nickname.
		assertEquals(room + "/nicka", m.getFrom());
		assertTrue(shows(gui, "<nicka> hello all"));
		assertNotNull(atB.getOccupantPresence(room + "/nicka"));
		closeChats();
		// Closing the chat must make a leave the room, which shows as b losing nicka's occupant
		// presence.
		assertTrue("b sees nicka leave", waitFor(() -> atB.getOccupantPresence(room + "/nicka") == null));
		// the room b keeps open exists now; joining it again opens it too
		joinFromMenu(view, room, "nicka");
		// The rejoin must open a chat for the room again, and b sees nicka return.
		gui(room);
		assertTrue(waitFor(() -> atB.getOccupantPresence(room + "/nicka") != null));
		closeChats();
		view.getSite().getPage().hideView(view);
	}

	@Test
	public void historyButtonListsTheExchangedMessagesFromTheStore() throws Exception {
		// The body carries a newline, a tab and a backslash so the stored history must keep them.
		b.sendPacket(message(a.jid + "/GOIM", "line one\n\tindented \\ back"));
		ChatBrowserGUI gui = gui(b.getUser());
		send(gui, "answer");
		receiveAtB("answer");
		closeChats();
		// a new chat, as after a restart; the history comes from the files
		a.windowManager.createChatWindow(ContactListTest.bare(b));
		gui = gui(ContactListTest.bare(b));
		((ToolItem) field(gui, "toolItemHistory")).notifyListeners(SWT.Selection, new Event());
		Shell shell = null;
		// The history shell is found by its title; the last match wins.
		for (Shell s : Display.getCurrent().getShells())
			if (s.getText().equals("Chat History with " + ContactListTest.bare(b)))
				shell = s;
		String text = all(shell, StyledText.class).get(0).getText();
		// (?s) lets .* span lines, and the four backslashes in the literal form a regex that
		// matches one backslash; b's line must come before a's answer.
		assertTrue(text, text.matches("(?s).*<" + b.getUser() + "> line one\n\tindented \\\\ back\n.*<" + a.jid + "> answer"));
		shell.close();
		closeChats();
	}

	@Test
	public void strangerAddedFromTheChatBecomesABareRosterItemWhosePresenceShows() throws Exception {
		// c is a third user who is not on a's roster.
		XMPPConnection c = ContactListTest.other(ID + "c");
		c.sendPacket(message(a.jid + "/GOIM", "hi from a stranger"));
		Composite participant = (Composite) field(gui(c.getUser()), "chatParticipantStatus");
		org.eclipse.ui.forms.widgets.Section section = all(participant, org.eclipse.ui.forms.widgets.Section.class).get(0);
		ContactListTest.select(ContactListTest.entryMenu(section), "Add User To Roster");
		// Waits until a's roster holds c's bare jid.
		assertTrue(waitFor(() -> a.xmpp.getRoster().getEntry(ContactListTest.bare(c)) != null));
		// c accepts the subscription, so its presence comes and the chat's entry shows it
		assertTrue(waitFor(() -> section.getDescription() != null && section.getDescription().startsWith(ContactListTest.bare(c) + ": ")));
		closeChats();
		c.close();
	}

	@Test
	public void ownVCardSavedInTheFormIsWhatOthersLoadAndWizardShowsTypedJid() throws Exception {
		vCardGUI own = new vCardGUI(a);
		Shell shell = (Shell) field(own, "vCShell");
		Label message = (Label) field(own, "messageField");
		// Waits until the initial load ends, in success or error, before the fields are typed.
		assertTrue(waitFor(() -> message.getText().startsWith("vCard Retrieved") || message.getText().startsWith("Error")));
		((Text) field(own, "textFirstName")).setText("Ann");
		((Text) field(own, "textLastName")).setText("Lee");
		((Text) field(own, "textNickname")).setText("annie");
		// the server fails to store it (its vCard file is a folder): the dialog says so
		File stored = new File(System.getenv().getOrDefault("PROSODY_BASE", "/tmp/goim-prosody"), "data/localhost/vcard/" + a.name + ".dat");
		// With a directory standing where the server keeps a's vCard file, the first save must
		// fail; once the empty directory is deleted, the second save must succeed.
		stored.delete();
		stored.mkdirs();
		click(button(shell, "Save"));
		assertTrue(waitFor(() -> message.getText().startsWith("Error Saving vCard")));
		stored.delete();
		click(button(shell, "Save"));
		assertTrue(waitFor(() -> message.getText().equals("Successfully saved vCard.")));
		shell.close();
		// a dialog closed before its vCard arrives is left alone by the load
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		StringBuilder failed = new StringBuilder();
		// Exceptions escaping any thread during the next second are collected instead of reported;
		// the previous handler comes back in finally.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> failed.append(e));
		try {
			((Shell) field(new vCardGUI(a), "vCShell")).close();
			long end = System.currentTimeMillis() + 1000;
			waitFor(() -> System.currentTimeMillis() > end);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		// Nothing may fail while the closed dialog's load finishes.
		assertEquals("", failed.toString());
		VCard card = new VCard();
		card.load(b, a.jid);
		assertEquals("Ann", card.getFirstName());
		assertEquals("annie", card.getNickName());
		// FN must read Ann Lee, built from the first and last names typed.
		assertEquals("Ann Lee", card.getField("FN"));

		VCard bCard = new VCard();
		bCard.setFirstName("Bob");
		// b stores its own vCard so the wizard's viewer has a first name to show.
		bCard.save(b);
		AddContactWizardDialog dialog = new AddContactWizardDialog(PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell(), a);
		dialog.setBlockOnOpen(false);
		dialog.open();
		all((Composite) dialog.getCurrentPage().getControl(), Text.class).get(0).setText(ContactListTest.bare(b));
		click(button(dialog.getShell(), "View VCard"));
		Shell view = null;
		// The viewer is a child shell of the wizard whose title is View followed by the typed jid.
		for (Shell s : dialog.getShell().getShells())
			if (s.getText().startsWith("View " + ContactListTest.bare(b)))
				view = s;
		// Text index 1 is taken as the first name, which fills in once the vCard arrives.
		Text first = all(view, Text.class).get(1);
		assertTrue(waitFor(() -> first.getText().equals("Bob")));
		dialog.close();
	}
}
