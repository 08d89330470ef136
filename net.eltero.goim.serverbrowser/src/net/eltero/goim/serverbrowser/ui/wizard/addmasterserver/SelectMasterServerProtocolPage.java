/*
 * Wizard page where the user picks a master server protocol from those listed by
 * MasterServerExtensionPoint. Each protocol name goes into a read-only combo, and choosing one
 * looks up the proxy at the same index and hands its wizard node to WizardSelectionPage, which
 * supplies the following pages from that node. Until the user chooses, this code sets no node.
 */
package net.eltero.goim.serverbrowser.ui.wizard.addmasterserver;

import java.util.List;

import net.eltero.goim.serverbrowser.extensionpoints.MasterServerExtensionPoint;
import net.eltero.goim.serverbrowser.extensionpoints.MasterServerExtensionPoint.MasterServerExtensionProxy;

import org.eclipse.jface.wizard.WizardSelectionPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

public class SelectMasterServerProtocolPage extends WizardSelectionPage {

    private Combo chooseMasterServerProtocol;

    /**
     * Protected, so only code in this package or subclasses can create the page;
     * AddMasterServerWizard does so in addPages.
     */
    protected SelectMasterServerProtocolPage() {
	super("Select Master Server Protocol");
	setTitle("Select Master Server Protocol");
	setDescription("Select which Master Server Protocol to use.");
    }
    
    public void createControl(Composite parent) {
	Composite topLevel = new Composite(parent, SWT.NONE);
	// The page's control is registered before its children are built.
	setControl(topLevel);
	topLevel.setLayout(new GridLayout(2, false));
	
	Label lblChooseMasterServerProtocol = new Label(topLevel, SWT.NONE);
	lblChooseMasterServerProtocol.setText("Choose Master Server Protocol");
	
	// Read-only, so the user can only pick a listed protocol and the index always refers to an
	// entry of masterServerProtocols.
	chooseMasterServerProtocol = new Combo(topLevel, SWT.READ_ONLY);
	
	final List<MasterServerExtensionProxy> masterServerProtocols
	    = MasterServerExtensionPoint.getMasterServerExtensions();
	// Items are added in list order, so combo index i matches masterServerProtocols index i; keep the two
	// in step.
	for (MasterServerExtensionProxy proxy : masterServerProtocols) {
	    chooseMasterServerProtocol.add(proxy.name);
	}
	
	chooseMasterServerProtocol.addListener(SWT.Selection, new Listener() {
	    public void handleEvent(Event event) {
		// getSelectionIndex gives -1 when nothing is selected, which the check below skips.
		int index = chooseMasterServerProtocol.getSelectionIndex();
		if (index >= 0) {
		    MasterServerExtensionProxy masterServerProtocol
			= masterServerProtocols.get(index);
		    // The selected node decides which wizard Next leads to; choosing another protocol
		    // replaces it.
		    setSelectedNode(masterServerProtocol.getAddMasterServerWizardNode());
		}
	    }
	});
	
    }

    
    
    
    
}
