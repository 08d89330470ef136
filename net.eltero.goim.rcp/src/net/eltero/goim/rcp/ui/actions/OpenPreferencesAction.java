/*
 * Menu action that opens the workbench preference dialog with the account preference page
 * selected, parented to the active window's shell.
 */
package net.eltero.goim.rcp.ui.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.ui.dialogs.PreferencesUtil;

public class OpenPreferencesAction extends Action {

	public OpenPreferencesAction() {
		super( "Preferences" );
	}

	@Override
	public void run() {
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn( GOIMActionHelper.getShell(), 
				"net.eltero.goim.rcp.preferences.GOIMAccountPreferences", null, null );
		dialog.open();
	}
	
}
