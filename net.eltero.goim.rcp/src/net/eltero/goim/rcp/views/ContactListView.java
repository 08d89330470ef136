/*
 * Wraps a ContactList in a workbench view and passes each IContactListView call straight through
 * to it. createPartControl builds the list in its account-less state, so initWithAccount and
 * initWithAccountList only work after the workbench has created the control. dispose closes the
 * list before the view part itself is torn down.
 */
package net.eltero.goim.rcp.views;

import net.eltero.goim.rcp.beans.GOIMAccount;
import net.eltero.goim.rcp.beans.GOIMAccountList;
import net.eltero.goim.rcp.extensionpoints.IContactListView;
import net.eltero.goim.rcp.ui.ContactList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.part.ViewPart;

/**
 * The program's contact list view (net.eltero.goim.rcp.views.contactlist): a ContactList that
 * first offers the account chooser, then shows one account or all accounts.
 */
public class ContactListView extends ViewPart implements IContactListView {

	public static final String ID = "net.eltero.goim.rcp.views.contactlist";

	private ContactList contactList;

	public void createPartControl(Composite parent) {
		contactList = new ContactList(parent, SWT.NONE, this);
		contactList.initWithout();
	}

	public ContactList getContactList() {
		return contactList;
	}

	public void initWithAccount(GOIMAccount account) {
		contactList.initWithAccount(account);
	}

	public void initWithAccountList(GOIMAccountList accountList) {
		contactList.initWithAccountList(accountList);
	}

	public GOIMAccountList getAccountList() {
		return contactList.getAccountList();
	}

	public Menu getActiveAccountContextMenu(GOIMAccount account) {
		return contactList.getActiveAccountContextMenu(account);
	}

	public void setFocus() {
		contactList.setFocus();
	}

	/**
	 * Closes the contact list while the part is still alive, before the superclass disposes the
	 * part.
	 */
	public void dispose() {
		contactList.closeContactList();
		super.dispose();
	}
}
