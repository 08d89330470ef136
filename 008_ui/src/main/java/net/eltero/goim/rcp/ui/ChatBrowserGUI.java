package net.eltero.goim.rcp.ui;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import net.eltero.goim.rcp.GOIMPlugin;
import net.eltero.goim.rcp.beans.GOIMAccount;
import net.eltero.goim.rcp.extensionpoints.IChatGUI;
import net.eltero.goim.rcp.extensionpoints.IconSetExtensionPoint;
import net.eltero.goim.rcp.extensionpoints.IconSetExtensionPoint.IconSetExtension;
import net.eltero.goim.rcp.history.HistoryViewer;
import net.eltero.goim.rcp.ui.ContactList.EntryMenu;
import net.eltero.goim.rcp.ui.chat.GOIMChatObject;
import net.eltero.goim.rcp.xmpp.StatusChangedEvent;
import net.eltero.libs.ElteroEvent;
import net.eltero.libs.ElteroListener;
import net.eltero.libs.ElteroListenerList;

import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.CoolItem;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.MessageEventManager;
import org.jivesoftware.smackx.XHTMLManager;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.jivesoftware.smackx.packet.MessageEvent;
import org.osgi.framework.Bundle;

public class ChatBrowserGUI extends Composite implements IChatGUI {

	public static SimpleDateFormat historyDateFormat = new SimpleDateFormat("[HH:mm:ss]");
	
	SashForm sashForm = null;
	private Browser chatHistory = null;
	private StyledText chatInput = null;
	protected GOIMAccount account; 

	private GOIMChatObject chat;
	public GOIMChatObject getChat() {
		return chat;
	}
	
	
	// Informs listeners about incoming messages
	public ElteroListenerList<ElteroEvent, ElteroListener<ElteroEvent>> changeListener = 
		new ElteroListenerList<ElteroEvent, ElteroListener<ElteroEvent>>();
	
	protected Composite chatParticipantStatus = null;

	IconSetExtension emoticons = IconSetExtensionPoint.getActiveIconSet("emoticons");

	protected Listener focusInListener;
	
