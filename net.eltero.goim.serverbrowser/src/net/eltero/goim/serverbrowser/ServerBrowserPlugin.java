package net.eltero.goim.serverbrowser;

import net.eltero.goim.rcp.GOIMPlugin;
import net.eltero.goim.rcp.beans.IGOIMPreferenceObject;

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
	 * Returns a preference object for this plugin, or creates a new instance if
	 * none is stored.
	 */
	public static <T extends IGOIMPreferenceObject> T getPreferenceObject(Class<T> cls) {
		return GOIMPlugin.getPreferenceObject(getDefault().getPreferenceStore(), cls);
	}

	public static void savePreferenceObject(Class<? extends IGOIMPreferenceObject> cls) {
		GOIMPlugin.savePreferenceObject(getDefault().getPreferenceStore(), cls);
	}
}
