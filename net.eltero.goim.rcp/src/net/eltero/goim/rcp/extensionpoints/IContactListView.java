package net.eltero.goim.rcp.extensionpoints;

import net.eltero.goim.rcp.beans.GOIMAccount;
import net.eltero.goim.rcp.beans.GOIMAccountList;

import org.eclipse.swt.widgets.Menu;

/**
 * A contact list (a view contributed through the contactlists extension point, or the control it
 * holds): shows one account or all accounts, and offers the account context menu.
 */
public interface IContactListView {

	void initWithAccount(GOIMAccount account);

	void initWithAccountList(GOIMAccountList accountList);

	/** the shown account list; null while one account (or the chooser) is shown */
	GOIMAccountList getAccountList();

	/**
	 * The account context menu acting on the given account; null means the one shown account.
	 */
	Menu getActiveAccountContextMenu(GOIMAccount account);
}
