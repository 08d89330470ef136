package net.eltero.goim.serverbrowser.masterserverprovider;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardNode;
import org.eclipse.swt.graphics.Point;

/**
 * The wizard node a protocol hands to the Add Master Server wizard: its pages ask for the name and
 * address of a master server of that protocol.
 */
public class DefaultAddMasterServerWizardNode implements IWizardNode {

	String protocolId;
	private DefaultAddMasterServerWizard wizard;

	public DefaultAddMasterServerWizardNode(String protocolId) {
		this.protocolId = protocolId;
	}

	public void dispose() {
		if (wizard != null)
			wizard.dispose();
	}

	public Point getExtent() {
		return new Point(-1, -1);
	}

	public IWizard getWizard() {
		if (wizard == null)
			wizard = new DefaultAddMasterServerWizard(protocolId);
		return wizard;
	}

	public boolean isContentCreated() {
		return wizard != null;
	}
}
