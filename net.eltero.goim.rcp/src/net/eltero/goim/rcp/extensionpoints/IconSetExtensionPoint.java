package net.eltero.goim.rcp.extensionpoints;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.eltero.goim.rcp.GOIMPlugin;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;

/**
 * Reads the icon sets contributed to the extension point net.eltero.goim.rcp.iconsets: each
 * iconset element (id, type, name, path: a folder of the contributing bundle) holds icon elements
 * (image: a file in that folder) with the text elements (value) the icon stands for.
 */
public class IconSetExtensionPoint {
	private static final String EXTENSION_POINT = "net.eltero.goim.rcp.iconsets";

	private static List<IconSetExtension> iconSets;

	/**
	 * The icon set of the given type that the user chose: its id is the value of the preference
	 * named after the type in the singular plus "set" (type "emoticons": "emoticonset"). Falls
	 * back to the first set of that type; null when there is none.
	 */
	public static IconSetExtension getActiveIconSet(String type) {
		String id = GOIMPlugin.getDefault().getMyPreferenceStore().getString(type.replaceFirst("s$", "") + "set");
		IconSetExtension first = null;
		for (IconSetExtension set : getIconSets()) {
			if (!set.type.equals(type))
				continue;
			if (set.id.equals(id))
				return set;
			if (first == null)
				first = set;
		}
		return first;
	}

	/**
	 * All contributed icon sets; read once.
	 */
	public static synchronized List<IconSetExtension> getIconSets() {
		if (iconSets != null)
			return iconSets;
		iconSets = new ArrayList<IconSetExtension>();
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT))
			iconSets.add(new IconSetExtension(element));
		return iconSets;
	}

	/**
	 * One contributed icon set.
	 */
	public static class IconSetExtension {
		public String id;
		public String type;
		public String name;
		/** URL of the set's folder (a file: URL), without a trailing slash */
		public String rootpath;
		private List<IconDef> icons = new ArrayList<IconDef>();

		public IconSetExtension(IConfigurationElement element) {
			id = element.getAttribute("id");
			type = element.getAttribute("type");
			name = element.getAttribute("name");
			Bundle bundle = Platform.getBundle(element.getContributor().getName());
			URL root = FileLocator.find(bundle, new Path(element.getAttribute("path")), null);
			try {
				rootpath = FileLocator.toFileURL(root).toString().replaceFirst("/$", "");
			} catch (IOException e) {
				e.printStackTrace();
				rootpath = root.toString().replaceFirst("/$", "");
			}
			for (IConfigurationElement icon : element.getChildren("icon")) {
				IconDef def = new IconDef(icon.getAttribute("image"));
				for (IConfigurationElement text : icon.getChildren("text"))
					def.text.add(text.getAttribute("value"));
				icons.add(def);
			}
		}

		public List<IconDef> getIcons() {
			return icons;
		}

		/**
		 * One icon: its image file (relative to the set's folder) and the texts it replaces.
		 */
		public class IconDef {
			public String image;
			public List<String> text = new ArrayList<String>();
			private Image loaded;

			public IconDef(String image) {
				this.image = image;
			}

			/** The icon's image, loaded once and kept for the life of the program. */
			public Image getImage() {
				if (loaded == null) {
					try {
						loaded = ImageDescriptor.createFromURL(new URL(rootpath + "/" + image)).createImage();
					} catch (IOException e) {
						e.printStackTrace();
						loaded = ImageDescriptor.getMissingImageDescriptor().createImage();
					}
				}
				return loaded;
			}
		}
	}
}
