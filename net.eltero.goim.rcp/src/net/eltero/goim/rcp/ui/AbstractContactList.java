package net.eltero.goim.rcp.ui;

import net.eltero.goim.rcp.GOIMPlugin;
import net.eltero.goim.rcp.beans.GOIMAccount;
import net.eltero.goim.rcp.beans.GOIMGameList;
import net.eltero.goim.rcp.ui.actions.ChangeStatusContribution;
import net.eltero.goim.rcp.ui.actions.ExitAction;
import net.eltero.goim.rcp.ui.actions.LaunchGameContribution;
import net.eltero.goim.rcp.ui.actions.OpenPreferencesAction;
import net.eltero.goim.rcp.ui.actions.StartFirstStartWizard;
import net.eltero.goim.rcp.ui.wizard.addcontact.AddContactWizardDialog;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Base of the contact list controls: the account context menu (status, add contact, own vCard,
 * join group chat, launch game, preferences, welcome wizard, exit), which acts on activeAccount.
 */
public abstract class AbstractContactList extends Composite {

	/** the account the context menu acts on; set before the menu is shown */
	protected GOIMAccount activeAccount;
	protected Menu contextMenu;
	/** the items that need a connection */
	private MenuItem addContact, ownVCard, joinRoom;

	public AbstractContactList(Composite parent, int style) {
		super(parent, style);
	}

	/** the one shown account; null when all accounts are shown */
	public abstract GOIMAccount getAccount();

	/**
	 * The context menu acting on the given account (null: the shown account), e.g. for copying its
	 * items into the AccountAction pulldown.
	 */
	public Menu getActiveAccountContextMenu(GOIMAccount account) {
		activeAccount = account == null ? getAccount() : account;
		updateMenu();
		return contextMenu;
	}

	protected void updateMenu() {
		boolean connected = activeAccount != null && activeAccount.xmpp.isConnected();
		addContact.setEnabled(connected);
		ownVCard.setEnabled(connected);
		joinRoom.setEnabled(connected);
	}

	protected void createMenu(Shell shell) {
		if (contextMenu != null)
			contextMenu.dispose();
		contextMenu = new Menu(shell, SWT.POP_UP);
		contextMenu.addListener(SWT.Show, new Listener() {
			public void handleEvent(Event event) {
				updateMenu();
			}
		});

		MenuItem status = new MenuItem(contextMenu, SWT.CASCADE);
		status.setText("Status");
		Menu statusMenu = new Menu(status);
		status.setMenu(statusMenu);
		new ChangeStatusContribution() {
			public GOIMAccount getAccount() {
				return activeAccount;
			}
		}.fill(statusMenu, 0);

		new MenuItem(contextMenu, SWT.SEPARATOR);
		addContact = new MenuItem(contextMenu, SWT.PUSH);
		addContact.setText("Add Contact");
		addContact.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				new AddContactWizardDialog(getShell(), activeAccount).open();
			}
		});
		ownVCard = new MenuItem(contextMenu, SWT.PUSH);
		ownVCard.setText("Edit own vCard");
		ownVCard.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				new vCardGUI(activeAccount);
			}
		});
		joinRoom = new MenuItem(contextMenu, SWT.PUSH);
		joinRoom.setText("Join Group Chat...");
		joinRoom.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				InputDialog roomDialog = new InputDialog(getShell(), "Join Group Chat", "JID of the room, e.g. games@conference." + StringUtils.parseServer(activeAccount.jid), "", new IInputValidator() {
					public String isValid(String newText) {
						return newText.matches("[^@/\\s]+@[^@/\\s]+") ? null : "Enter a valid room JID.";
					}
				});
				if (roomDialog.open() != InputDialog.OK)
					return;
				String room = roomDialog.getValue();
				InputDialog nickDialog = new InputDialog(getShell(), "Join Group Chat", "Your nickname in " + room, StringUtils.parseName(activeAccount.jid), new IInputValidator() {
					public String isValid(String newText) {
						return newText.trim().equals("") ? "Enter a valid nickname." : null;
					}
				});
				if (nickDialog.open() != InputDialog.OK)
					return;
				XMPPConnection connection = activeAccount.xmpp.getConnection();
				MultiUserChat muc = new MultiUserChat(connection, room);
				try {
					// A room that does not exist yet (its info is not found) is made by joining it,
					// and stays locked until its owner accepts the default configuration. (Smack's
					// getRoomInfo fails on the info of prosody's rooms, hence discoverInfo.)
					boolean isNew = false;
					try {
						ServiceDiscoveryManager.getInstanceFor(connection).discoverInfo(room);
					} catch (XMPPException e) {
						isNew = true;
					}
					muc.join(nickDialog.getValue());
					if (isNew)
						muc.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
					activeAccount.windowManager.createMUCWindow(room, muc);
				} catch (XMPPException e) {
					ErrorDialog.openError(getShell(), "Error while joining Group Chat", "Could not join " + room + ": " + e.toString(), new Status(IStatus.ERROR, "net.eltero.goim.rcp", 0, "Error while joining Group Chat", e));
				}
			}
		});

		MenuItem launch = new MenuItem(contextMenu, SWT.CASCADE);
		launch.setText("Launch Game");
		final Menu launchMenu = new Menu(launch);
		launch.setMenu(launchMenu);
		final LaunchGameContribution launchGames = new LaunchGameContribution(GOIMPlugin.getPreferenceObject(GOIMGameList.class));
		// The games are read anew on each opening, so edits of the games list show.
		launchMenu.addListener(SWT.Show, new Listener() {
			public void handleEvent(Event event) {
				for (MenuItem item : launchMenu.getItems())
					item.dispose();
				launchGames.fill(launchMenu, 0);
			}
		});

		new MenuItem(contextMenu, SWT.SEPARATOR);
		new ActionContributionItem(new OpenPreferencesAction()).fill(contextMenu, -1);
		new ActionContributionItem(new StartFirstStartWizard()).fill(contextMenu, -1);
		new MenuItem(contextMenu, SWT.SEPARATOR);
		new ActionContributionItem(new ExitAction()).fill(contextMenu, -1);
	}
}
