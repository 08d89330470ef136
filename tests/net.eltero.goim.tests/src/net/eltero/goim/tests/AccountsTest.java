package net.eltero.goim.tests;

import static net.eltero.goim.tests.DialogSteps.all;
import static net.eltero.goim.tests.DialogSteps.button;
import static net.eltero.goim.tests.DialogSteps.click;
import static net.eltero.goim.tests.DialogSteps.record;
import static net.eltero.goim.tests.DialogSteps.shell;
import static net.eltero.goim.tests.DialogSteps.waitFor;
import static net.eltero.goim.tests.DialogSteps.when;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.eltero.goim.rcp.GOIMPlugin;
import net.eltero.goim.rcp.beans.GOIMAccount;
import net.eltero.goim.rcp.beans.GOIMAccountList;
import net.eltero.goim.rcp.ui.preferences.GOIMPreferencePageCreateUser;

import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.junit.Test;

/**
 * Jobs 2 and 3 against the prosody on 127.0.0.1:5222: the first-start wizard and the accounts
 * preference page.
 */
public class AccountsTest {

	/**
	 * Last eight digits of the clock, e.g. 123456789012 ms gives 56789012, so each run registers
	 * fresh user names such as acct56789012.
	 */
	static final String RUN = Long.toString(System.currentTimeMillis() % 100000000);

	/**
	 * The plugin's account list, in which the tests look up the accounts the dialogs create.
	 */
	final GOIMAccountList accounts = GOIMPlugin.getAccountList();

	/**
	 * Control of the wizard's current page; text indexes count within that page, so the same index
	 * means another field after Next.
	 */
	static Composite page(WizardDialog dialog) {
		return (Composite) dialog.getCurrentPage().getControl();
	}

	static Text text(WizardDialog dialog, int index) {
		return all(page(dialog), Text.class).get(index);
	}

	/** Fills the Jabber account page with a user on the test server. */
	static void fillJabberAccount(WizardDialog dialog, String user) {
		text(dialog, 0).setText(user + "@localhost");
		text(dialog, 1).setText("secret");
		text(dialog, 2).setText("secret");
		// The custom host is switched on before the host and port fields at indexes 3 and 4 are
		// filled.
		click(button(page(dialog), "Use Custom Host"));
		text(dialog, 3).setText("127.0.0.1");
		text(dialog, 4).setText("5222");
	}

	/** Fills the create-user form with a user on the test server. */
	static void fillCreateUser(Composite form, String user) {
		// The fields are listed once, before the custom host click, and index 2 is left as it is.
		List<Text> texts = all(form, Text.class);
		texts.get(0).setText(user + "@localhost");
		click(button(form, "Connect To Custom Host"));
		texts.get(1).setText("127.0.0.1");
		texts.get(3).setText("secret");
		texts.get(4).setText("secret");
	}

	/** Job 2: a start without account shows the wizard; Finish registers, adds, stores and connects. */
	@Test
	public void firstStartWizardRegistersAndConnectsTheAccount() throws Exception {
		assertTrue("no welcome wizard", waitFor(() -> shell("GOIM Welcome Wizard") != null));
		WizardDialog dialog = (WizardDialog) shell("GOIM Welcome Wizard").getData();
		click(button(dialog.getShell(), "Next"));
		String name = "acct" + RUN;
		text(dialog, 0).setText(name);
		click(button(dialog.getShell(), "Next"));
		fillJabberAccount(dialog, name);
		// A differing confirmation must show the mismatch message and keep Finish disabled until
		// the matching value is put back.
		text(dialog, 2).setText("other");
		assertEquals("Passwords don't match.", ((DialogPage) dialog.getCurrentPage()).getMessage());
		assertFalse(button(dialog.getShell(), "Finish").isEnabled());
		text(dialog, 2).setText("secret");
		click(button(dialog.getShell(), "Finish"));

		GOIMAccount account = accounts.getByName(name);
		assertEquals(name + "@localhost 127.0.0.1:5222 5 true", account.jid + " " + account.customHost + ":"
				+ account.customPort + " " + account.priority + " " + account.autoconnect);
		assertTrue(account.xmpp.isConnected());
		String stored = GOIMPlugin.getDefault().getPreferenceStore().getString(GOIMAccountList.class.getName());
		// The stored list is Base64 under the list's class name; decoded as Latin-1 it must
		// contain the new jid.
		assertTrue(new String(StringUtils.decodeBase64(stored), "ISO-8859-1").contains(account.jid));
	}

