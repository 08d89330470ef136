/*
 * Workbench view that shows the name, address and map of the game server selected in the server
 * browser view. createPartControl puts a labelled text field for each value inside one group and
 * registers a page selection listener for the browser view's id. Each selection whose first
 * element is a GameServer is stored in gameServer and copied into the fields by updateFields.
 * dispose removes that same listener.
 */
package net.eltero.goim.serverbrowser.views;

import net.eltero.goim.serverbrowser.models.GameServer;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.ViewPart;

public class ServerDetailsView extends ViewPart {
    public static final String VIEW_ID = "net.eltero.goim.serverbrowser.serverdetails";
    private Text txtServerName;

    /**
     * Stays null until the first GameServer selection arrives.
     */
    protected GameServer gameServer;
    private Group serverInformation;
    private Text txtServerAddress;
    private Text txtMapName;
    /**
     * Kept so dispose can remove exactly the instance that was added.
     */
    private ISelectionListener selectionListener;

    public ServerDetailsView() {
    }

    public void createPartControl(Composite parent) {
	parent.setLayout(new GridLayout(1, false));
	
	serverInformation = new Group(parent, SWT.NONE);
	serverInformation.setText("Server Information");
	serverInformation.setLayout(new GridLayout(2, false));
	serverInformation.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	
	
	// Each call adds one label and one text, filling one row of the group's two-column grid; the
	// call order sets the row order.
	txtServerName = createLabelAndText(serverInformation, "Server Name");
	
	txtServerAddress = createLabelAndText(serverInformation, "Server Address");
	
	txtMapName = createLabelAndText(serverInformation, "Map Name");
	
	// Listens only to the part with this id, which must equal ServerBrowserView.VIEW_ID, until
	// this view is disposed.
	getSite().getPage().addSelectionListener("net.eltero.goim.serverbrowser.view",
	    selectionListener = new ISelectionListener() {
	
		@Override
		public void selectionChanged(IWorkbenchPart part,
			ISelection selection) {
		    IStructuredSelection sel = (IStructuredSelection) selection;
		    // Only a GameServer first element changes the view; empty or other selections leave
		    // the last server shown.
		    if (sel.getFirstElement() instanceof GameServer) {
			GameServer server = (GameServer) sel.getFirstElement();
			
			ServerDetailsView.this.gameServer = server;
			updateFields();
		    }
		}
	    });
    }
    
    /**
     * Adds a label and a bordered text that stretches horizontally, and returns the text so the
     * caller can fill it later.
     */
    protected Text createLabelAndText(Composite parent, String label) {
	Label lblLabel = new Label(parent, SWT.NONE);
	lblLabel.setText(label);
	
	Text txtText = new Text(parent, SWT.BORDER);
	txtText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
	
	return txtText;
    }

    protected void updateFields() {
	// With no server the whole group is disabled, so its fields cannot be edited.
	if (gameServer == null) {
	    /**
	     * TODO fill in reasonable values that should be displayed when no
	     * gameServer is available
	     */
	    serverInformation.setEnabled(false);
	} else {
	    serverInformation.setEnabled(true);
	    // A null value leaves the previous text in place: after server A with map X, selecting B
	    // whose mapname is null still shows X.
	    if (gameServer.name != null)
		this.txtServerName.setText(gameServer.name);

	    if (gameServer.address != null)
		this.txtServerAddress.setText(gameServer.address.toString());

	    if (gameServer.mapname != null)
		this.txtMapName.setText(gameServer.mapname);
	}
    }

    public void setFocus() {
    }

    public void dispose() {
	// The listener is removed with the same part id it was added under, before the superclass
	// disposes the view.
	getSite().getPage().removeSelectionListener("net.eltero.goim.serverbrowser.view", selectionListener);
	super.dispose();
    }
    
}
