package net.eltero.goim.rcp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.eltero.goim.rcp.beans.GOIMAccount;
import net.eltero.goim.rcp.beans.GOIMAccountList;
import net.eltero.goim.rcp.beans.IGOIMPreferenceObject;
import net.eltero.goim.rcp.extensionpoints.IContactListView;
import net.eltero.goim.rcp.game.GamePresence;
import net.eltero.goim.rcp.ui.GOIMIcons;
import net.eltero.libs.ElteroEvent;
import net.eltero.libs.ElteroListener;
import net.eltero.libs.swt.ElteroFormToolkit;

import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the messenger: its preferences and preference objects (accounts, games), the
 * open contact lists and the tray item.
 */
public class GOIMPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "net.eltero.goim.rcp";

	public static final String LINESEPARATOR = System.getProperty("line.separator");

	private static GOIMPlugin plugin;

	private static FormToolkit formToolkit;

	private TrayItem trayItem;

	private GamePresence gamePresence;

	public GOIMPlugin() {
		plugin = this;
	}

	public void start(BundleContext context) throws Exception {
		super.start(context);
		IPreferenceStore store = getPreferenceStore();
		store.setDefault("main_window_style", "osdefault");
		store.setDefault("main_window_display_menubar", true);
		store.setDefault("chat_open_type", "samewindow");
		store.setDefault("chat_activate_chat_window", true);
		store.setDefault("chat_use_browser_widget", false);
		store.setDefault("emoticonset", "emoticons");
		store.setDefault("contactlist_confirm_remove_entry_toggle", MessageDialogWithToggle.PROMPT);
		gamePresence = new GamePresence();
		gamePresence.start();
	}

	/**
	 * The sniffer and netstat refresh that put the game the user plays into the presence.
	 */
	public GamePresence getGamePresence() {
		return gamePresence;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static GOIMPlugin getDefault() {
		return plugin;
	}

	public IPreferenceStore getMyPreferenceStore() {
		return getPreferenceStore();
	}

	public static ImageDescriptor getImageDescriptor(String path) {
		return AbstractUIPlugin.imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	public static GOIMAccountList getAccountList() {
		return getPreferenceObject(GOIMAccountList.class);
	}

	/**
	 * One toolkit for all forms of the application.
	 */
	public static FormToolkit getFormToolkit(Display display) {
		if (formToolkit == null)
			formToolkit = new ElteroFormToolkit(display);
		return formToolkit;
	}

	/**
	 * null while no contact list is open, so that closing the main window ends the program.
	 */
	public TrayItem getTrayItem() {
		return trayItem;
	}

	/**
	 * The open contact lists: those of one account, and those of all accounts under the key null.
	 */
	private Map<GOIMAccount, List<IContactListView>> contactLists = new HashMap<GOIMAccount, List<IContactListView>>();

	/**
	 * Opens (or activates) the contact list view with the given id in the active window.
	 */
	public void openContactList(String viewid) {
		try {
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(viewid);
		} catch (PartInitException e) {
			e.printStackTrace();
		}
	}

	public void registerContactList(GOIMAccount account, IContactListView view) {
		List<IContactListView> views = contactLists.get(account);
		if (views == null)
			contactLists.put(account, views = new ArrayList<IContactListView>());
		views.add(view);
		updateTrayItem();
	}

	public void unregisterContactList(GOIMAccount account, IContactListView view) {
		List<IContactListView> views = contactLists.get(account);
		if (views != null && views.remove(view) && views.isEmpty())
			contactLists.remove(account);
		updateTrayItem();
	}

	public void registerContactListOfAllAccounts(IContactListView view) {
		registerContactList(null, view);
	}

	public void unregisterContactListOfAllAccounts(IContactListView view) {
		unregisterContactList(null, view);
	}

	/**
	 * The tray item lives while a contact list is open; selecting it restores the main window.
	 */
	private void updateTrayItem() {
		if (contactLists.isEmpty() && trayItem != null) {
			trayItem.dispose();
			trayItem = null;
		}
		Tray tray = PlatformUI.getWorkbench().getDisplay().getSystemTray();
		if (contactLists.isEmpty() || trayItem != null || tray == null)
			return;
		trayItem = new TrayItem(tray, SWT.NONE);
		trayItem.setToolTipText("Gamers Own Instant Messenger");
		trayItem.setImage(GOIMIcons.getImage(GOIMIcons.GOIM));
		trayItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				Shell shell = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
				shell.setVisible(true);
				shell.setMinimized(false);
				shell.forceActive();
			}
		});
	}

	/**
	 * Connects (available) every account marked autoconnect that is not connected.
	 */
	public void connectAutoconnectAccounts() {
		for (GOIMAccount account : getAccountList().toArray(new GOIMAccount[0])) {
			if (account.autoconnect && !account.xmpp.isConnected())
				account.xmpp.connect(org.jivesoftware.smack.packet.Presence.Type.AVAILABLE,
						org.jivesoftware.smack.packet.Presence.Mode.AVAILABLE);
		}
	}

	/**
	 * Contributed to org.eclipse.ui.startup: the autoconnect at start, off the UI thread once the
	 * workbench runs.
	 */
	public static class AutoConnect implements IStartup {
		public void earlyStartup() {
			getDefault().connectAutoconnectAccounts();
		}
	}

	/**
	 * Returns a preference object of this plugin, or creates a new instance if none is stored.
	 */
	public static <T extends IGOIMPreferenceObject> T getPreferenceObject(Class<T> cls) {
		return getPreferenceObject(getDefault().getPreferenceStore(), cls);
	}

	/**
	 * Cache keyed by class name. Every caller gets the same instance, and that instance is the one
	 * written back on save.
	 */
	static private Map<String,IGOIMPreferenceObject> parsedPreferenceObjects =
			new HashMap<String, IGOIMPreferenceObject>();
	
	/**
	 * Returns the preference object of the given class kept in the given store, or creates a new
	 * instance if none is stored.
	 */
	synchronized public static <T extends IGOIMPreferenceObject> T getPreferenceObject(final IPreferenceStore preferenceStore, final Class<T> cls) {
		String key = cls.getName();
		IGOIMPreferenceObject obj = parsedPreferenceObjects.get(key);
		// A cached object already has its save listener, so returning here keeps it at one
		// listener per class.
		if (obj != null) return (T)obj;
		
		String str = preferenceStore.getString(key);

		// The preference store returns an empty string for a key that has never been set, so
		// nothing stored means nothing to decode.
		if (!str.equals("")) {
			byte[] bytes = org.jivesoftware.smack.util.StringUtils.decodeBase64(str);

			ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
			try {
				// The classes are those of the bundle that owns cls.
				ObjectInputStream in = new ObjectInputStream(inputStream) {
					protected Class<?> resolveClass(ObjectStreamClass desc) throws ClassNotFoundException {
						return Class.forName(desc.getName(), false, cls.getClassLoader());
					}
				};
				Object stored = in.readObject();
				in.close();
				// A stored object of another type is ignored and replaced by a fresh instance
				// below.
				if (stored instanceof IGOIMPreferenceObject) {
					obj = (IGOIMPreferenceObject)stored;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}

		// Also reached when decoding or deserializing failed. This needs a public no-argument
		// constructor.
		if (obj == null) {
			try {
				obj = cls.newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		
		parsedPreferenceObjects.put(key, obj);
		
		// Any change to the object rewrites its whole serialized form to the store.
		obj.addChangeListener(new ElteroListener<ElteroEvent>() {
			@Override
			public void handleEvent(ElteroEvent event) {
				savePreferenceObject(preferenceStore, cls);
			}
		});
		return (T)obj;
	}

	/**
	 * Only objects loaded through getPreferenceObject are cached, so any other class returns here
	 * without writing.
	 */
	synchronized public static void savePreferenceObject(IPreferenceStore preferenceStore, Class<? extends IGOIMPreferenceObject> cls) {
		String key = cls.getName();

		IGOIMPreferenceObject obj = parsedPreferenceObjects.get(key);
		if (obj == null) return;
		
		// Serialize list and write to preferences
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			ObjectOutputStream out = new ObjectOutputStream(outputStream);
			out.writeObject(obj);
			out.flush();
			out.close();
			outputStream.close();
			// The serialized bytes are Base64-encoded to fit in a string preference.
			// getPreferenceObject decodes them the same way.
			String str = org.jivesoftware.smack.util.StringUtils.encodeBase64(outputStream.toByteArray());
			
			preferenceStore.setValue(key, str);
			// Written at once, so the object survives a program that does not end normally.
			((IPersistentPreferenceStore)preferenceStore).save();
			System.out.println("Saved key: " + key);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
