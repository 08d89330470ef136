/*
 * Dynamic menu contribution listing one LaunchGameAction per game in the game list. It rebuilds
 * its actions after the list reports a change.
 */
package net.eltero.goim.rcp.ui.actions;

import net.eltero.goim.rcp.beans.GOIMGameItem;
import net.eltero.goim.rcp.beans.GOIMGameList;
import net.eltero.libs.ElteroEvent;
import net.eltero.libs.ElteroListener;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Menu;

public class LaunchGameContribution extends ContributionItem {

	IAction actions[];
	private GOIMGameList gameList;
	
	public LaunchGameContribution( GOIMGameList gameList ) {
		this.gameList = gameList;
		
		gameList.changeListenerList.addListener( new ElteroListener<ElteroEvent>() {

			public void handleEvent(ElteroEvent event) {
				// Only clears the cache; the new actions are built on the next fill.
				actions = null;
			}
			
		});
	}
	
	public void fill(Menu menu, int index) {
		ActionContributionItem items[] = getContributionItems();
		for( ActionContributionItem item: items ) {
			// Items take consecutive menu positions starting at index.
			item.fill( menu, index++ );
		}
	}

	protected ActionContributionItem[] getContributionItems() {
		if( actions == null ) {
			int i = 0;
			// The array is sized from size() and filled by iteration, so the two counts must
			// agree.
			actions = new IAction[ gameList.size() ];
			for( GOIMGameItem game: gameList ) {
				actions[i++] = new LaunchGameAction( game );
			}
		}
		// New item wrappers are made on every fill, while the cached actions are reused until the
		// list changes.
		ActionContributionItem items[] = new ActionContributionItem[actions.length];
		int i = 0;
		for( IAction action: actions ) {
			items[i++] = new ActionContributionItem( action );
		} 
		return items;
	}
	
}
