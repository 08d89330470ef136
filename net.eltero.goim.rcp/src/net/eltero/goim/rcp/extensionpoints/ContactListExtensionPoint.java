package net.eltero.goim.rcp.extensionpoints;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * Reads the contact lists contributed to the extension point net.eltero.goim.rcp.contactlists:
 * contactlist elements with a name (the Tools > Open ContactList entry) and the viewid of a view
 * that implements IContactListView.
 */
public class ContactListExtensionPoint {
	private static final String EXTENSION_POINT = "net.eltero.goim.rcp.contactlists";

	private static List<ContactListExtension> contactListExtensions;

	/**
	 * All contributed contact lists; read once.
	 */
	public static synchronized List<ContactListExtension> getContactListExtensions() {
		if (contactListExtensions != null)
			return contactListExtensions;
		contactListExtensions = new ArrayList<ContactListExtension>();
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT))
			contactListExtensions.add(new ContactListExtension(element));
		return contactListExtensions;
	}

	/**
	 * One contributed contact list.
	 */
	public static class ContactListExtension {
		public final String name;
		public final String viewid;

		public ContactListExtension(IConfigurationElement element) {
			name = element.getAttribute("name");
			viewid = element.getAttribute("viewid");
		}
	}
}
