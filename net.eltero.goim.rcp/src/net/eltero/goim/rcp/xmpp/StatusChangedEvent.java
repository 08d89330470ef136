package net.eltero.goim.rcp.xmpp;

import net.eltero.libs.ElteroEvent;

import org.jivesoftware.smack.packet.Presence;

/**
 * Fired by XMPP.ownPresenceChanged when the account's own presence changes; the new presence is
 * XMPP.getOwnPresence().
 */
public class StatusChangedEvent extends ElteroEvent {

	/** the presence before the change; null when the account was offline */
	public Presence previousPresence;

	public StatusChangedEvent(Object source, Presence previousPresence) {
		super(source);
		this.previousPresence = previousPresence;
	}
}