	/** Job 3: the create-user form registers a user; the page adds, edits and removes an account. */
	@Test
	public void preferencePageAddsEditsRemovesAndRegisters() throws Exception {
		PreferenceDialog prefs = PreferencesUtil.createPreferenceDialogOn(PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell(),
				"net.eltero.goim.rcp.preferences.GOIMAccountPreferences", null, null);
		prefs.setBlockOnOpen(false);
		prefs.open();
		Composite page = (Composite) ((PreferencePage) prefs.getSelectedPage()).getControl();
		Table table = all(page, Table.class).get(0);
		final List<String> seen = new ArrayList<String>();
		final String user = "acct" + RUN + "c";
		// The handler is set up before the click, so it can answer the name prompt that Create New
		// User opens.
		when("Create New User", s -> {
			all(s, Text.class).get(0).setText(user);
			click(button(s, "OK"));
		});
		click(button(page, "Create New User"));
		Shell form = shell("GOIM - Create New User");
		fillCreateUser(form, user);
		when("Successfully registered", record(seen));
		click(button(form, "Register"));
		assertTrue(form.isDisposed());
		assertEquals(user + "@localhost", accounts.getByName(user).jid);

		final String name = "acctB" + RUN;
		when("GOIM Account", s -> {
			WizardDialog d = (WizardDialog) s.getData();
			text(d, 0).setText(user);
			// Typing the name already taken must show the duplicate message with Next disabled,
			// recorded as one string.
			seen.add(((DialogPage) d.getCurrentPage()).getMessage() + button(s, "Next").isEnabled());
			text(d, 0).setText(name);
			click(button(page(d), "Create New Jabber User Account"));
			click(button(s, "Next"));
			fillJabberAccount(d, name);
			click(button(page(d), "AutoConnect"));
			click(button(s, "Finish"));
		});
		click(button(page, "Add Account"));
		// Index 1, because the record step for the registration message put the first entry into
		// seen.
		assertEquals("Accountname already exists.false", seen.get(1));
		GOIMAccount added = accounts.getByName(name);
		assertFalse(added.autoconnect || added.xmpp.isConnected());
		assertEquals(name, table.getItem(table.getItemCount() - 1).getText(0));

		table.setSelection(table.getItemCount() - 1);
		when("GOIM Account", s -> {
			WizardDialog d = (WizardDialog) s.getData();
			text(d, 0).setText(name + "e");
			click(button(s, "Next"));
			text(d, 5).setText("Home");
			click(button(s, "Finish"));
		});
		click(button(page, "Edit Account"));
		// Editing renames the same account object rather than replacing it.
		assertSame(added, accounts.getByName(name + "e"));
		assertEquals("Home", added.resource);
		assertEquals(name + "e", table.getItem(table.getItemCount() - 1).getText(0));

		table.setSelection(table.getItemCount() - 1);
		click(button(page, "Remove Account"));
		assertFalse(accounts.contains(added));
		prefs.close();

		// A separate plain connection proves the server holds the registered user with password
		// secret.
		XMPPConnection connection = new XMPPConnection("127.0.0.1", 5222, "localhost");
		connection.login(user, "secret");
		assertTrue(connection.isAuthenticated());
		connection.close();

		// the same form inside a given composite
		Shell host = new Shell(PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell());
		Composite inside = new Composite(host, SWT.NONE);
		GOIMAccount made = new GOIMAccount();
		made.name = user + "d";
		// The create-user form built into a given composite must, on Register, add the very
		// account object it was given; the object is removed again afterwards.
		new GOIMPreferencePageCreateUser(inside, made);
		fillCreateUser(inside, made.name);
		when("Successfully registered", record(seen));
		click(button(inside, "Register"));
		assertSame(made, accounts.getByName(made.name));
		accounts.remove(made);
		host.dispose();
	}
}
