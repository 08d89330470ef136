/*
 * Keeps one ChatWrapper per conversation for a single account and opens, reuses or brings forward
 * the chat GUI for it. Callers go through createChatWindow or createMUCWindow, which look up an
 * existing wrapper by JID and otherwise create and register a new one. The wrapper's openGUI then
 * builds the GUI on the SWT display thread, in the form chosen by the chat_open_type preference.
 * Each GUI carries its wrapper as widget data and the shared dispose listener, so closing a window
 * removes its wrapper from chatWrappers and a later call starts afresh.
 */
package net.eltero.goim.rcp.ui;

import java.util.ArrayList;
import java.util.List;

import net.eltero.goim.rcp.GOIMPlugin;
import net.eltero.goim.rcp.beans.GOIMAccount;
import net.eltero.goim.rcp.extensionpoints.IChatGUI;
import net.eltero.goim.rcp.ui.chat.GOIMChatObject;
import net.eltero.goim.rcp.views.ChatView;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class WindowManager {

	/**
	 * Registered wrappers. Entries are added by the create methods and removed only by
	 * disposeListener when their GUI is disposed.
	 */
	protected List<ChatWrapper> chatWrappers = new ArrayList<ChatWrapper>();
	GOIMAccount account;
	private DisposeListener disposeListener;
	
	/**
	 * Shared by all instances and bumped for every chat view opened, so the view's secondary id
	 * stays distinct even when two views open within the same millisecond.
	 */
	protected static int counter = 0;
	
	public WindowManager( GOIMAccount account ) {
		super();
		this.account = account;
		System.out.println("Constructing new WindowManager !!!");
		// One listener serves all GUIs. It reads the wrapper stored under the wrapper key and
		// drops it from the list, so getChatWrapper no longer finds that JID.
		disposeListener = new DisposeListener() {
			
			public void widgetDisposed(DisposeEvent e) {
				ChatWrapper wrapper = (ChatWrapper) e.widget.getData( "wrapper" );
				chatWrappers.remove( wrapper );
				
			}
		};
	}
	
	/**
	 * Linear search against each wrapper's current JID. It needs an exact string match, so a full
	 * address with a resource does not match a bare one. Returns null when nothing matches.
	 */
	public ChatWrapper getChatWrapper( String jid ) {
		for( ChatWrapper wrapper: chatWrappers )  {
			if( wrapper.getJID().equals( jid ) ) {
				return wrapper;
			}
		}
		return null;
	}
	
	/**
	 * Shorthand with no chat object, bare-address fallback on, and the message not yet handled.
	 */
	public IChatGUI createChatWindow( String jid, Message msg ) {
		return createChatWindow( jid, msg, null, true, false );
	}
	
	public IChatGUI createChatWindow( String jid, Message msg, GOIMChatObject chat,
			boolean tryBareAddress, boolean alreadyHandled ) {
		// Tries the exact JID first. If that is absent and the fallback is allowed, it tries the
		// bare address, e.g. user@host/home falls back to user@host.
		ChatWrapper wrapper = getChatWrapper( jid );
		if( wrapper == null && tryBareAddress ) {
			wrapper = getChatWrapper( StringUtils.parseBareAddress( jid ) );
		}
		// An existing wrapper always receives the call, even when the message has no body or is
		// already handled.
		if( wrapper != null ) {
			wrapper.openGUI( msg, alreadyHandled );
			return wrapper.window;
		}

		// A message with no body never opens a new window. A null message, as passed by
		// createChatWindow(jid), still does.
		if( msg != null && msg.getBody() == null ) { return null; }

		if( alreadyHandled ) {
			return null;
		}
		if( chat == null ) {
			// The thread id comes from the message when there is one.
			chat = new GOIMChatObject( account, jid, msg == null ? null : msg.getThread() );
		}
		
		wrapper = new ChatWrapper( jid, null, chat );
		chatWrappers.add( wrapper );
		// openGUI defers its work with asyncExec, so the window returned here is still null for a
		// newly created wrapper.
		wrapper.openGUI( msg, alreadyHandled );
		return wrapper.window;		
	}
	
	public IChatGUI createChatWindow( String jid ) {
		return createChatWindow( jid, null );
	}
	
	public IChatGUI createMUCWindow( String jid, MultiUserChat muc ) {
		// A MUC is looked up by exact JID only. An existing wrapper is returned as is, without
		// reopening or activating its GUI.
		ChatWrapper wrapper = getChatWrapper( jid );
		if( wrapper == null ) {
			wrapper = new ChatWrapper( jid, null, muc );
			System.out.println( "Putting MUC Wrapper: " + jid );
			chatWrappers.add( wrapper );
			wrapper.openGUI( null, false );
		}
		return wrapper.window;
	}
	


	/**
	 * Ties one conversation, either a GOIMChatObject or a MultiUserChat, to the GUI showing it.
	 * window stays null until openGUI has run on the display thread.
	 */
	public class ChatWrapper {
		public IChatGUI window;
		public GOIMChatObject chat;
		public String jid;
		public MultiUserChat muc;
		/** the chat view, when the chat is shown in one */
		private IViewPart view;
		
		public ChatWrapper( String jid, IChatGUI window, GOIMChatObject chat ) {
			this.jid = jid;
			this.window = window;
			this.chat = chat;
		}
		public ChatWrapper( String jid, IChatGUI window, MultiUserChat muc ) {
			this.jid = jid;
			this.window = window;
			this.muc = muc;
		}
		
		/**
		 * Once the window exists, its JID is used, so lookups follow whatever address the GUI
		 * reports.
		 */
		public String getJID() {
			if( window == null ) {
				return jid;
			}
			else {
				return window.getJID();
			}
		}
		
		/**
		 * Opens a new chat view instance in the page and initialises it with the chat, or else
		 * with the MUC. It tags the view's GUI with this wrapper and the dispose listener. Returns
		 * null if the view cannot be created.
		 */
		private IChatGUI openChatView( IWorkbenchPage page ) {
			
			try {
				// The secondary id is the time in millis plus the bumped counter, e.g. 1000 and
				// counter 1 give 1001, which lets several chat views coexist.
				view = page.showView( "net.eltero.goim.rcp.views.chat", Long.toString(System.currentTimeMillis() + ++counter), IWorkbenchPage.VIEW_ACTIVATE );
				if( chat != null ) {
					((ChatView)view).init( account, chat );
				}
				else {
					((ChatView)view).init( account, muc );
				}
				IChatGUI gui = ((ChatView)view).getChatGUI();
			    gui.setData( "wrapper", this );
				gui.addDisposeListener( disposeListener );
				 return gui;
			} 
			catch (PartInitException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		/**
		 * Runs asynchronously on the workbench display, so the check for an existing window is
		 * made when the runnable executes, not when openGUI is called.
		 */
		public void openGUI( final Message msg, final boolean alreadyHandled ) {
            PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
            	public void run() {

            		// If the window has already been opened, just pass the message to it; opened
            		// without a message (a click on the contact), it comes to the front.
            		if( window != null ) {
            			if( msg != null ) {
            				window.processMessage( msg, alreadyHandled );
            			} else {
            				if( view != null ) view.getSite().getPage().activate( view );
            				((Control) window).getShell().forceActive();
            			}
            			return;
            		}
            		
	            	// newwindow opens a separate browser window, samewindow adds a view to the
	            	// account's page, and newtabbedwindow adds a view to a page showing the chat
	            	// perspective. Any other value throws.
	            	String openType = GOIMPlugin.getDefault().getMyPreferenceStore().getString( "chat_open_type" );
	            	if( openType.equals( "newwindow" ) ) {
	            		
	            		ChatBrowserWindow chatWindow = new ChatBrowserWindow();
	            		if( chat != null ) {
	            			chatWindow.init( account, chat );
	            		}
	            		else {
	            			chatWindow.init( account, muc );            			
	            		}
	            		window = chatWindow.getChatGUI();
	            		// The message goes in before the shell opens. The wrapper key and dispose
	            		// listener are set here because this path does not go through
	            		// openChatView.
	            		if( msg != null ) window.processMessage( msg, alreadyHandled );
	            		
	            		chatWindow.open();

	            		window.setData( "wrapper", ChatWrapper.this );
	            		window.addDisposeListener( disposeListener );
	            		
	            	}
	            	else if( openType.equals( "samewindow" ) ) {
	            		// Falls back to the active window's page when the account has no default
	            		// page.
	            		IWorkbenchPage page = account.getDefaultWorkbenchPage();
            			if( page == null ) {
            				page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
            			}            				
	            		
	            		IChatGUI gui = openChatView( page );
	            		if( msg != null ) gui.processMessage( msg, alreadyHandled );
	            		ChatWrapper.this.window = gui;
	            		
	            	}
	            	else if( openType.equals( "newtabbedwindow" ) ) {
	            		IWorkbenchPage chatPage = null;

	            		// Searches every window's pages for one whose perspectives include the
	            		// chat perspective. The loop variable window shadows the wrapper's field,
	            		// hence ChatWrapper.this.window below.
	            		IWorkbenchWindow windows[] = PlatformUI.getWorkbench().getWorkbenchWindows();
	            		for( IWorkbenchWindow window: windows ) {
	            			IWorkbenchPage pages[] = window.getPages();
	            			for( IWorkbenchPage page: pages ) {
	            				IPerspectiveDescriptor perspectives[] = page.getSortedPerspectives();
	            				for( IPerspectiveDescriptor perspective: perspectives ) {
	            					if( perspective.getId().equals( "net.eltero.goim.rcp.perspectives.chat" ) ) {
	            						chatPage = page;
	            						break;
	            					}
	            				}
	            			}
	            		}
	            		// When no such page exists, opens a new workbench window in the chat
	            		// perspective and shows the view in its active page.
	            		if( chatPage == null ) {
	            			try {
								IWorkbenchWindow wwindow = PlatformUI.getWorkbench().openWorkbenchWindow( "net.eltero.goim.rcp.perspectives.chat", null );
			            		IChatGUI gui = openChatView( wwindow.getActivePage() );
			            		if( msg != null ) gui.processMessage( msg, alreadyHandled );
			            		ChatWrapper.this.window = gui;
			            		return;
							} catch (WorkbenchException e) {
								e.printStackTrace();
								return;
							}
	            		}
	            		IChatGUI gui = openChatView( chatPage );
	            		if( msg != null ) gui.processMessage( msg, alreadyHandled );
	            		ChatWrapper.this.window = gui;
	            	}
	            	else {
	            		throw new RuntimeException( "Unsupported open type ?: " + openType  );
	            	}
	            }
			});
		}
	}
	
	
	
}
