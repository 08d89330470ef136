/*
 * Menu action that launches one game through its extension proxy, which also supplies the action's
 * label and icon.
 */
package net.eltero.goim.rcp.ui.actions;

import net.eltero.goim.rcp.beans.GOIMGameItem;

import org.eclipse.jface.action.Action;

public class LaunchGameAction extends Action {

	private GOIMGameItem game;

	public LaunchGameAction( GOIMGameItem game ) {
		super( game.retrieveExtensionProxy().name, game.retrieveExtensionProxy().getIcon() );
		this.game = game;		
	}

	@Override
	public void run() {
		game.retrieveExtensionProxy().execute( game, null );
	}

}