	/**
	 * Creates the chat GUI and initializes the history browser.
	 * 
	 * @param parent
	 * @param style
	 */
	public ChatBrowserGUI(Composite parent, int style) {
		super(parent, style);
		
		// monitor changes to the emoticon set preference so we can load new icons
		GOIMPlugin.getDefault().getMyPreferenceStore().addPropertyChangeListener(
				new IPropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent event) {
						if ( event.getProperty().equals("emoticonset")) {
							ChatBrowserGUI.this.emoticons = IconSetExtensionPoint.getActiveIconSet("emoticons");
						}
					}
				});
		focusInListener = new Listener() {
			public void handleEvent( Event e ) {
				System.out.println( e.widget.toString()+".FocusIn ... forwarding focus to chatInput");
				if ( ! chatInput.setFocus() ) System.out.println("setFocus returned false ?!");
			}
		};
		try {
			initialize();
			myInit();
		} catch (SWTError e) {
			ErrorDialog.openError(getShell(), "Error while opening Chat Window", "Could not open Chat Window "+e.toString(),
					new Status(Status.ERROR, "net.eltero.goim.rcp", 0, "Error while opening Chat Window", e));
		}
	}
	
	protected void myInit() {
		   if ( chatHistory != null ) {
				Bundle bundle = Platform.getBundle("net.eltero.goim.rcp");

				URL cssPath = Platform.find(bundle, new Path("libs/chatbrowser/history.css"));
				StringBuffer html = new StringBuffer("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">");
				html.append("<html><head><style type=\"text/css\"><!--\n");
				try {
					InputStream in = cssPath.openStream();
					byte[] buf = new byte[1024];
					int read;
					while ( ( read = in.read(buf) ) > 0 ) {
						html.append( new String(buf,0,read) );
					}
					
				} catch (IOException e) {
					e.printStackTrace();
				}
				html.append("\n//--></style>");
				html.append("</head><body>");
				html.append("<div class=\"chathistory\" id=\"chathistory\">");
				html.append("</div>");
				html.append("</body></html>");

				chatHistory.setText(html.toString());
		   }
	}
	
	protected void createBottomComposite() {
		GridLayout bottomCompositeLayout;
		bottomComposite = new Composite(sashForm, SWT.NONE);
		statusLabel = new Label(bottomComposite, SWT.NONE);
		statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		createButtonComposite();
		createChatInput();
		bottomCompositeLayout = new GridLayout(2,false);
		bottomComposite.setLayout(bottomCompositeLayout);
			
	}
	
	protected void createChatGUI(Composite parent) {
		sashForm = new SashForm(parent, SWT.VERTICAL);
		GridLayout topCompositeLayout;
		topComposite = new Composite(sashForm, SWT.NONE);
		topCompositeLayout = new GridLayout();
		topCompositeLayout.marginHeight = 0;
		topComposite.setLayout(topCompositeLayout);

		createChatParticipantStatus();
		createChatHistory();
		createBottomComposite();
		sashForm.setWeights(new int[] { 70, 30 });

	}
	
	protected void createChatInput() {
		GridData gridData2 = new GridData();
		gridData2.grabExcessHorizontalSpace = true;
		gridData2.grabExcessVerticalSpace = true;
		gridData2.heightHint = 40;
		gridData2.horizontalAlignment = SWT.FILL;
		gridData2.horizontalSpan = 2;
		gridData2.verticalAlignment = SWT.FILL;
		gridData2.minimumHeight = 10;
		gridData2.minimumWidth = 50;
		chatInput = new StyledText(bottomComposite, SWT.BORDER | SWT.V_SCROLL);
		chatInput.setLayoutData(gridData2);
		chatInput.addListener(SWT.Verify, new Listener() {
			public void handleEvent( Event e ) {
				if ( e.text.equals("\r\n") || e.text.equals("\n") || e.text.equals( "\r" ) ) {
					if ( ( e.stateMask & SWT.SHIFT ) == 0 &&
						 ( e.stateMask & SWT.ALT ) == 0 ) {
						sendUserInput();
						chatInput.setFocus();
						e.doit = false;
					}
				}
				
			}
		});
		chatInput.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if ( ( e.stateMask & SWT.ALT ) != 0 && e.keyCode == 's' ) {
					sendUserInput();
				}
				else if ( lastReceivedMessage != null &&
						  lastMessageEventRequest != null &&
						  lastMessageEventRequest.isComposing() ) {
					if ( chatInput.getText().equals("") ) {
						if ( sentComposing ) {
							sentComposing = false;
							Message msg = new Message(lastReceivedMessage.getFrom());
							MessageEvent messageEvent = new MessageEvent();
							messageEvent.setPacketID(lastReceivedMessage.getPacketID());
							messageEvent.setComposing(false);
							msg.addExtension(messageEvent);
							account.xmpp.getConnection().sendPacket(msg);
						}
					} else {
						if ( ! sentComposing ) {
							sentComposing  = true;
							Message msg = new Message(lastReceivedMessage.getFrom());
							MessageEvent messageEvent = new MessageEvent();
							messageEvent.setPacketID(lastReceivedMessage.getPacketID());
							messageEvent.setComposing(true);
							msg.addExtension(messageEvent);
							account.xmpp.getConnection().sendPacket(msg);
						}
					}
				}
				else if (( e.stateMask & SWT.CTRL ) != 0 && e.keyCode == 'b' ) {
					makeInputSelectionBold();
				}
				else if (( e.stateMask & SWT.CTRL ) != 0 && e.keyCode == 'u' ) {
					makeInputSelectionUnderlined();
				}
			}
		});

	}
	
	protected void initialize() {
		setLayout(new FillLayout());
		createChatGUI(this);
		this.setSize(new Point(400, 200));
		layout(true);
	}
	
	
	
	private Composite topComposite;
	private Composite bottomComposite;
	
	private ScrolledForm historyForm;
	private FormToolkit tk;
	/**
	 * This method initializes the form based chat history which is used
	 * when no browser widget is available.
	 *
	 */
	private void createFormChatHistory() {
		Composite historyFormComposite = new Composite(topComposite, SWT.BORDER);
		GridData gridData1 = new GridData();
		gridData1.horizontalAlignment = SWT.FILL;
		gridData1.verticalAlignment = SWT.FILL;
		gridData1.grabExcessHorizontalSpace = true;
		gridData1.grabExcessVerticalSpace = true;

		historyFormComposite.setLayoutData(gridData1);
		historyFormComposite.setLayout(new FillLayout());

		tk = GOIMPlugin.getFormToolkit(topComposite.getDisplay());
		historyForm = tk.createScrolledForm(historyFormComposite);
		TableWrapLayout layout2 = new TableWrapLayout();
		layout2.numColumns = 1;
		historyForm.getBody().setLayout(layout2);
		
		
		
		
	}
	
	protected void createChatParticipantStatus() {
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.horizontalAlignment = SWT.FILL;
		chatParticipantStatus = new Composite(topComposite, SWT.NONE);
		chatParticipantStatus.setLayoutData(gridData);
		chatParticipantStatus.setLayout(gridLayout);
	}
	
	/**
	 * This method initializes the chat history browser
	 * 
	 */
	private void createChatHistory() {
		if ( ! GOIMPlugin.getDefault().getMyPreferenceStore().getBoolean("chat_use_browser_widget")) {
			createFormChatHistory();
			return;
		}
		try {
			chatHistory = new Browser(topComposite, SWT.NONE);
		} catch (SWTError e) {
			createFormChatHistory();
			return;
		}
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = SWT.FILL;
		gridData.verticalAlignment = SWT.FILL;
		gridData.grabExcessVerticalSpace = true;

		chatHistory.setLayoutData(gridData);	
		
		chatHistory.addLocationListener(new LocationAdapter() {
			public void changing( LocationEvent event ) {
				System.out.println("hmm.. "+event.data+" ... "+event.location+" ... "+chatHistory.getUrl());
				if ( event.location.startsWith("user://") ) {
					event.doit = false;
					final String user = event.location.substring(7);
					if ( chat != null && StringUtils.parseBareAddress(user).equals(StringUtils.parseBareAddress(chat.getJID())))
					{
						EntryMenu menu = (EntryMenu)chatParticipantStatus.getParent().getData("entryMenu");
						menu.open( account, 
								account.xmpp.getRoster().getEntry(StringUtils.parseBareAddress(user)),
								null);
					}
				} else if ( event.location.startsWith("http://") ) {
					try {
						PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(new URL(event.location));
					} catch (Exception e) {
						e.printStackTrace();
						throw new RuntimeException(e);
					}
					event.doit = false;
				}
			}
		});
		
		chatHistory.addMouseListener(new MouseAdapter() {
			public void mouseUp( MouseEvent e ) {
				System.out.println("Data: " +e.data);
			}
		});
		
		Menu menu = new Menu(chatHistory.getShell(), SWT.POP_UP);
		menu.addListener(SWT.Show, new Listener() {
			public void handleEvent( Event e ) {
			}
		});
		chatHistory.setMenu(menu);

		// Bit of a hack ... forward focus to chatfield .
		topComposite.addListener(SWT.FocusIn,focusInListener);
		sashForm.addListener(SWT.FocusIn,focusInListener);
		this.addListener(SWT.FocusIn,focusInListener);
		chatHistory.addFocusListener(new FocusListener() {
			public void focusGained( FocusEvent e ) {
				System.out.println("chatHistory: gained focus .. giving it up..");
				if ( ! chatInput.setFocus() ) System.out.println("setFocus returned false ?!");
			}
			public void focusLost( FocusEvent e ) {}
		});
	}
	private void createButtonComposite() {
		
			GridData gridData1 = new GridData();
			gridData1.grabExcessHorizontalSpace = false;
			gridData1.verticalAlignment = GridData.CENTER;
			gridData1.horizontalAlignment = GridData.END;
			
			CoolBar buttonCoolBar = new CoolBar(bottomComposite, SWT.FLAT);
			buttonCoolBar.setLayoutData(gridData1);
		
			final ToolBar toolBar = new ToolBar(buttonCoolBar, SWT.RIGHT | SWT.FLAT );
			toolItemHistory = new ToolItem(toolBar, SWT.PUSH);
			toolItemHistory.setImage(GOIMIcons.getImage(GOIMIcons.CONTACT_HISTORY));
			toolItemHistory.setToolTipText("Open Chat History");
			toolItemHistory.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					HistoryViewer.showHistoryOf(account, StringUtils.parseBareAddress(chat.getJID()));
				}
			});
			
			toolItemVCard = new ToolItem(toolBar, SWT.PUSH);
			toolItemVCard.setImage(GOIMIcons.getImage(GOIMIcons.CONTACT_VCARD));
			toolItemVCard.setToolTipText("Show VCard");
			toolItemVCard.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					new vCardGUI(account, StringUtils.parseBareAddress(chat.getJID()));
				}
			});
			
			
			if ( emoticons != null && emoticons.getIcons().size() > 0 ) {
				final ToolItem toolItemSmileys = new ToolItem(toolBar, SWT.DROP_DOWN );
				toolItemSmileys.setImage( emoticons.getIcons().get(0).getImage());
				toolItemSmileys.setToolTipText("Add Emoticon");
				toolItemSmileys.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event e) {
						Rectangle bounds = ((ToolItem)e.widget).getBounds();
						Point loc = toolBar.toDisplay( bounds.x, bounds.y );
						final Shell shell = new Shell(toolBar.getShell(),SWT.BORDER | SWT.RESIZE);
						shell.setBounds(loc.x, loc.y, 150, 200);
						shell.setLayout( new FillLayout() );
						final Tree tree = new Tree(shell, SWT.BORDER);
						for ( IconSetExtension.IconDef iconDef : emoticons.getIcons() ) {
							TreeItem item = new TreeItem(tree, SWT.NONE);
							item.setImage( iconDef.getImage() );
							item.setText(iconDef.text.get(0) );
							item.setData("text",iconDef.text.get(0));
						}
						shell.open();
						tree.forceFocus();
						tree.addListener(SWT.DefaultSelection, new Listener() {
							public void handleEvent(Event e) {
								if ( tree.getSelectionCount() < 1 ) return;
								TreeItem item = tree.getSelection()[0];
								String text = (String)item.getData("text");
								chatInput.insert(text);
								chatInput.setSelection(chatInput.getSelection().x+text.length());
								shell.close();
							}
						});
						tree.addListener(SWT.FocusOut, new Listener() {
							public void handleEvent(Event e) {
								shell.close();
							}
						});
						
					}
				});
			}

			ToolItem toolItemBold = new ToolItem(toolBar, SWT.PUSH );
			toolItemBold.setToolTipText("Make Selected Text Bold");
			toolItemBold.setImage( GOIMIcons.getImage(GOIMIcons.CHATWINDOW_BOLD));
			
			ToolItem toolItemUnderline = new ToolItem(toolBar, SWT.PUSH );
			toolItemUnderline.setToolTipText("Make Selected Text Underlined");
			toolItemUnderline.setImage( GOIMIcons.getImage(GOIMIcons.CHATWINDOW_UNDERLINE));
			
			ToolItem toolItemSend = new ToolItem(toolBar, SWT.PUSH  );
			toolItemSend.setToolTipText("Send Input");
			toolItemSend.setText("Send");
			
			CoolItem coolItem = new CoolItem (buttonCoolBar, SWT.DROP_DOWN);
			coolItem.setControl(toolBar);
			toolBar.pack();
			Point size = toolBar.getSize();
			coolItem.setPreferredSize(coolItem.computeSize(size.x, size.y));
			buttonCoolBar.pack();

			toolItemBold.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					makeInputSelectionBold();
				}
			});
			toolItemUnderline.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					makeInputSelectionUnderlined();
				}
			});
			toolItemSend.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					sendUserInput();
					chatInput.setFocus();
				}
			});
	}
	
	protected void sendUserInput() {
		Message msg = createMessage();
		if ( msg == null ) {
			return;
		}
		String input = chatInput.getText();
		// Dont send empty input (?)
		if ( input.equals("") ) {
			chatInput.setText("");
			return;
		}
		StringBuffer xhtmlText = null;
		StyleRange[] ranges = chatInput.getStyleRanges();
		// See if we have any XHTML ranges to send
		if ( ranges != null && ranges.length > 0 ) {
			int lastposition = 0;
			xhtmlText = new StringBuffer();
			for ( StyleRange range : ranges ) {
				if ( range.start > lastposition ) {
					appendToXHTMLText(xhtmlText,input.substring(lastposition,range.start));
					lastposition = range.start;
				}
				StringBuffer style = new StringBuffer();
				if ( ( range.fontStyle & 1 ) != 0 )
					style.append("font-weight:bold;");
				if ( ( range.fontStyle & 2 ) != 0 )
					style.append("font-style:italic;");
				if ( range.underline )
					style.append("text-decoration:underline;");
				if ( range.strikeout )
					style.append("text-decoration:line-through;");
				xhtmlText.append("<span style=\""+style+"\">");
				appendToXHTMLText(xhtmlText,input.substring(range.start,range.start+range.length));
				xhtmlText.append("</span>");
				lastposition = range.start+range.length;
			}
			if ( input.length() > lastposition ) {
				appendToXHTMLText(xhtmlText,input.substring(lastposition) );
			}
		}
		MessageEventManager.addNotificationsRequests(msg, false, false, true, true);
		String text = input;
		msg.setBody(text);
		if ( xhtmlText != null ) {
			XHTMLManager.addBody(msg,xhtmlText.toString());
		}
		try {
			sendMessage(msg);
		} catch (XMPPException e1) {
			e1.printStackTrace();
		}
		if ( chat != null ) {
			addMessageToHistory( account.jid, msg, false);
		}
		
		chatInput.setText("");
		chatInput.setStyleRanges( new StyleRange[] {});
		
	}
	
	protected Message createMessage() {
		return chat.createMessage();
	}
	protected void sendMessage(Message msg) throws XMPPException {
		if ( chat != null )
			chat.sendMessage(msg);
	}
	
	protected void appendToXHTMLText( StringBuffer xhtmlText, String string ) {
		xhtmlText.append( StringUtils.escapeForXML(string).replace(GOIMPlugin.LINESEPARATOR,"<br />") );
	}
	
	// Reports connection loss in the history
	ConnectionListener connectionListener;
	
	protected void generalInit() {
		// Show status note when the user's own status changes
		final ElteroListener<StatusChangedEvent> ownPresenceChangeListener = new ElteroListener<StatusChangedEvent>() {
			public void handleEvent( StatusChangedEvent p ) {
				if ( p.previousPresence == null ) {
					account.xmpp.getConnection().addConnectionListener( connectionListener );
				}
				asyncAppendToChatHistory(account.jid, "- You changed your status to "+GOIMIcons.getShowTextForPresence(account.xmpp.getOwnPresence()),false,"","* ");
			}
		};
		account.xmpp.ownPresenceChanged.addListener(ownPresenceChangeListener);
		connectionListener = new ConnectionListener() {
			public void connectionClosed() {
				getDisplay().asyncExec( new Runnable() { public void run() {
					appendToChatHistory( account.jid, " - You disconnected from the Jabber Server", false, "", "* ");
				}});
			}
			public void connectionClosedOnError(Exception e ) {
				connectionClosed();
			}
		};
		account.xmpp.getConnection().addConnectionListener( connectionListener );
		this.addListener( SWT.Dispose, new Listener() {
			public void handleEvent( Event e ) {
				if ( account != null && account.xmpp != null ) {
					if ( account.xmpp.getConnection() != null ) {
						account.xmpp.getConnection().removeConnectionListener( connectionListener );
					}
					account.xmpp.ownPresenceChanged.removeListener(ownPresenceChangeListener);
				}
				
			}
		});
	}
	
	public void init( GOIMAccount account_, GOIMChatObject chat_) {
		this.account = account_;
		this.chat = chat_;
		RosterEntry entry = account.xmpp.getRoster().getEntry(chat.getJID());
		if ( entry == null ) {
			entry = account.xmpp.getRoster().getEntry(StringUtils.parseBareAddress(chat.getJID()));
		}
		final FormToolkit tk = GOIMPlugin.getFormToolkit(ChatBrowserGUI.this.getDisplay());
		// Initial Entry 
		final Section entrySection = ContactList.createRosterEntry(tk, account, account.xmpp.getRoster(),
				chatParticipantStatus, entry, chat.getJID());

		if ( rosterListener != null ) {
			System.err.println("RosterListener != null ?! error ?!");
			account.xmpp.getRoster().removeRosterListener(rosterListener);
		}
		
		account.xmpp.getRoster().addRosterListener(rosterListener = new RosterListener() {
			public void entriesAdded( Collection entries ) {}
			public void entriesDeleted( Collection entries ) {}
			public void entriesUpdated( Collection entries ) {}
			public void presenceChanged( final String jid ) {
				final String id = StringUtils.parseBareAddress(jid);
				if ( chat.getJID().startsWith(id) ) {
					chatParticipantStatus.getDisplay().asyncExec(new Runnable() {
						public void run() {
							ContactList.updateRosterEntryPresence(tk,account, id, entrySection );
							appendToChatHistory(jid, "changed his status to "+GOIMIcons.getShowTextForPresence(account.xmpp.getRoster().getPresence(jid)), false, "", "* ");
						}
					});
				}
			}
		});
		this.addListener(SWT.Dispose, new Listener() {
			public void handleEvent( Event e ) {
				System.out.println("Disposing ChatBrowserGUI");
				if ( account != null &&
					 account.xmpp != null &&
					 account.xmpp.getRoster() != null ) 
					account.xmpp.getRoster().removeRosterListener(rosterListener);
			}
		});
		generalInit();
	}
	private RosterListener rosterListener;
	
	/**
	 * Informs the change listeners and shows the message in the history.
	 */
	private void addMessageToHistory(final String jid, final Message message, final boolean alreadyHandled) {
		ElteroEvent elteroEvent = new ElteroEvent( jid );
		elteroEvent.setParam(EVENT_PARAM_ALREADYHANDLED, alreadyHandled);
		changeListener.fireEvent( elteroEvent );
		
		topComposite.getDisplay().asyncExec(new Runnable() {
			public void run() {
				String packetId = message.getPacketID();
				DelayInformation delay = (DelayInformation)message.getExtension("x", "jabber:x:delay");
				Date date = null;
				if ( delay == null ) date = new Date();
				else {
					date = delay.getStamp();
				}
				String msg = escapeMessageString(message.getBody());
				msg = msg.replaceAll("(http://[^ ]+)", "<a href=\"$1\">$1</a>");
				
				if ( chatHistory == null ) {
					appendToChatHistory(jid, msg, true, packetId, null, date );
					
				} else {
					Iterator i = XHTMLManager.getBodies(message);
					boolean usesXHTML = false;
					if ( i != null && i.hasNext() ) {
						String test = (String)i.next();
						test = test.replaceAll("[\r\n]{1,2}", "").replace('"', '\'');
						msg = test;
						usesXHTML = true;
					}
					if ( emoticons != null ) {
						for ( IconSetExtension.IconDef iconDef : emoticons.getIcons() ) {
							String url = emoticons.rootpath+"/"+iconDef.image;
							for ( String r : iconDef.text ) {
								r = escapeMessageString(r);
								if ( chatHistory == null ) {
									System.out.println("replacing all "+r+" with "+url);
									msg = msg.replace( r , "<img href='"+url+"'></img>");
								} else {
									msg = msg.replace(r, "<img src='"+url+"' />");
								}
							}
						}
					}
					usesXHTML = true;
					String prefix = null;
					if ( msg.startsWith("/me ") ) {
						prefix = "* ";
						msg = msg.substring(4);
					}
					appendToChatHistory(jid, msg, usesXHTML, packetId, prefix, date );
				}
			}
		});
	}
	
	/**
	 * Returns true if the given jid belongs to the own account.
	 */
	public boolean isMe(String jid) {
		if ( chat != null ) {
			return StringUtils.parseBareAddress(jid).equals(StringUtils.parseBareAddress(account.jid));
		}
		return false;
	}
	
	public void processMessage(Message message, boolean alreadyHandled) {
		// Set the chat JID to the full jid
		if ( chat != null &&
			 ! message.getFrom().equals(chat.getJID()) &&
			 StringUtils.parseBareAddress(message.getFrom()).equals(chat.getJID()) ) { 
			 chat.setJID(message.getFrom());
		}
		MessageEvent event = getMessageEvent(message);
		if ( message.getBody() != null ) {
			setStatusLabelText("");
			lastMessageEventRequest = event;
			lastReceivedMessage =  message;
			sentComposing = false;
			addMessageToHistory(message.getFrom(),message, alreadyHandled);
		} else {
			if ( event == null ) return;
			if ( event.isComposing() ) {
				setStatusLabelText("User is composing a reply" );
			} else if ( event.isDisplayed() ) {
				setStatusLabelText("Your Message was displayed." );
			} else if ( event.isDelivered() ) {
				setStatusLabelText("Your Message was delivered." );
			} else if ( event.isCancelled() ) {
				setStatusLabelText("User cancelled reply." );
			} else if ( event.isOffline() ) {
				setStatusLabelText("Your Message was stored for offline delivery" );
			} else {
				setStatusLabelText("");
			}
		}
		
	}
	
	// returns one of the MessageEvent Extensions from the message or null
	protected MessageEvent getMessageEvent(Message message) {
		PacketExtension extension = 
			message.getExtension( messageEvent.getElementName(), messageEvent.getNamespace() );
		if ( extension != null && extension instanceof MessageEvent ) {
			return (MessageEvent)extension;
		}
		else return null;
	}
	
	
	public void addChangeListener( ElteroListener<ElteroEvent> listener ) {
		changeListener.addListener( listener );
	}
	void asyncAppendToChatHistory( final String jid, final String msg, final boolean usesXHTML, final String packetId, final String prefix) {
		topComposite.getDisplay().asyncExec(new Runnable() {
			public void run() {
				appendToChatHistory(jid, msg, usesXHTML, packetId, prefix);
			}
		});
	}
	void appendToChatHistory( final String jid, final String msg, final boolean usesXHTML, final String packetId, final String prefix) {
		appendToChatHistory( jid, msg, usesXHTML, packetId, prefix, null );
	}
	private void appendToChatHistory( final String jid, String msg, final boolean usesXHTML, final String packetId, final String prefix, final Date date ) {
		String jiddisplay = jid;
		if ( chat == null ) {
			jiddisplay = StringUtils.parseResource(jid);
			if ( jiddisplay.equals("")) jiddisplay = jid;
		} else {
			Roster roster = account.xmpp.getRoster();
			if ( roster != null ) {
				RosterEntry entry = roster.getEntry(StringUtils.parseBareAddress(jid));
				if ( entry != null && entry.getName() != null )
					jiddisplay = entry.getName();
			}
		}

		if ( chatHistory == null ) {
			// Form based history
			final FormText text = tk.createFormText(historyForm.getBody(),true);
			if ( isMe(jid) )
				text.setColor("jidcolor", text.getDisplay().getSystemColor(SWT.COLOR_RED));
			else 
				text.setColor("jidcolor", text.getDisplay().getSystemColor(SWT.COLOR_BLUE));
			
			if ( emoticons != null ) {
				for ( IconSetExtension.IconDef def : emoticons.getIcons() ) {
					for ( String iconstr : def.text ) {
						if ( msg.contains(iconstr) ) {
							String newMsg = msg.replace( iconstr, 
									"<img href=\""+def.image+"\" />");
							msg = newMsg;
							text.setImage(def.image, def.getImage());
						}
					}
				}
			}
			

			StringBuffer fullText = new StringBuffer("<form><p>");
			fullText.append("<b>"+historyDateFormat.format(date==null?new Date() : date)+"</b> ");
			fullText.append("<span color=\"jidcolor\">");
			if ( prefix == null ) {
				fullText.append(" &lt;"+jiddisplay+"&gt; ");
			} else {
				fullText.append(prefix+jiddisplay);
			}
			fullText.append("</span> ");
			fullText.append(msg);
			fullText.append("</p></form>");
			System.out.println("Text: "+fullText.toString());
			text.setText(fullText.toString(),true,false);
			
			text.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));
			historyForm.reflow(true);
			historyForm.setOrigin(0,text.getLocation().y);
			
		} else {
			StringBuffer script = new StringBuffer()
					.append("var toAdd = document.createElement(\"p\");")
					.append("var date = document.createElement(\"span\");")
					.append("var date_a = document.createElement(\"a\");");
			if ( packetId != null )
				script.append("date_a.setAttribute(\"name\",\"msg"+escapeScriptString(packetId)+"\");");
			script.append("var from = document.createElement(\"span\");")
					.append("var from_a = document.createElement(\"a\");")
					.append("from_a.setAttribute(\"href\",\"user://"+escapeScriptString(jid)+"\");")
					.append("var message = document.createElement(\"span\");")
					.append("date.className = \"date\";")
					.append("from.className = \"from\";")
					.append("message.className = \"message\";")
					.append("date_a.appendChild(document.createTextNode(\""+historyDateFormat.format(date==null?new Date() : date)+"\"));")
					.append("date.appendChild(date_a);")
					.append("from_a.appendChild(document.createTextNode(\""+(prefix==null?"<":prefix)+escapeScriptString(jiddisplay)+(prefix==null?">":"")+"\"));")
					.append("from.appendChild(from_a);");
			if ( isMe(jid) ) {
				script.append("from_a.className = \"myself\";");
			}
			msg = msg.replace("\\","\\\\").replace("\"","\\\"");
			if ( usesXHTML ) {
				script.append("message.innerHTML = \""+msg+"\";");
			} else {
				script.append("message.appendChild(document.createTextNode(\""+msg+"\"));");
			}
			script.append("toAdd.appendChild(date);")
					.append("toAdd.appendChild(from);")
					.append("toAdd.appendChild(message);")
					.append("document.getElementById(\"chathistory\").appendChild(toAdd);")
					.append("toAdd.scrollIntoView();");
			boolean result = chatHistory.execute(script.toString());
			if ( ! result ) {
				System.out.println("Script did not execute ?! "+script.toString());
			}
		}
	}
	
	// Escapes a value for use inside a double quoted script string
	private static String escapeScriptString( String value ) {
		if ( value == null ) return null;
		return value.replace("\\","\\\\").replace("\"","\\\"");
	}
	
	public void setCustomFocus() {
		System.out.println("setCustomFucos .. forwarding focus..");
		if ( ! chatInput.setFocus() ) System.out.println("setFocus returned false ?!");
	}
	
	protected Label statusLabel;
	private MessageEvent lastMessageEventRequest;
	private Message lastReceivedMessage;
	private boolean sentComposing;
	
	protected void setStatusLabelText( final String text) {
		statusLabel.getDisplay().asyncExec(new Runnable() { public void run() {
			statusLabel.setText(text);
		}});
	}

	protected String selectedUser;
	protected ToolItem toolItemHistory;
	protected ToolItem toolItemVCard;
	
	/**
	 * Make current Selection in the Input bold
	 */
	private void makeInputSelectionBold() {
		Point range = chatInput.getSelectionRange();
		StyleRange style = new StyleRange();
		style.start = range.x;
		style.length = range.y;
		
		if ( style.fontStyle == SWT.BOLD )
			style.fontStyle = SWT.NONE;
		else style.fontStyle = SWT.BOLD;
		chatInput.setStyleRange(style);
		chatInput.setFocus();
	}
	
	/**
	 * Underline the selection in the input
	 */
	private void makeInputSelectionUnderlined() {
		Point range = chatInput.getSelectionRange();
		StyleRange style = new StyleRange();
		style.start = range.x;
		style.length = range.y;
		style.underline = ! style.underline;
		chatInput.setStyleRange(style);
		chatInput.setFocus();
		
	}
	
	public String escapeMessageString( String msg ) {
        StringBuffer buf = new StringBuffer();

        char[] block = null;
        int last = 0;
        int size = msg.length();
        
        StringBuffer entityBuf = new StringBuffer();
        
        int i = 0;
        for (; i < size; i++) {
            String entity = null;

            char c = msg.charAt(i);
            int fakei = i;
            switch (c) {
                case '<':
                    entity = "&lt;";
                    break;
                case '>':
                    entity = "&gt;";
                    break;
                case '&':
                    entity = "&amp;";
                    break;
                case '"':
                    entity = "&quot;";
                    break;
                case '\r':
                case '\n':
                	// a \r\n or \n\r pair becomes a single line break
                	if ( i+1 < size ) {
                		char nextc = msg.charAt(i+1);
                		if ( ( nextc == '\r' || nextc == '\n' ) &&
                			 c != nextc )
                			fakei++;
                	}
                    entity = "<br/>"; 
                    break;
                case ' ':
                	// runs of two or more spaces are replaced by &nbsp; entities
                	if ( i+1 < size && msg.charAt(i+1) == (char)0x20 ) {
                		int j = 2;
                		while ( i+j < size && msg.charAt(i+j) == (char)0x20 ) {
                			j++;
                		}
	            		for ( int k = 0; k < j; k++ ) {
	            			entityBuf.append("&nbsp;");
	            		}
	            		entity = entityBuf.toString();
	            		entityBuf.setLength(0);
	            		fakei += j-1;
                	}
                	break;
            }

            if (entity != null) {
                if (block == null) {
                    block = msg.toCharArray();
                }
                buf.append(block, last, i - last);
                buf.append(entity);
                last = fakei + 1;
            }
            // skip the characters already consumed together with this one
            i = fakei;
        }

        if (last == 0) {
        	return msg;
        }
        if (last < size) {
            if (block == null) {
                block = msg.toCharArray();
            }
            buf.append(block, last, i - last);
        }
        return buf.toString();

	}
	public String getJID() {
		return chat.getJID();
	}


	public static final String EVENT_PARAM_ALREADYHANDLED = "alreadyhandled";
	
	static MessageEvent messageEvent = new MessageEvent();
	
}
