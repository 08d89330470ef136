/*
 * Holds the accounts in a list that reports every change.
 */
package net.eltero.goim.rcp.beans;

/**
 * The user's Jabber accounts, kept through GOIMPlugin.getPreferenceObject.
 */
public class GOIMAccountList extends GOIMAbstractList<GOIMAccount> {

	private static final long serialVersionUID = 1L;

	public GOIMAccount getByName(String name) {
		for (GOIMAccount account : this) {
			// The first account with an equal name is returned, and null if none matches.
			if (account.name.equals(name))
				return account;
		}
		return null;
	}
}
