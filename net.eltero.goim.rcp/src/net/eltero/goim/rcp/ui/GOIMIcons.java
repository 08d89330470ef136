package net.eltero.goim.rcp.ui;

import net.eltero.goim.rcp.GOIMPlugin;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;

/**
 * The images of the messenger (from the rcp bundle's icons/ folder, kept in the plugin's image
 * registry): one per online status, the presence images of contacts and the named tool icons.
 */
public class GOIMIcons {

	public static final String CONTACT_HISTORY = "icons/contact_history.png";
	public static final String CONTACT_VCARD = "icons/contact_vcard.png";
	public static final String CHATWINDOW_BOLD = "icons/chatwindow_bold.png";
	public static final String CHATWINDOW_UNDERLINE = "icons/chatwindow_underline.png";
	public static final String GOIM = "icons/goim.png";
	/** a contact whose presence we are not allowed to see */
	public static final String STATUS_UNKNOWN = "icons/status/unknown.png";

	/**
	 * @param path a path inside the bundle's icons/ folder, or a key constant of this class
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return GOIMPlugin.getImageDescriptor(path.startsWith("icons/") ? path : "icons/" + path);
	}

	public static ImageDescriptor getImageDescriptor(GOIMOnlineStatus status) {
		return getImageDescriptor(getKey(status));
	}

	/** The shared image of the key; it must not be disposed. */
	public static Image getImage(String key) {
		ImageRegistry registry = GOIMPlugin.getDefault().getImageRegistry();
		Image image = registry.get(key);
		if (image == null) {
			registry.put(key, getImageDescriptor(key));
			image = registry.get(key);
		}
		return image;
	}

	public static Image getImage(GOIMOnlineStatus status) {
		return getImage(getKey(status));
	}

	private static String getKey(GOIMOnlineStatus status) {
		return "icons/status/" + status.name().toLowerCase() + ".png";
	}

	/** The status a presence shows; null or unavailable is OFFLINE. */
	public static GOIMOnlineStatus getStatus(Presence presence) {
		if (presence == null || presence.getType() != Presence.Type.AVAILABLE)
			return GOIMOnlineStatus.OFFLINE;
		Presence.Mode mode = presence.getMode();
		if (mode == Presence.Mode.AWAY)
			return GOIMOnlineStatus.AWAY;
		if (mode == Presence.Mode.CHAT)
			return GOIMOnlineStatus.CHAT;
		if (mode == Presence.Mode.EXTENDED_AWAY)
			return GOIMOnlineStatus.XA;
		if (mode == Presence.Mode.DO_NOT_DISTURB)
			return GOIMOnlineStatus.DND;
		if (mode == Presence.Mode.INVISIBLE)
			return GOIMOnlineStatus.INVISIBLE;
		return GOIMOnlineStatus.AVAILABLE;
	}

	/**
	 * The image of a contact's (or, with a null entry, the own) presence. An offline entry whose
	 * presence we are not subscribed to gets the unknown image.
	 */
	public static Image getImageForPresence(RosterEntry entry, Presence presence) {
		GOIMOnlineStatus status = getStatus(presence);
		if (status == GOIMOnlineStatus.OFFLINE && entry != null
				&& (entry.getType() == RosterPacket.ItemType.NONE || entry.getType() == RosterPacket.ItemType.FROM))
			return getImage(STATUS_UNKNOWN);
		return getImage(status);
	}

	/** e.g. "Away" or "Away (at lunch)" with the presence's status text */
	public static String getShowTextForPresence(Presence presence) {
		String text = getStatus(presence).readableName();
		if (presence != null && presence.getStatus() != null && presence.getStatus().length() > 0)
			text += " (" + presence.getStatus() + ")";
		return text;
	}
}
