package net.eltero.goim.rcp.ui.chat;

import net.eltero.goim.rcp.beans.GOIMAccount;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;

/**
 * One-to-one chat of an account with a JID. Unlike Smack's Chat, the JID can change (from the bare
 * address to the full JID the contact answers from); messages go out through the account's
 * current connection.
 */
public class GOIMChatObject {

	private GOIMAccount account;
	private String jid;
	private String thread;

	/**
	 * @param thread the thread of the message that started the chat; null starts a new thread
	 */
	public GOIMChatObject(GOIMAccount account, String jid, String thread) {
		this.account = account;
		this.jid = jid;
		this.thread = thread == null ? StringUtils.randomString(10) : thread;
	}

	public String getJID() {
		return jid;
	}

	public void setJID(String jid) {
		this.jid = jid;
	}

	/** A new chat message to the current JID in this chat's thread. */
	public Message createMessage() {
		Message message = new Message(jid, Message.Type.CHAT);
		message.setThread(thread);
		return message;
	}

	public void sendMessage(Message message) throws XMPPException {
		account.xmpp.getConnection().sendPacket(message);
	}
}
