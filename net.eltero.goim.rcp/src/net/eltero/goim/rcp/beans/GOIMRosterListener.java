package net.eltero.goim.rcp.beans;

/**
 * Told of changes to an account's roster and to its contacts' presences.
 */
public interface GOIMRosterListener {

	void rosterModified();

	void presenceChanged(String jid);
}
