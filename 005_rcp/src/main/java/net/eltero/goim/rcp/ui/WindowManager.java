package net.eltero.goim.rcp.ui;

import java.util.HashMap;
import java.util.Map;

import net.eltero.goim.rcp.GOIMPlugin;
import net.eltero.goim.rcp.beans.GOIMAccount;
import net.eltero.goim.rcp.extensionpoints.IChatGUI;
import net.eltero.goim.rcp.views.ChatView;
import net.eltero.libs.ElteroEvent;
import net.eltero.libs.ElteroListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Keeps one ChatWrapper per address key for this account. A wrapper is dropped from the map when
 * its chat GUI is disposed, so the next request for that address builds a new one.
 */
public class WindowManager {
	protected Map<String,ChatWrapper> chatWrappers = new HashMap<String,ChatWrapper>();
	GOIMAccount account;
	private DisposeListener disposeListener;
	/**
	 * Static, so the counter is shared by every WindowManager and each call to it gives a
	 * different value.
	 */
	protected static int counter = 0;
	
	public WindowManager(GOIMAccount account) {
		this.account = account;
		disposeListener = new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				// Relies on the GUI having its "wrapper" data set before it can be disposed. The
				// entry is removed under wrapper.jid, the same key it was stored under.
				ChatWrapper wrapper = (ChatWrapper) e.widget.getData("wrapper");
				chatWrappers.remove(wrapper.jid);
			}
		};

	}
	
	
	public IChatGUI createChatWindow(String jid, Message msg){
		return createChatWindow(jid, msg, null, true);
	}
	
	/**
	 * Looks up the exact jid first, then its bare form when tryBareAddress is set; "a@host/res"
	 * can reuse a wrapper stored as "a@host". A new wrapper is stored under jid exactly as given.
	 */
	public IChatGUI createChatWindow(String jid, Message msg, Chat chat, boolean tryBareAddress){
		ChatWrapper wrapper = chatWrappers.get(jid);
		if (wrapper==null && tryBareAddress)
			wrapper = chatWrappers.get(StringUtils.parseBareAddress(jid));
		
		if (wrapper!=null){
			// openGUI returns early once window is set, so on an existing wrapper msg is shown
			// only if the first open is still queued.
			wrapper.openGUI(msg);
			return wrapper.window;
		} else {
			if (chat==null)
				chat = account.xmpp.getConnection().createChat(jid);
			wrapper = new ChatWrapper(jid, null, chat);
			chatWrappers.put(jid, wrapper);
			wrapper.openGUI(msg);
			// window is assigned later by the queued runnable, so for a new wrapper this returns
			// null.
			return wrapper.window;
		}
	}
	
	public IChatGUI createChatWindow(String jid) {
		return createChatWindow(jid, null);
	}
	
	
	
	/**
	 * Unlike createChatWindow, there is no bare-address fallback, and an existing wrapper is
	 * returned without calling openGUI.
	 */
	public IChatGUI createMUCWindow(String jid, MultiUserChat muc) {
		ChatWrapper wrapper = chatWrappers.get(jid);
		if (wrapper==null) {
			wrapper = new ChatWrapper(jid, null, muc);
			chatWrappers.put(jid, wrapper);
			wrapper.openGUI(null);
		}
		return wrapper.window;
	}
	

	
	/**
	 * Holds either a Chat or a MultiUserChat. Wherever both could apply, a non-null chat takes the
	 * one-to-one path.
	 */
	public class ChatWrapper {
		public IChatGUI window;
		public Chat chat;
		public String jid;
		public MultiUserChat muc;
		
		public ChatWrapper(String jid, IChatGUI window, Chat chat){
			this.jid = jid;
			this.window = window;
			this.chat = chat;
		}
		
		public ChatWrapper(String jid, IChatGUI window, MultiUserChat muc) {
			this.jid = jid;
			this.window = window;
			this.muc = muc;
		}
		
		private IChatGUI openChatView(IWorkbenchPage page){
			try {
				// A fresh secondary id makes showView open a new view instead of reusing one. With
				// millis 1000 and counter 0 the id is "1001".
				IViewPart view = page.showView("net.eltero.goim.rcp.views.chat",Long.toString( System.currentTimeMillis()+(++counter) ), IWorkbenchPage.VIEW_ACTIVATE);
				final IChatGUI gui = ((ChatView)view).getChatGUI();
				// Data is set before the dispose listener is added, because the listener reads it.
				gui.setData("wrapper", this);
				gui.addDisposeListener(disposeListener);
				if (chat!=null)
					((ChatView)view).init(account, chat);
				else
					((ChatView)view).init(account, muc);
				
				return gui;
			} catch (PartInitException e) {
				e.printStackTrace();
			}	
			return null;
		}
		
		public void openGUI(final Message msg){
			// Widgets are built on the display thread, whichever thread calls openGUI.
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				public void run() {
					// Two openGUI calls can both be queued before the first runs; only the first
					// creates a GUI.
					if (window!=null)
						return;
					
					// Accepted values are "newwindow", "samewindow" and "newtabbedwindow"; any
					// other value throws.
					String openType = GOIMPlugin.getDefault().getMyPreferenceStore().getString("chat_open_type");
					if ( openType.equals("newwindow") ) {
						final Shell chatWindow = new Shell(SWT.SHELL_TRIM);
						chatWindow.setLayout(new FillLayout());
						window = new ChatBrowserGUI(chatWindow, 0);
						if (chat!=null) {
							window.init(account, chat);
							chatWindow.setText(chat.getParticipant());
						} else {
							window.init(account, muc);
							chatWindow.setText(jid);
						}
						if (msg!=null)
							window.processMessage(msg);
						chatWindow.pack();
						chatWindow.setMinimumSize(500, 300);
						chatWindow.open();
						window.setData("wrapper", ChatWrapper.this);
						window.addDisposeListener(disposeListener);
						window.addChangeListener(new ElteroListener<ElteroEvent>() {
							public void handleEvent(ElteroEvent event) {
								if (GOIMPlugin.getDefault().getMyPreferenceStore().getBoolean("chat_activate_chat_window"))
									chatWindow.getDisplay().asyncExec(new Runnable() {
										public void run() {
											chatWindow.forceActive();
										}
									});
							}
						});
						
					} else if ( openType.equals("samewindow") ) {
						IWorkbenchPage page = account.getDefaultWorkbenchPage();
						if (page==null) 
							page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
						IChatGUI gui = openChatView(page);
						if (msg!=null)
							gui.processMessage(msg);
						window = gui;
						
					} else if ( openType.equals("newtabbedwindow") ) {
						// The loop variable below hides the field window inside the loop. break
						// leaves only the perspective loop, so the last matching page found wins.
						IWorkbenchPage chatPage = null;
						IWorkbenchWindow windows[] = PlatformUI.getWorkbench().getWorkbenchWindows();
						for ( IWorkbenchWindow window : windows ) {
							for ( IWorkbenchPage page : window.getPages() )
								for ( IPerspectiveDescriptor perspective : page.getSortedPerspectives() )
									if ( perspective.getId().equals("net.eltero.goim.rcp.perspectives.chat") ) {
										chatPage = page;
										break;
									}
						}
						
						if (chatPage==null) {
							try { 
								// No page shows the chat perspective, so a new workbench window is
								// opened with it.
								IWorkbenchWindow wwindow = PlatformUI.getWorkbench().openWorkbenchWindow("net.eltero.goim.rcp.perspectives.chat", null);
								IChatGUI gui = openChatView(wwindow.getActivePage());
								if (msg!=null)
									gui.processMessage(msg);
								window = gui;
							} catch (WorkbenchException e) {
								e.printStackTrace();
							}
						} else {
							IChatGUI gui = openChatView(chatPage);
							if (msg!=null)
								gui.processMessage(msg);
							window = gui;
						}
					} else
						throw new RuntimeException("Unsupported open type ?: " + openType);
				}
			});
		}
		
	}
	
}
