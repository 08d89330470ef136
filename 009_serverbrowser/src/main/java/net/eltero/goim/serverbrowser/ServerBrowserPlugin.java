package net.eltero.goim.serverbrowser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import net.eltero.goim.rcp.beans.IGOIMPreferenceObject;
import net.eltero.libs.ElteroEvent;
import net.eltero.libs.ElteroListener;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class ServerBrowserPlugin extends AbstractUIPlugin {

	// The shared instance
	private static ServerBrowserPlugin plugin;
	
	/**
	 * The constructor
	 */
	public ServerBrowserPlugin() {
		plugin = this;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
		plugin = null;
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static ServerBrowserPlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return AbstractUIPlugin.imageDescriptorFromPlugin("net.eltero.goim.serverbrowser", path);
	}

	/**
	 * Cache keyed by class name. Every caller gets the same instance, and that instance is the one
	 * written back on save.
	 */
	static private Map<String,IGOIMPreferenceObject> parsedPreferenceObjects =
			new HashMap<String, IGOIMPreferenceObject>();
	
	/**
	 * Returns a preference object for this plugin, or creates a new instance if
	 * none is stored.
	 */
	synchronized public static <T extends IGOIMPreferenceObject> T getPreferenceObject(Class<T> cls) {
		String key = cls.getName();
		IGOIMPreferenceObject obj = parsedPreferenceObjects.get(key);
		// A cached object already has its save listener, so returning here keeps it at one
		// listener per class.
		if (obj != null) return (T)obj;
		
		IPreferenceStore preferenceStore = getDefault().getPreferenceStore();
		String str = preferenceStore.getString(key);

		// The preference store returns an empty string for a key that has never been set, so
		// nothing stored means nothing to decode.
		if (!str.equals("")) {
			byte[] bytes = org.jivesoftware.smack.util.StringUtils.decodeBase64(str);

			ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
			try {
				ObjectInputStream in = new ObjectInputStream(inputStream);
				Object bobj = in.readObject();
				in.close();
				// A stored object of another type is ignored and replaced by a fresh instance
				// below.
				if (bobj instanceof IGOIMPreferenceObject) {
					obj = (IGOIMPreferenceObject)bobj;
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
		
		final Class<T> saveCls = cls;
		// Any change to the object rewrites its whole serialized form to the store.
		obj.addChangeListener(new ElteroListener<ElteroEvent>() {
			@Override
			public void handleEvent(ElteroEvent event) {
				savePreferenceObject(saveCls);
			}
		});
		return (T)obj;
	}

	/**
	 * Only objects loaded through getPreferenceObject are cached, so any other class returns here
	 * without writing.
	 */
	synchronized public static void savePreferenceObject(Class<? extends IGOIMPreferenceObject> cls) {
		String key = cls.getName();

		IGOIMPreferenceObject obj = parsedPreferenceObjects.get(key);
		if (obj == null) return;
		
		IPreferenceStore preferenceStore = getDefault().getPreferenceStore();
		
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
			System.out.println("Saved key: " + key +"  value: " + str);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
