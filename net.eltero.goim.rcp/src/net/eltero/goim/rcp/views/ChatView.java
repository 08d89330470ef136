package net.eltero.goim.rcp.views;

import net.eltero.goim.rcp.beans.GOIMAccount;
import net.eltero.goim.rcp.extensionpoints.IChatGUI;
import net.eltero.goim.rcp.ui.ChatBrowserGUI;
import net.eltero.goim.rcp.ui.chat.GOIMChatObject;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * The chat view (net.eltero.goim.rcp.views.chat, one per chat through secondary ids): a
 * ChatBrowserGUI for one chat or one multi-user chat room.
 */
public class ChatView extends ViewPart {

	public static final String ID = "net.eltero.goim.rcp.views.chat";

	private ChatBrowserGUI chatGUI;
	private boolean initialized;

	/**
	 * A chat view that gets no chat right after it is made (one the workbench restored after the
	 * program did not end normally) has nothing to show and closes again.
	 */
	public void createPartControl(Composite parent) {
		chatGUI = new ChatBrowserGUI(parent, SWT.NONE);
		parent.getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (!initialized && getSite().getPage() != null)
					getSite().getPage().hideView(ChatView.this);
			}
		});
	}

	public void init(GOIMAccount account, GOIMChatObject chat) {
		initialized = true;
		chatGUI.init(account, chat);
		setPartName(StringUtils.parseBareAddress(chat.getJID()));
	}

	public void init(GOIMAccount account, MultiUserChat muc) {
		initialized = true;
		chatGUI.init(account, muc);
		setPartName(muc.getRoom());
	}

	public IChatGUI getChatGUI() {
		return chatGUI;
	}

	public void setFocus() {
		chatGUI.setCustomFocus();
	}
}
