/*
 * Workbench view that hosts the server browser and passes the browser's selection on to the
 * workbench. A toolbar action opens the add-master-server wizard dialog, parented to this view's
 * shell.
 */
package net.eltero.goim.serverbrowser.views;

import net.eltero.goim.serverbrowser.ui.browser.ServerBrowserGUI;
import net.eltero.goim.serverbrowser.ui.wizard.addmasterserver.AddMasterServerWizardDialog;

import org.eclipse.jface.action.Action;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public class ServerBrowserView extends ViewPart {
    public static final String VIEW_ID = "net.eltero.goim.serverbrowser.view";

    /** The browser shown in this view. */
    public ServerBrowserGUI gui;

    
    /**
     * The constructor.
     */
    public ServerBrowserView() {
    }

    /**
     * This is a callback that will allow us
     * to create the server browser and initialize it.
     */
    public void createPartControl(Composite parent) {
	parent.setLayout(new GridLayout());
	
	gui = new ServerBrowserGUI(parent);
	// gui.main takes all the space of the parent's single-column grid.
	gui.main.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	
	// Selections published under this view's site reach ServerDetailsView, whose listener is
	// registered for the same id as VIEW_ID.
	getSite().setSelectionProvider(gui.getSelectionProvider());
	
	getViewSite().getActionBars().getToolBarManager().add(new Action("Add Master Server") {
	    public void run() {
		// A new dialog and wizard are built on each run, so no state is kept between runs.
		new AddMasterServerWizardDialog(getSite().getShell()).open();
	    }
	});
    }

    public void setFocus() {
    }
    
}
