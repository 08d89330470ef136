package net.eltero.goim.rcp.xmpp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.eltero.goim.rcp.beans.GOIMAccount;
import net.eltero.goim.rcp.beans.GOIMRosterListener;
import net.eltero.goim.rcp.ui.wizard.authrequested.AuthRequestedWizardDialog;
import net.eltero.goim.rcp.xmpp.smackextensions.SearchIQProvider;
import net.eltero.libs.ElteroListenerList;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SSLXMPPConnection;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The Jabber connection of one account (Smack 2.2.1): connects with the account's settings, sends
 * the own presence, registers new users, hands incoming chat messages to the account's window
 * manager and subscription requests to the authorization wizard, and tells its listeners of status
 * and roster changes.
 */
public class XMPP {

	static {
		// Subscription requests are answered by the user through the authorization wizard.
		Roster.setDefaultSubscriptionMode(Roster.SUBSCRIPTION_MANUAL);
		// Replaces the provider smackx registers for this namespace, so results arrive as SearchIQ.
		ProviderManager.addIQProvider("query", "jabber:iq:search", new SearchIQProvider());
	}

	/**
	 * Told with a StatusChangedEvent whenever the own presence changes. Raw, because listeners of
	 * ElteroEvent and of StatusChangedEvent are both added.
	 */
	@SuppressWarnings("rawtypes")
	public ElteroListenerList ownPresenceChanged = new ElteroListenerList();

	/** Told of roster changes and of contacts' presence changes (on Smack's thread). */
	public RosterListenerList rosterListener = new RosterListenerList();

	private GOIMAccount account;
	/** the last connection; kept after it is closed, so listeners can still be removed from it */
	private XMPPConnection connection;
	/** null while offline */
	private Presence ownPresence;
	private List<PacketExtension> presenceExtensions = new ArrayList<PacketExtension>();

	public XMPP(GOIMAccount account) {
		this.account = account;
	}

	public XMPPConnection getConnection() {
		return connection;
	}

	/** null while not connected */
	public Roster getRoster() {
		return isConnected() ? connection.getRoster() : null;
	}

	/** null while offline */
	public Presence getOwnPresence() {
		return ownPresence;
	}

	public boolean isConnected() {
		return connection != null && connection.isConnected();
	}

	/**
	 * Opens a connection (not logged in) to the account's server: the custom host and port if a
	 * custom host is set, else the server of the JID on 5222, or 5223 with SSL.
	 */
	protected XMPPConnection openConnection() throws XMPPException {
		String server = StringUtils.parseServer(account.jid);
		String host = account.customHost == null ? server : account.customHost;
		int port = account.customHost == null ? (account.useSSL ? 5223 : 5222) : account.customPort;
		if (account.useSSL)
			return new SSLXMPPConnection(host, port, server);
		return new XMPPConnection(host, port, server);
	}

	/** Creates the account's user on its server by in-band registration. */
	public void tryRegister() throws XMPPException {
		XMPPConnection con = openConnection();
		try {
			new AccountManager(con).createAccount(StringUtils.parseName(account.jid), account.password);
		} finally {
			con.close();
		}
	}

	/**
	 * Connects, logs in and sends the given presence. A failure is shown in an error dialog and
	 * leaves the account offline.
	 */
	public void connect(Presence.Type type, Presence.Mode mode) {
		final XMPPConnection con;
		try {
			con = openConnection();
		} catch (XMPPException e) {
			showError("Could not connect to the server of " + account.jid, e);
			return;
		}
		con.addPacketListener(new PacketListener() {
			public void processPacket(Packet packet) {
				Message msg = (Message) packet;
				// Group chat messages belong to the room objects.
				if (msg.getType() == Message.Type.CHAT || msg.getType() == Message.Type.NORMAL)
					account.windowManager.createChatWindow(msg.getFrom(), msg);
			}
		}, new PacketTypeFilter(Message.class));
		con.addPacketListener(new PacketListener() {
			public void processPacket(Packet packet) {
				if (((Presence) packet).getType() == Presence.Type.SUBSCRIBE)
					openAuthRequestedWizard(StringUtils.parseBareAddress(packet.getFrom()));
			}
		}, new PacketTypeFilter(Presence.class));
		try {
			con.login(StringUtils.parseName(account.jid), account.password, account.resource, false);
		} catch (XMPPException e) {
			con.close();
			showError("Could not log in as " + account.jid, e);
			return;
		}
		con.addConnectionListener(new ConnectionListener() {
			public void connectionClosed() {
				// A closed older connection does not touch the current one.
				if (con == connection && ownPresence != null)
					setOwnPresence(null, true);
			}
			public void connectionClosedOnError(Exception e) {
				connectionClosed();
			}
		});
		connection = con;
		con.getRoster().addRosterListener(new RosterListener() {
			public void entriesAdded(java.util.Collection addresses) {
				rosterListener.fireRosterModified();
			}
			public void entriesUpdated(java.util.Collection addresses) {
				rosterListener.fireRosterModified();
			}
			public void entriesDeleted(java.util.Collection addresses) {
				rosterListener.fireRosterModified();
			}
			public void presenceChanged(String jid) {
				rosterListener.firePresenceChanged(jid);
			}
		});
		changeStatus(type, mode, true);
		// The roster may have been loaded before the listener was added.
		rosterListener.fireRosterModified();
	}

