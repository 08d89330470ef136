/*
 * Finds the master server protocols contributed to the masterserverprotocol extension point and
 * wraps each one in a proxy holding its id, its name and an instance of its provider. The list is
 * read from the Eclipse extension registry on the first request and kept in a static field, so
 * later calls return that same list. Looking up a protocol by id scans this list in order.
 */
package net.eltero.goim.serverbrowser.extensionpoints;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.wizard.IWizardNode;

public class MasterServerExtensionPoint {
	private static final String EXTENSION_POINT = "net.eltero.goim.serverbrowser.masterserverprotocol";
	
	public static final String ID_ATTRIBUTE = "id";
	public static final String NAME_ATTRIBUTE = "name";
	public static final String CLASS_ATTRIBUTE = "class";

	
	private static List<MasterServerExtensionProxy> masterServerExtensions;
	
	/**
	 * Returns the first proxy whose id equals protocolId, or null when none matches; the registry
	 * is scanned first if that has not happened yet.
	 */
	public static MasterServerExtensionProxy getMasterServerExtensionById(String protocolId) {
		List<MasterServerExtensionProxy> extensionList = getMasterServerExtensions();
		for (MasterServerExtensionProxy p : extensionList) {
			if (p.id.equals(protocolId)) {
				return p;
			}
		}
		return null;
	}

	/**
	 * Returns a list of all master server extension proxy objects.
	 */
	public static List<MasterServerExtensionProxy> getMasterServerExtensions() {
		// Once the list is built it is returned as it stands, and the registry is not read again.
		if (masterServerExtensions != null) {
			return masterServerExtensions;
		}
		
		masterServerExtensions = new ArrayList<MasterServerExtensionProxy>();
		
        IExtensionRegistry reg = Platform.getExtensionRegistry();
        IExtensionPoint ep = reg.getExtensionPoint(EXTENSION_POINT);

        IConfigurationElement[] elements = ep.getConfigurationElements();
        
        for (IConfigurationElement element: elements) {
        	masterServerExtensions.add(new MasterServerExtensionProxy(element));
        }
		
		return masterServerExtensions;
	}

	/**
	 * One contributed master server protocol: its id, name and the provider made from its class.
	 */
	public static class MasterServerExtensionProxy {
		public String id;
		public String name;
		public IMasterServerProvider provider;

		public MasterServerExtensionProxy(IConfigurationElement element) {
			id = element.getAttribute(ID_ATTRIBUTE);
			name = element.getAttribute(NAME_ATTRIBUTE);
			try {
				// Creates an instance of the class named by the class attribute; if that fails,
				// the error is printed and provider is left null, which
				// getAddMasterServerWizardNode then calls through.
				provider = (IMasterServerProvider) element.createExecutableExtension(CLASS_ATTRIBUTE);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}

		public IWizardNode getAddMasterServerWizardNode() {
			return provider.getAddMasterServerWizardNode();
		}
	}
}
