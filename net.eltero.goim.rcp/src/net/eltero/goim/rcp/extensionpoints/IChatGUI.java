package net.eltero.goim.rcp.extensionpoints;

import net.eltero.goim.rcp.beans.GOIMAccount;
import net.eltero.goim.rcp.ui.chat.GOIMChatObject;

import org.eclipse.swt.events.DisposeListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * A chat GUI as the WindowManager and the chat views and windows use it: one chat with a JID or
 * one multi-user chat room. Implemented by widgets, hence setData and addDisposeListener.
 */
public interface IChatGUI {

	public void init(GOIMAccount account, GOIMChatObject chat);

	public void init(GOIMAccount account, MultiUserChat muc);

	/** The JID the chat currently talks to (the room's JID for a multi-user chat). */
	public String getJID();

	/** Shows an incoming message, or the message event notice it carries. */
	public void processMessage(Message message, boolean alreadyHandled);

	public void setCustomFocus();

	public void setData(String key, Object value);

	public void addDisposeListener(DisposeListener listener);
}
