/*
 * Menu action that opens the first-start wizard dialog, parented to the active workbench window's
 * shell.
 */
package net.eltero.goim.rcp.ui.actions;

import net.eltero.goim.rcp.ui.wizard.FirstStartWizardDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.PlatformUI;

public class StartFirstStartWizard extends Action {

	public StartFirstStartWizard() {
		super( "Start Welcome Wizard" );
	}

	@Override
	public void run() {
		new FirstStartWizardDialog( PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell() ).open();
	}
	
}
