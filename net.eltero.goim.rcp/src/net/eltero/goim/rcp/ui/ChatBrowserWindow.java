/*
 * Puts a ChatBrowserGUI in a resizable top-level shell that the GUI fills entirely. One of the
 * init overloads must run before open, since it also sets the title to the chat's JID or the room
 * name. Opening packs the shell and then sets its minimum size.
 */
package net.eltero.goim.rcp.ui;

import net.eltero.goim.rcp.GOIMPlugin;
import net.eltero.goim.rcp.beans.GOIMAccount;
import net.eltero.goim.rcp.extensionpoints.IChatGUI;
import net.eltero.goim.rcp.ui.chat.GOIMChatObject;
import net.eltero.libs.ElteroEvent;
import net.eltero.libs.ElteroListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * A chat in a window of its own (chat_open_type "newwindow"): a shell around a ChatBrowserGUI that
 * comes to the front on each new message when chat_activate_chat_window is set.
 */
public class ChatBrowserWindow {

	private Shell chatWindow;
	private ChatBrowserGUI chatGUI;

	public ChatBrowserWindow() {
		chatWindow = new Shell(SWT.SHELL_TRIM);
		chatWindow.setLayout(new FillLayout());
		chatGUI = new ChatBrowserGUI(chatWindow, SWT.NONE);
		chatGUI.addChangeListener(new ElteroListener<ElteroEvent>() {
			public void handleEvent(ElteroEvent event) {
				if (GOIMPlugin.getDefault().getMyPreferenceStore().getBoolean("chat_activate_chat_window"))
					chatWindow.getDisplay().asyncExec(new Runnable() {
						public void run() {
							if (!chatWindow.isDisposed())
								chatWindow.forceActive();
						}
					});
			}
		});
	}

	public void init(GOIMAccount account, GOIMChatObject chat) {
		chatGUI.init(account, chat);
		chatWindow.setText(chat.getJID());
	}

	public void init(GOIMAccount account, MultiUserChat muc) {
		chatGUI.init(account, muc);
		chatWindow.setText(muc.getRoom());
	}

	public IChatGUI getChatGUI() {
		return chatGUI;
	}

	public void open() {
		chatWindow.pack();
		// Pack sizes the shell to its content first; the minimum then keeps the user from
		// shrinking it below 500 by 300 pixels.
		chatWindow.setMinimumSize(500, 300);
		chatWindow.open();
	}
}