	/**
	 * Sends the own presence (with the added presence extensions); an unavailable presence also
	 * closes the connection. Invisible is sent as a plain unavailable presence, so contacts see the
	 * user offline, while the connection stays and the own presence is kept as Invisible.
	 * 
	 * @param fireEvent whether ownPresenceChanged is told
	 */
	public void changeStatus(Presence.Type type, Presence.Mode mode, boolean fireEvent) {
		if (!isConnected())
			return;
		Presence presence = new Presence(type, null, account.priority, mode);
		for (PacketExtension extension : presenceExtensions)
			presence.addExtension(extension);
		connection.sendPacket(mode == Presence.Mode.INVISIBLE ? new Presence(Presence.Type.UNAVAILABLE) : presence);
		if (type == Presence.Type.UNAVAILABLE) {
			setOwnPresence(null, fireEvent);
			connection.close();
		} else {
			setOwnPresence(presence, fireEvent);
		}
	}

	/** Adds an extension to the own presence and re-sends it while connected. */
	public void addPresenceExtension(PacketExtension extension) {
		presenceExtensions.add(extension);
		resendPresence();
	}

	public void removePresenceExtension(PacketExtension extension) {
		presenceExtensions.remove(extension);
		resendPresence();
	}

	private void resendPresence() {
		if (ownPresence != null)
			changeStatus(ownPresence.getType(), ownPresence.getMode(), false);
	}

	@SuppressWarnings("unchecked")
	private void setOwnPresence(Presence presence, boolean fireEvent) {
		Presence previous = ownPresence;
		ownPresence = presence;
		if (fireEvent)
			ownPresenceChanged.fireEvent(new StatusChangedEvent(account, previous));
	}

	/** Asks the user, on the UI thread, whether jid may see this account's presence. */
	protected void openAuthRequestedWizard(final String jid) {
		if (!PlatformUI.isWorkbenchRunning())
			return;
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			public void run() {
				IWorkbenchPage page = account.getDefaultWorkbenchPage();
				new AuthRequestedWizardDialog(page == null ? null : page.getWorkbenchWindow().getShell(), account, jid).open();
			}
		});
	}

	private void showError(final String message, final XMPPException e) {
		e.printStackTrace();
		if (!PlatformUI.isWorkbenchRunning())
			return;
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			public void run() {
				IWorkbenchPage page = account.getDefaultWorkbenchPage();
				ErrorDialog.openError(page == null ? null : page.getWorkbenchWindow().getShell(), "Connection Error", message,
						new Status(IStatus.ERROR, "net.eltero.goim.rcp", 0, e.toString(), e));
			}
		});
	}

	/**
	 * The roster listeners of an account; safe to change while it fires on Smack's thread.
	 */
	public static class RosterListenerList extends CopyOnWriteArrayList<GOIMRosterListener> {

		private static final long serialVersionUID = 1L;

		public void addListener(GOIMRosterListener listener) {
			add(listener);
		}

		public void removeListener(GOIMRosterListener listener) {
			remove(listener);
		}

		public void fireRosterModified() {
			for (GOIMRosterListener listener : this)
				listener.rosterModified();
		}

		public void firePresenceChanged(String jid) {
			for (GOIMRosterListener listener : this)
				listener.presenceChanged(jid);
		}
	}
}
