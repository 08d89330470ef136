/*
 * Menu action that switches an account's XMPP presence to one GOIMOnlineStatus, connecting first
 * when the chosen status is an online one.
 */
package net.eltero.goim.rcp.ui.actions;

import java.util.EnumMap;
import java.util.Map;

import net.eltero.goim.rcp.beans.GOIMAccount;
import net.eltero.goim.rcp.ui.GOIMIcons;
import net.eltero.goim.rcp.ui.GOIMOnlineStatus;

import org.eclipse.jface.action.Action;
import org.jivesoftware.smack.packet.Presence;

public class ChangeStatusAction extends Action {
	
	/**
	 * Statuses absent from this map mean offline: run treats their null mode as unavailable.
	 */
	public static final Map<GOIMOnlineStatus,Presence.Mode> statusSmackPresenceMap =
		new EnumMap<GOIMOnlineStatus, Presence.Mode>(GOIMOnlineStatus.class);
	static {
		statusSmackPresenceMap.put( GOIMOnlineStatus.AVAILABLE, Presence.Mode.AVAILABLE );
		statusSmackPresenceMap.put( GOIMOnlineStatus.AWAY, Presence.Mode.AWAY );
		statusSmackPresenceMap.put( GOIMOnlineStatus.CHAT, Presence.Mode.CHAT );
		statusSmackPresenceMap.put( GOIMOnlineStatus.XA, Presence.Mode.EXTENDED_AWAY );
		statusSmackPresenceMap.put( GOIMOnlineStatus.DND, Presence.Mode.DO_NOT_DISTURB );
		statusSmackPresenceMap.put( GOIMOnlineStatus.INVISIBLE, Presence.Mode.INVISIBLE );
		
	}
	
	private ChangeStatusContribution changeStatusContribution;
	private GOIMOnlineStatus status;
	
	public ChangeStatusAction(ChangeStatusContribution changeStatusContribution, GOIMOnlineStatus status) {
		// Both the label and the icon come from the status.
		super( status.readableName(), GOIMIcons.getImageDescriptor( status ) );
		this.changeStatusContribution = changeStatusContribution;
		this.status = status;		
	}

	@Override
	public void run() {
		GOIMAccount account = changeStatusContribution.getAccount();
		
		Presence.Mode mode = statusSmackPresenceMap.get( status );
		// For example, AWAY maps to Mode.AWAY, so type becomes AVAILABLE. An unmapped status keeps
		// UNAVAILABLE with a null mode.
		Presence.Type type = Presence.Type.UNAVAILABLE;
		if( mode != null ) {
			type = Presence.Type.AVAILABLE;
		}
		// While connected, the change is sent directly. While disconnected, only an available type
		// triggers connect, so choosing an offline status then does nothing.
		if( account.xmpp.isConnected() ) {
			account.xmpp.changeStatus( type, mode, true );
		}
		else if( type == Presence.Type.AVAILABLE ) {
			account.xmpp.connect( type, mode );
		}
	}
	


}
