/*
 * Menu action labelled Exit that closes the whole workbench.
 */
package net.eltero.goim.rcp.ui.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.PlatformUI;

public class ExitAction extends Action {

	public ExitAction() {
		super( "Exit" );
		
	}

	@Override
	public void run() {
		PlatformUI.getWorkbench().close();
	}
	
}
