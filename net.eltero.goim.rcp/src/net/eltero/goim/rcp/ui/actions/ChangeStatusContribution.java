/*
 * Dynamic menu contribution that fills a menu with one ChangeStatusAction per GOIMOnlineStatus for
 * the account given to setAccount. That account must be set before any action runs, because run
 * reads it through getAccount.
 */
package net.eltero.goim.rcp.ui.actions;

import net.eltero.goim.rcp.beans.GOIMAccount;
import net.eltero.goim.rcp.ui.GOIMOnlineStatus;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Menu;

public class ChangeStatusContribution extends ContributionItem {

	IAction actions[];
	private GOIMAccount account;
	
	public void fill(Menu menu, int index) {
		ActionContributionItem items[] = getContributionItems();
		for( ActionContributionItem item: items ) {
			// Items take consecutive menu positions starting at index.
			item.fill( menu, index++ );
		}
	}
	
	protected ActionContributionItem[] getContributionItems() {
		// Actions are built once, in enum declaration order, and then reused. New item wrappers
		// are made on every fill.
		if( actions == null ) {		
			GOIMOnlineStatus stats[] = GOIMOnlineStatus.values();
			actions = new IAction[stats.length];
			int i = 0;
			for( GOIMOnlineStatus status: stats ) {
				actions[i++] = new ChangeStatusAction( this, status );
			}
		}
		ActionContributionItem items[] = new ActionContributionItem[actions.length];
		int i = 0;
		for( IAction action: actions ) {
			items[i++] = new ActionContributionItem( action );
		} 
		return items;
	}

	public void setAccount(GOIMAccount account) {
		this.account = account;
	}
	public GOIMAccount getAccount() {
		return account;
	}

}
