/*
 * Shows one conversation, either a one-to-one chat or a group chat room, with a history pane above
 * an input pane, and sends what the user types. The history is an embedded browser into which each
 * line is scripted, or a StyledText when the browser preference is off or no browser can be
 * created; the rendering methods choose by which of chatHistory and styledTextHistory exists. The
 * constructor builds the widgets, then one of the two init methods binds the account and either
 * chat or muc and registers XMPP listeners, each removed on dispose. Incoming packets enter
 * through processMessage, typed text leaves through sendUserInput, and both end in
 * appendToChatHistory on the UI thread.
 */
package net.eltero.goim.rcp.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.eltero.goim.rcp.GOIMPlugin;
import net.eltero.goim.rcp.beans.GOIMAccount;
import net.eltero.goim.rcp.extensionpoints.IChatGUI;
import net.eltero.goim.rcp.extensionpoints.IconSetExtensionPoint;
import net.eltero.goim.rcp.extensionpoints.IconSetExtensionPoint.IconSetExtension;
import net.eltero.goim.rcp.extensionpoints.IconSetExtensionPoint.IconSetExtension.IconDef;
import net.eltero.goim.rcp.history.HistoryViewer;
import net.eltero.goim.rcp.history.MessageHistory;
import net.eltero.goim.rcp.ui.chat.GOIMChatObject;
import net.eltero.goim.rcp.xmpp.StatusChangedEvent;
import net.eltero.libs.ElteroEvent;
import net.eltero.libs.ElteroListener;
import net.eltero.libs.ElteroListenerList;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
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
import org.eclipse.swt.custom.PaintObjectEvent;
import org.eclipse.swt.custom.PaintObjectListener;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.graphics.Image;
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
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.MessageEventManager;
import org.jivesoftware.smackx.XHTMLManager;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.jivesoftware.smackx.packet.MessageEvent;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.osgi.framework.Bundle;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * GUI to represent a listener that represents all communications of
 * one connection with a specific JID.
 */
public class ChatBrowserGUI extends Composite implements IChatGUI {

    /**
     * A clickable token found in the StyledText history: its text, its kind, and its start and end
     * offsets within the whole history text.
     */
    protected static class Word {
        public enum WordType {
            /**
             * Each kind carries the pattern that getWordTypeOfEvent runs over the space-delimited
             * token under the mouse: URL wants a scheme followed by ://, JID wants non-blank
             * characters other than angle brackets on both sides of an @, so the brackets around a
             * shown sender stay out of the match.
             */
            URL(Pattern.compile("\\w+://(\\S+.)+(?=[.\\s\\)$])")), JID(Pattern
                    .compile("[\\p{Graph}&&[^<>]]+?@[\\p{Graph}&&[^<>]]+"));

            private final Pattern pattern;

            WordType(Pattern pattern) {
                this.pattern = pattern;
            }

            public Pattern pattern() {
                return pattern;
            }
        }

        protected String word;

        protected WordType type;

        protected int start;

        protected int end;

        public Word(String word, WordType type, int start, int end) {
            super();
            this.word = word;
            this.type = type;
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Shared by all chats; formats each line's time stamp, e.g. 14:05:09 as [14:05:09].
     */
    public static SimpleDateFormat historyDateFormat = new SimpleDateFormat("[HH:mm:ss]");
    SashForm sashForm = null;
    /**
     * The browser history; stays null when the StyledText history is used, and that null is what
     * selects StyledText mode everywhere else.
     */
    private Browser chatHistory = null;
    private StyledText chatInput = null;

    protected GOIMAccount account;
    /**
     * The one-to-one conversation; null in a group chat, where muc is set instead, and many
     * methods branch on which of the two is set.
     */
    private GOIMChatObject chat;
    /** The room of a group chat; chat is null then. */
    private MultiUserChat muc;

    private Composite topComposite;

    private Composite bottomComposite;
    /**
     * Kept so that a second init can replace it and dispose can remove it from the roster.
     */
    private RosterListener rosterListener;
	/**
	 * Key of the boolean param on the events fired to changeListener, carrying processMessage's
	 * alreadyHandled flag.
	 */
	public static final String EVENT_PARAM_ALREADYHANDLED = "alreadyhandled";

	public GOIMChatObject getChat() {
		return chat;
	}

	/**
	 * Gets an event carrying the sender's JID for each message added to the history, fired before
	 * the message is shown.
	 */
	public ElteroListenerList<ElteroEvent,ElteroListener<ElteroEvent>> changeListener = new ElteroListenerList<ElteroEvent,ElteroListener<ElteroEvent>>();
    
    /**
     * Holds the partner's roster entry section; its parent, topComposite, carries the entry menu
     * under the key entryMenu that clicks on JIDs open.
     */
    protected Composite chatParticipantStatus = null;

	/**
	 * The active emoticon set, or null when there is none; replaced when the emoticonset
	 * preference changes and read afresh for each message and each paint.
	 */
	IconSetExtension emoticons = IconSetExtensionPoint.getActiveIconSet("emoticons");

	/**
	 * Passes focus that lands on the containers around the browser history on to the input.
	 */
	protected Listener focusInListener;

    protected Label statusLabel;

	/**
	 * The message-event request of the last received message with a body; with lastReceivedMessage
	 * and sentComposing it drives the composing notices sent from keyPressed.
	 */
	private MessageEvent lastMessageEventRequest;

	private Message lastReceivedMessage;

	/**
	 * Whether a composing notice is out for the current input; processMessage and a successful
	 * send reset it.
	 */
	private boolean sentComposing;
	private ScrolledForm historyForm;
	private FormToolkit tk;
	protected String selectedUser;
	protected ToolItem toolItemHistory;
	protected ToolItem toolItemVCard;

	/**
	 * Added to the connection in generalInit, added again when the own presence changes from none,
	 * and removed on dispose.
	 */
	ConnectionListener connectionListener;

	private StyledText styledTextHistory;

	/**
	 * Used only for its element name and namespace when getMessageEvent looks up the extension.
	 */
	static MessageEvent messageEvent = new MessageEvent();

	/**
	 * This is the default constructor
	 */
	public ChatBrowserGUI(Composite parent, int style) {
		super(parent, style);

        // Keeps emoticons current while this chat is open, so later lines and the paint listener
        // use the newly chosen set.
        final IPropertyChangeListener emoticonSetListener = new IPropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                if (event.getProperty().equals("emoticonset")) {
                    emoticons = IconSetExtensionPoint.getActiveIconSet("emoticons");
                }
            }
        };
        GOIMPlugin.getDefault().getMyPreferenceStore().addPropertyChangeListener(emoticonSetListener);
        // the store outlives the chat
        addListener(SWT.Dispose, new Listener() {
            public void handleEvent(Event event) {
                GOIMPlugin.getDefault().getMyPreferenceStore().removePropertyChangeListener(emoticonSetListener);
            }
        });
		
        // Created before initialize, because createChatHistory registers it on the containers.
        focusInListener = new Listener() {
            public void handleEvent(Event event) {
                System.out.println(event.widget.toString() + ".FocusIn ... forwarding focus to chatInput");
                if( !chatInput.setFocus() )
                {
                    System.out.println("setFocus returned false ?!");
                }
            }
        };
        
		// initialize creates the widgets and myInit then loads the page into the browser, which
		// has to happen before any line is scripted into it; an SWTError from either only leaves
		// an error dialog, and the fields not yet set stay null.
		try {
			initialize();
			myInit();
		} catch( SWTError error )
		{
			ErrorDialog.openError(getShell(), "Error while opening Chat Window", "Could not open Chat Window "+error.toString(), new Status(IStatus.ERROR, "net.eltero.goim.rcp", 0, "Error while opening Chat Window", error));
		}
	}

    protected void myInit() {
    	// Only the browser history needs a page; the StyledText history starts empty.
    	if( chatHistory == null )
    	{
    		return;
    	}
        Bundle bundle = Platform.getBundle("net.eltero.goim.rcp");
        /**
         * Read the history.css file and include all content in a style tag.
         */ 
        URL css = FileLocator.find(bundle, new Path("libs/chatbrowser/history.css"), null);
        // The page holds the stylesheet inline and an empty div with id chathistory, which each
        // appended line's script looks up by that id.
        StringBuffer html = new StringBuffer("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">") 
        			.append("<html><head><style type=\"text/css\"><!--\n");
        // Reads the stylesheet in chunks of up to 1024 bytes until read returns -1, turning each
        // chunk into text with the platform's default charset; a failed read leaves the page
        // without styles.
        try (InputStream in = css.openStream()) {
			byte buf[] = new byte[1024];
			int read;
			while( (read = in.read(buf)) > 0 )
				html.append(new String(buf,0,read));
		} catch (IOException e) {
			e.printStackTrace();
		}
		html.append("\n//--></style>");
        
        html.append("</head><body>")
        	.append("<div class=\"chathistory\" id=\"chathistory\">")
        	.append("</div>")
        .append("</body></html>");
        
        chatHistory.setText(html.toString());
    }

	protected void createBottomComposite() {
		bottomComposite = new Composite(sashForm, SWT.NONE);

        // The bottom composite has two columns: the status label and the tool bar share the first
        // row, and the input spans both columns below them.
        statusLabel = new Label(bottomComposite, SWT.NONE);
        statusLabel.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
        
        createButtonComposite();
        createChatInput();

        bottomComposite.setLayout(new GridLayout(2,false));		
	}

	/**
	 * Configures the chatGUI on the given composite.
	 */
	protected void createChatGUI(Composite parent) {
		// A vertical sash gives the history 70 and the input 30 parts of the height, and lets the
		// user move the split.
		sashForm = new SashForm(parent, SWT.VERTICAL);

		topComposite = new Composite(sashForm, SWT.NONE);
        GridLayout topCompositeLayout = new GridLayout();
        topCompositeLayout.marginHeight = 0;
        topComposite.setLayout(topCompositeLayout);
		
		// Order matters: the status composite is created first so it sits above the history in
		// topComposite's single column.
		createChatParticipantStatus();
		createChatHistory();

		createBottomComposite();

		sashForm.setWeights(new int[]{70,30});
	}

	protected void createChatInput() {
		// The input grows in both directions, starts 40 pixels high and spans both columns of the
		// bottom composite.
		GridData chatInputData = new GridData();
		chatInputData.grabExcessHorizontalSpace = true;
		chatInputData.grabExcessVerticalSpace = true;
		chatInputData.heightHint = 40;
		chatInputData.horizontalAlignment = GridData.FILL;
		chatInputData.horizontalSpan = 2;
		chatInputData.verticalAlignment = GridData.FILL;
		chatInputData.minimumHeight = 10;
		chatInputData.minimumWidth = 50;
		chatInput = new StyledText(bottomComposite, SWT.BORDER | SWT.V_SCROLL);
		chatInput.setLayoutData(chatInputData);
		// A typed line break is caught before it is inserted: Enter alone sends the input and
		// doit=false drops the break, while Alt or Shift with Enter keep it for a multi-line
		// message; CR LF, LF and CR all count.
		chatInput.addListener(SWT.Verify, new Listener() {
		    public void handleEvent(Event e) {
		        if( (e.text.equals("\r\n") || e.text.equals("\n") || e.text.equals("\r")) && (e.stateMask & SWT.ALT) == 0 && (e.stateMask & SWT.SHIFT) == 0)
		        {
		            sendUserInput();
		            chatInput.setFocus();
		            e.doit = false;
		        }
		      }
		});
        // Alt+S sends as well; the composing branch is tried only when this one does not apply.
        chatInput.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
                if ((e.stateMask & SWT.ALT) != 0 && e.keyCode == 's')
                {
                    sendUserInput();
                }
                // Ctrl combinations are left to the bold and underline shortcuts below
                else if( lastReceivedMessage != null && lastMessageEventRequest != null && lastMessageEventRequest.isComposing() && (e.stateMask & SWT.CTRL) == 0 )
                {
                    // Composing notices go only to a partner whose last message asked for them:
                    // the first key on a non-empty input sends composing, the first key on an
                    // empty input after that withdraws it, and sentComposing keeps either from
                    // repeating on every key. Both notices carry the packet id of the last
                    // received message and go to its sender.
                    if( chatInput.getText().equals("") )
                    {
                        if( sentComposing )
                        {
                            sentComposing = false;
                            
                            Message reply = new Message(lastReceivedMessage.getFrom());
                            MessageEvent replyEvent = new MessageEvent();
                            replyEvent.setPacketID(lastReceivedMessage.getPacketID());
                            replyEvent.setComposing(false);
                            reply.addExtension(replyEvent);
                            account.xmpp.getConnection().sendPacket(reply);
                        }
                    }
                    else
                    {
                        if( !sentComposing )
                        {
                            sentComposing = true;
                            
                            Message reply = new Message(lastReceivedMessage.getFrom());
                            MessageEvent replyEvent = new MessageEvent();
                            replyEvent.setPacketID(lastReceivedMessage.getPacketID());
                            replyEvent.setComposing(true);
                            reply.addExtension(replyEvent);
                            account.xmpp.getConnection().sendPacket(reply);
                        }                        
                    }
                }
                else if((e.stateMask & SWT.CTRL) != 0 && e.keyCode == 'b')
                {
                    // Ctrl+B and Ctrl+U toggle the style of the selected input, the same as the
                    // tool bar buttons.
                    makeInputSelectionBold();
                }
                else if((e.stateMask & SWT.CTRL) != 0 && e.keyCode == 'u')
                {
                    makeInputSelectionUnderlined();
                }
			}
		});
	}

	/**
	 * This method initializes this
	 */
	protected void initialize() {
		// FillLayout lets the sash fill this composite; 400 by 200 is only the starting size until
		// the parent lays it out.
		this.setLayout(new FillLayout());
		
		createChatGUI(this);
		
		setSize(new Point(400, 200));
        layout(true);
	}

	/**
	 * Finds the word under the mouse in the StyledText history: from the character offset under
	 * the pointer it walks back to the last space and forward to the next, and runs each WordType
	 * pattern over that token; a JID match, tried last, replaces a URL match. Returns null over a
	 * space, when neither pattern matches, or when no character lies under the pointer, which
	 * getOffsetAtLocation signals with IllegalArgumentException.
	 */
	private Word getWordTypeOfEvent(MouseEvent e) {
		try
		{
			
			int offset = styledTextHistory.getOffsetAtLocation(new org.eclipse.swt.graphics.Point(e.x, e.y));
			String text = styledTextHistory.getText();
			
			if( text.charAt(offset) == ' ' )
				return null;
			
			// For the history text hi name@host ok with the pointer on the m at offset 5, i walks
			// back to the space at 2 and ends at 3, index is 12, the token is name@host, and the
			// JID word spans offsets 3 to 12.
			int i = offset;
			while(i > 0) {
				if( text.charAt(i) == ' ' ) {
					i++;
					break;
				}
				i--;
			}
			int index = text.indexOf(' ', offset);
			if( index < 0 )
				index = text.length();
			String substr = text.substring(i,index);
			Word word = null;
			for(Word.WordType type :Word.WordType.values() ) {
				Matcher matcher = type.pattern().matcher(substr);
				if( matcher.find() ) {
					word = new Word(matcher.group(), type, i+matcher.start(), i+matcher.end());
				}
			}
			return word;
		
		}
		catch (IllegalArgumentException ex)
		{
			return null;
		}
	}

	/**
	 * Builds the plain StyledText history: read-only, wrapping, with a 5 pixel margin. Words that
	 * getWordTypeOfEvent recognises get a hand cursor and a tool tip, a click on another user's
	 * JID opens the entry menu, and emoticon ranges are drawn as images by the paint object
	 * listener.
	 */
	private void createStyledTextChatHistory() {
		
		
		styledTextHistory = new StyledText(topComposite, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.WRAP | SWT.READ_ONLY);
		GridData gridData = new GridData(GridData.FILL, GridData.FILL, true, true);
		gridData.horizontalIndent = 5;
		gridData.verticalIndent = 5;
		styledTextHistory.setLayoutData(gridData);
		StyledTextHelper.setLeftMargin(styledTextHistory, 5);
		// Both cursors are made here for this widget, so its dispose listener frees them.
		final Cursor defaultCursor = new Cursor(topComposite.getDisplay(), SWT.CURSOR_ARROW);
		final Cursor handCursor = new Cursor(topComposite.getDisplay(), SWT.CURSOR_HAND);
		styledTextHistory.setCursor(defaultCursor);
		styledTextHistory.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				defaultCursor.dispose();
				handCursor.dispose();
			}
		});
		styledTextHistory.addMouseListener(new MouseListener() {
			public void mouseUp(MouseEvent e) {
			}
			public void mouseDown(MouseEvent e) 
			{
				// Only JIDs react to a click, and only when they are not the own JID; URLs just
				// get the hand cursor. The menu comes from topComposite, where the roster entry
				// section or group chat init put it, and the roster entry passed may be null for a
				// JID not in the roster.
				Word word = getWordTypeOfEvent(e);
				if( word != null ) {
					if( word.type == Word.WordType.JID ) {
						if( !isMe(word.word) ) {
							ContactList.EntryMenu menu = (ContactList.EntryMenu) chatParticipantStatus.getParent().getData("entryMenu");
							RosterEntry entry = account.xmpp.getRoster().getEntry(StringUtils.parseBareAddress(word.word));
							menu.open(account, entry, word.word);
						}
					}
				}
			}
			public void mouseDoubleClick(MouseEvent e) {
			}
		});
		styledTextHistory.addMouseMoveListener(new MouseMoveListener() {
			public void mouseMove(MouseEvent e) {
				try
				{
					// The cursor and tool tip follow the pointer on every move, falling back to
					// the arrow when no word lies under it.
					Word word = getWordTypeOfEvent(e);
					if( word != null) {
						styledTextHistory.setCursor(handCursor);
						styledTextHistory.setToolTipText(word.word);
					} else {
						styledTextHistory.setCursor(defaultCursor);
						styledTextHistory.setToolTipText(null);
					}
					
				} catch(IllegalArgumentException ex) {
					styledTextHistory.setCursor(defaultCursor);
					ex.printStackTrace();
				}
			}
		});
		
		// Called for ranges carrying GlyphMetrics, which appendToChatHistory sets on emoticon
		// texts; the range's text picks the icon, and the image is drawn with its bottom on the
		// line's baseline: y plus the line ascent minus the glyph ascent (the image height), e.g.
		// line ascent 20 and a 16 pixel image draw it 4 pixels below the line's top.
		styledTextHistory.addPaintObjectListener(new PaintObjectListener() {
			public void paintObject(PaintObjectEvent event) {
				if( emoticons == null )
					return;
				GC gc = event.gc;
				StyleRange style = event.style;
				// getText's end offset is inclusive
				String text = styledTextHistory.getText(style.start, style.start+style.length-1);
				for(IconDef icon : emoticons.getIcons()) {
					for(String iconstr : icon.text) {
						if( iconstr.equals(text) ) {
							gc.drawImage(icon.getImage(), event.x, event.y + event.ascent - style.metrics.ascent);
						}
					}
				}
			}
		});
	}

	/**
	 * Three columns filling the width; in a chat, init fills it with the partner's roster entry.
	 */
	protected void createChatParticipantStatus() {
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		GridData participantStatusData = new GridData();
		participantStatusData.grabExcessHorizontalSpace = true;
		participantStatusData.verticalAlignment = GridData.CENTER;
		participantStatusData.horizontalAlignment = GridData.FILL;
		chatParticipantStatus = new Composite(topComposite, SWT.NONE);
		chatParticipantStatus.setLayoutData(participantStatusData);
		chatParticipantStatus.setLayout(gridLayout);
	}

	/**
	 * Creates the Chat History window. We try to use a browser widget to 
	 * show XHTML messages. If that fails, or the user disabled the browser widget,
	 * we only display normal text using the StyledText Widget.
	 * 
	 * @see ChatBrowserGUI#createStyledTextChatHistory()
	 */
	private void createChatHistory() {

		// The preference is read once, when the chat opens, so changing it affects only chats
		// opened afterwards.
		if( !GOIMPlugin.getDefault().getMyPreferenceStore().getBoolean("chat_use_browser_widget") )
		{
			createStyledTextChatHistory();
			return;
		}
		
		try {
			// With chatHistory left null after the fallback, every later method works in
			// StyledText mode.
			chatHistory = new Browser(topComposite, SWT.NONE);
		} catch (SWTError e) {
			// This will happen if a suitable browser widget can't be found
			// on the system.
			createStyledTextChatHistory();
			return;
		}
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessVerticalSpace = true;
		chatHistory.setLayoutData(gridData);
		chatHistory.addLocationListener(new LocationAdapter() {
			@Override
			public void changing(LocationEvent event) {
				System.out.println("hmm.. "+event.data+" ... "+event.location + " ... "+chatHistory.getUrl());

				if( event.location.startsWith("user://") )
				{
					event.doit = false;
					String user = event.location.substring("user://".length());
					if( chat != null && StringUtils.parseBareAddress(user).equals(StringUtils.parseBareAddress(chat.getJID())) )
					{
						ContactList.EntryMenu menu = (ContactList.EntryMenu) chatParticipantStatus.getParent().getData("entryMenu");
						menu.open(account, account.xmpp.getRoster().getEntry(StringUtils.parseBareAddress(user)), null);
					}
				}
				else if( event.location.startsWith("http://") )
				{
					try {
						PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(new URL(event.location));
					} catch( Exception e)
					{
						e.printStackTrace();
						throw new RuntimeException(e);
					}
					event.doit = false;
				}
			}
		});
		chatHistory.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				System.out.println("Data: "+e.data);
			}
		});
		Menu menu = new Menu(chatHistory.getShell(), SWT.POP_UP);
		menu.addListener(SWT.Show, new Listener() {
			public void handleEvent(Event event) {
			}
		});
		chatHistory.setMenu(menu);
		// Focus reaching the history area or this composite goes on to the input, and the browser
		// hands it back the same way when it gains focus, so typing always lands in the input.
		topComposite.addListener(SWT.FocusIn, focusInListener );
		sashForm.addListener(SWT.FocusIn, focusInListener );
		addListener(SWT.FocusIn, focusInListener );
		chatHistory.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				System.out.println("chatHistory: gained focus .. giving it up..");
				if( !chatInput.setFocus() )
				{
					System.out.println("setFocus returned false ?!");
				}
			}
			public void focusLost(FocusEvent e) {
			}
		});
	}

	private void createButtonComposite()
	{
        // Fills the second column of the first row with a cool bar holding two tool bars: history,
        // vCard, an emoticon drop-down when the active set has icons, bold and underline, and a
        // separate Send bar. The history and vCard buttons read chat, so group chat init disables
        // them.
        GridData buttonGridData = new GridData();
       
        buttonGridData.grabExcessHorizontalSpace = false;
        buttonGridData.verticalAlignment = GridData.CENTER;
        buttonGridData.horizontalAlignment = GridData.END;

        CoolBar buttonCoolBar = new CoolBar(bottomComposite, SWT.FLAT);
        buttonCoolBar.setLayoutData(buttonGridData);
        
        ToolBar toolBar = new ToolBar(buttonCoolBar, SWT.FLAT);
        
        toolItemHistory = new ToolItem(toolBar, SWT.PUSH);
        toolItemHistory.setImage(GOIMIcons.getImage(GOIMIcons.CONTACT_HISTORY));
        toolItemHistory.setToolTipText("Open Chat History");
        toolItemHistory.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				HistoryViewer
						.showHistoryOf(
								account,
								StringUtils.parseBareAddress(chat.getJID()));
			}
        });
        
        toolItemVCard = new ToolItem(toolBar, SWT.PUSH);
        toolItemVCard.setImage(GOIMIcons.getImage(GOIMIcons.CONTACT_VCARD));
        toolItemVCard.setToolTipText("Show VCard");
        toolItemVCard.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				new vCardGUI(account, StringUtils.parseBareAddress(chat.getJID()));
			}
        });

        // The drop-down shows the set's first icon; choosing it opens a resizable shell of 150 by
        // 200 pixels at the item's top left listing every icon under its first text, and losing
        // focus closes that shell, so a click elsewhere dismisses it.
        if( emoticons != null && emoticons.getIcons().size() > 0 )
        {
            ToolItem toolItemSmileys = new ToolItem(toolBar, SWT.DROP_DOWN);
            IconDef icon = emoticons.getIcons().get(0);
            toolItemSmileys.setImage(icon.getImage());
            toolItemSmileys.setToolTipText("Add Emoticon");
            toolItemSmileys.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					
					Rectangle bounds = ((ToolItem)event.widget).getBounds();
					org.eclipse.swt.graphics.Point loc = toolBar.toDisplay(bounds.x, bounds.y);
					
					final Shell shell = new Shell(toolBar.getShell(), SWT.BORDER | SWT.RESIZE );
					shell.setBounds(loc.x, loc.y, 150, 200);
					shell.setLayout(new FillLayout());
					final Tree tree = new Tree(shell, SWT.BORDER);
					for(IconDef iconDef : emoticons.getIcons()) {
						TreeItem item = new TreeItem(tree, SWT.NONE);
						item.setImage(iconDef.getImage());
						item.setText(iconDef.text.get(0));
						item.setData("text", iconDef.text.get(0));
					}					
					shell.open();
					tree.forceFocus();
					// A row is picked by a click or Enter, not by a mere selection: GTK selects the
					// first row when the tree gets the focus.
					Listener pick = new Listener() {
						public void handleEvent(Event event) {
							// MouseUp carries a point that may fall outside every row, giving
							// null; DefaultSelection, from Enter or a double click, carries the
							// item itself.
							TreeItem item = event.type == SWT.MouseUp ? tree.getItem(new Point(event.x, event.y)) : (TreeItem) event.item;
							if( item == null )
								return;
							String text = (String) item.getData("text");
							chatInput.insert(text);
							// Moves the caret to the selection start plus the text's length, e.g.
							// to 7 after inserting a three-character text at offset 4.
							chatInput.setSelection(chatInput.getSelection().x+text.length());
							shell.close();
						}
					};
					tree.addListener(SWT.MouseUp, pick);
					tree.addListener(SWT.DefaultSelection, pick);
					tree.addListener(SWT.FocusOut, new Listener() {
						public void handleEvent(Event event) {
							shell.close();
						}});
				}});
        }
        
        ToolItem toolItemBold = new ToolItem(toolBar, SWT.PUSH);
        toolItemBold.setToolTipText("Make Selected Text Bold");
        toolItemBold.setImage(GOIMIcons.getImage(GOIMIcons.CHATWINDOW_BOLD));
        ToolItem toolItemUnderline = new ToolItem(toolBar, SWT.PUSH);
        toolItemUnderline.setToolTipText("Make Selected Text Underlined");
        toolItemUnderline.setImage(GOIMIcons.getImage(GOIMIcons.CHATWINDOW_UNDERLINE));
        
        // Each cool item is sized to its packed tool bar, and the cool bar's width hint is their
        // sum plus 30 pixels, e.g. 120 and 50 give 200.
        int totalx = 0;
        CoolItem coolItem = new CoolItem(buttonCoolBar, SWT.NONE);
        coolItem.setControl(toolBar);
        toolBar.pack();
        org.eclipse.swt.graphics.Point size = toolBar.getSize();
        size = coolItem.computeSize(size.x, size.y);
        totalx += size.x;
        coolItem.setMinimumSize(size);
        coolItem.setPreferredSize(size);
        
        ToolBar sendToolBar = new ToolBar(buttonCoolBar, SWT.FLAT);
        ToolItem toolItemSend = new ToolItem(sendToolBar, SWT.PUSH);
        toolItemSend.setToolTipText("Send Input");
        toolItemSend.setText("Send");
        
        CoolItem sendCoolItem = new CoolItem(buttonCoolBar, SWT.NONE);
        sendCoolItem.setControl(sendToolBar);
        sendToolBar.pack();
        size = sendToolBar.getSize();
        size = sendCoolItem.computeSize(size.x, size.y);
        totalx += size.x;
        sendCoolItem.setMinimumSize(size);
        sendCoolItem.setPreferredSize(size);
        			
        buttonGridData.widthHint = totalx+30;
        buttonCoolBar.pack();
		        
        toolItemBold.addSelectionListener(new SelectionAdapter() {
        	@Override
                public void widgetSelected(SelectionEvent e) {
        		makeInputSelectionBold();
        	}
        });

        toolItemUnderline.addSelectionListener(new SelectionAdapter() {
        	@Override
                public void widgetSelected(SelectionEvent e) {
        		makeInputSelectionUnderlined();
        	}
        });

        toolItemSend.addSelectionListener(new SelectionAdapter() {
        	@Override
                public void widgetSelected(SelectionEvent e) {
        		sendUserInput();
				chatInput.setFocus();
        	}
        });
        

	}
	
	/**
	 * Sends the input as one message: the plain text as body and, when any style ranges exist, an
	 * XHTML-IM body built from them. Nothing happens when no message can be created, and an empty
	 * input is cleared without sending.
	 */
	protected void sendUserInput()
	{
		Message msg = createMessage();
		if( msg != null )
		{
			String input = chatInput.getText();
			if( input.equals("") )
			{
				chatInput.setText("");
				return;
			}
			
			// Walks the style ranges in order, escaping the unstyled text between them and
			// wrapping each styled run in a span with matching CSS; e.g. hi there with a bold
			// range at 3 of length 5 gives hi followed by a span with font-weight:bold around
			// there.
			StringBuffer xhtmlText = null;
			StyleRange[] ranges = chatInput.getStyleRanges();
			if( ranges != null && ranges.length > 0 )
			{
				int lastposition = 0;
				xhtmlText = new StringBuffer();
				for(StyleRange range :ranges )
				{
					if( range.start > lastposition )
					{
						appendToXHTMLText(xhtmlText, input.substring(lastposition, range.start));
						lastposition = range.start;
					}
					StringBuffer style = new StringBuffer();
					if( (range.fontStyle & SWT.BOLD) != 0 )
					{
						style.append("font-weight:bold;");
					}
					if( (range.fontStyle & SWT.ITALIC) != 0 )
					{
						style.append("font-style:italic;");						
					}
					if( range.underline )
					{
						style.append("text-decoration:underline;");
					}
					if( range.strikeout )
					{
						style.append("text-decoration:line-through;");
					}
					xhtmlText.append("<span style=\"").append(style).append("\">");
					appendToXHTMLText(xhtmlText, input.substring(range.start, range.start+range.length));
					xhtmlText.append("</span>");
					
					lastposition = range.start+range.length;
				}
				if( input.length() > lastposition )
				{
					appendToXHTMLText(xhtmlText, input.substring(lastposition));
				}					
			}
			
			// Asks the receiver for displayed and composing notices; when they come back,
			// processMessage shows them in the status label.
			MessageEventManager.addNotificationsRequests(msg, false, /* deliveredNotifications */ false, /* displayedNotifications */ true, /* composingNotifications */ true);

			msg.setBody(input);
			if( xhtmlText != null )
			{
                // an XHTML-IM body is a body element in the XHTML namespace
                XHTMLManager.addBody(msg, "<body xmlns=\"http://www.w3.org/1999/xhtml\">"+xhtmlText+"</body>");
			}
			try {
				sendMessage(msg);
			} catch (XMPPException e) {
				e.printStackTrace();
				// the input stays for another try
				ErrorDialog.openError(getShell(), "Error while sending Message", "Could not send the message: "+e.getLocalizedMessage(), new Status(IStatus.ERROR, "net.eltero.goim.rcp", 0, "Error while sending Message", e));
				return;
			}
			
			// Only a one-to-one chat adds the sent message itself, under the account's JID; a room
			// echoes it back through the message listener from init, which adds it then.
			if( chat != null )
			{
				addMessageToHistory(account.jid, msg, false);
			}
			// After a successful send the text, composing flag and styles are reset, so the next
			// key starts a fresh composing notice.
			chatInput.setText("");
			sentComposing = false;
			chatInput.setStyleRanges(new StyleRange[0]);
		}
	}

	/**
	 * Which of chat and muc is set depends on the init that ran; chat is preferred when both are.
	 */
	protected Message createMessage() {
		if( chat == null )
		{
			return muc.createMessage();
		}
		return chat.createMessage();
	}

	/**
	 * @param msg
	 * @throws XMPPException 
	 */
	protected void sendMessage(Message msg) throws XMPPException {
		if( chat != null )
		{
			chat.sendMessage(msg);
		}
		else
		{
			muc.sendMessage(msg);
		}
	}

	/**
	 * Escapes XML characters and turns each line separator into a line break element, e.g. a<b
	 * followed by a line separator becomes a&lt;b<br />.
	 */
	protected void appendToXHTMLText(StringBuffer xhtmlText, String string) {
		xhtmlText.append(StringUtils.escapeForXML(string).replace(GOIMPlugin.LINESEPARATOR, "<br />"));
	}

	/**
	 * Registers the listeners both init methods share: a history note when the own presence
	 * changes and one when the connection closes, normally or on error. Both are removed on
	 * dispose, guarded against a missing xmpp object or connection.
	 */
	protected void generalInit()
	{		
		ElteroListener<StatusChangedEvent> ownPresenceChangeListener = new ElteroListener<StatusChangedEvent>() {
			public void handleEvent(StatusChangedEvent event) {
					if( event.previousPresence == null )
					{
						/* add our ConnectionListener if we weren't connected so far */
						account.xmpp.getConnection().addConnectionListener(connectionListener);
					}
					// asyncAppendToChatHistory posts the note to the UI thread, so this listener
					// may run on any thread.
					asyncAppendToChatHistory(account.jid, "- You changed your status to "+GOIMIcons.getShowTextForPresence(account.xmpp.getOwnPresence()), false, "", "* ");
			}
		};
		account.xmpp.ownPresenceChanged.addListener(ownPresenceChangeListener);

		// connectionListener is a field, so the presence listener above, which reads it only when
		// it runs, gets this object.
		connectionListener = new ConnectionListener() {
			public void connectionClosed() {
				getDisplay().asyncExec(new Runnable() {
                    public void run() {
                    	appendToChatHistory(account.jid, " - You disconnected from the Jabber Server", false, "", "* ");
                    }
                });
			}
			public void connectionClosedOnError(Exception e) {
				connectionClosed();
			}};
		account.xmpp.getConnection().addConnectionListener(connectionListener);

		addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				if( account != null && account.xmpp != null )
				{
					if( account.xmpp.getConnection() != null )
					{
						account.xmpp.getConnection().removeConnectionListener(connectionListener);
					}					
					account.xmpp.ownPresenceChanged.removeListener(ownPresenceChangeListener);
				}
			}
		});		
	}
	
	/**
	 * Binds the GUI to a one-to-one chat: shows the partner's roster entry in the status area,
	 * follows the partner's presence and registers the shared listeners. The entry is looked up by
	 * the chat's JID as given, then by its bare JID, and may stay null for a partner not in the
	 * roster.
	 */
	public void init(GOIMAccount account, GOIMChatObject chat) {
		this.account = account;
		this.chat = chat;
		
		RosterEntry entry = account.xmpp.getRoster().getEntry(chat.getJID());
		if( entry == null )
		{
			entry = account.xmpp.getRoster().getEntry(StringUtils.parseBareAddress(chat.getJID()));
		}
		final FormToolkit tk = GOIMPlugin.getFormToolkit(getDisplay());
		final Section entrySection = ContactList.createRosterEntry(tk, account, account.xmpp.getRoster(), chatParticipantStatus, entry, chat.getJID());
		// A listener left from an earlier init is removed first, so the roster never holds two
		// from one GUI.
		if( rosterListener != null )
		{
			System.err.println("RosterListener != null ?! error ?!");
			account.xmpp.getRoster().removeRosterListener(rosterListener);
		}
		account.xmpp.getRoster().addRosterListener(rosterListener = new RosterListener() {
			public void presenceChanged(final String jid) {
				final String id = StringUtils.parseBareAddress(jid);
				// Matches presences whose bare JID is a prefix of the chat's JID, e.g. name@host
				// for a chat with name@host/home; roster callbacks come from the connection's
				// thread, so the update is posted to the UI thread.
				if( chat.getJID().startsWith(id) )
				{
					chatParticipantStatus.getDisplay().asyncExec(new Runnable() {
						public void run() {
							// a participant added to the roster since the chat opened has an entry now;
							// one without an entry is left out, as the contact list's caller does
							if (entrySection.getData("rosterEntry") == null)
								entrySection.setData("rosterEntry", account.xmpp.getRoster().getEntry(id));
							if (entrySection.getData("rosterEntry") != null)
								ContactList.updateRosterEntryPresence(tk, account, id, entrySection);
							appendToChatHistory(jid, "changed his status to "+GOIMIcons.getShowTextForPresence(account.xmpp.getRoster().getPresence(jid)), false, "", "* ");
						}
					});
				}
			}
			public void entriesAdded(Collection addresses) {
			}
			public void entriesUpdated(Collection addresses) {
			}
			public void entriesDeleted(Collection addresses) {
			}
		});
		
		// The roster outlives this GUI, so its listener is removed on dispose.
		addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				System.out.println("Disposing ChatBrowserGUI");
				if( account != null && account.xmpp != null && account.xmpp.getRoster() != null )
				{
					account.xmpp.getRoster().removeRosterListener(rosterListener);
				}
			}
		});
		generalInit();
	}

	/**
	 * Opens the GUI on a group chat room: shows the room's messages (its echo of our own ones
	 * too) and sends into the room. History and vCard belong to one-to-one chats only.
	 */
	public void init(GOIMAccount account, MultiUserChat muc) {
		this.account = account;
		this.muc = muc;
		// Both buttons read chat, which is null in a room.
		toolItemHistory.setEnabled(false);
		toolItemVCard.setEnabled(false);
		// the menu that a click on a JID in the history opens (in a chat, createRosterEntry makes it)
		topComposite.setData("entryMenu", new ContactList.EntryMenu(topComposite));
		final PacketListener messageListener = new PacketListener() {
			public void processPacket(Packet packet) {
				// Every room message, own echoed ones included, goes through processMessage like a
				// chat message, with alreadyHandled false.
				processMessage((Message) packet, false);
			}
		};
		muc.addMessageListener(messageListener);
		// closing the room window leaves the room
		addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				ChatBrowserGUI.this.muc.removeMessageListener(messageListener);
				try {
					ChatBrowserGUI.this.muc.leave();
				} catch (IllegalStateException e) {
					// the connection that joined the room is closed, and the room was left with it
				}
			}
		});
		generalInit();
	}

	/**
	 * Records a received or sent message and shows it. The change event fires first on the calling
	 * thread; a one-to-one message is stored in MessageHistory with the delay stamp of a delayed
	 * message or else the current time; the display work is posted to the UI thread, which reads
	 * the delay stamp again for the shown time.
	 */
	private void addMessageToHistory(final String jid, final Message message, boolean alreadyHandled) {
		final ElteroEvent elteroEvent = new ElteroEvent(jid);
		elteroEvent.setParam(EVENT_PARAM_ALREADYHANDLED, alreadyHandled);
		changeListener.fireEvent(elteroEvent);
		if( chat != null )
		{
			DelayInformation delay = (DelayInformation)message.getExtension("x", "jabber:x:delay");
			MessageHistory.add(account, chat.getJID(), jid, message.getBody(), delay == null ? new Date() : delay.getStamp());
		}
		topComposite.getDisplay().asyncExec(new Runnable() {
			public void run() {
	            String packetId = message.getPacketID();
				DelayInformation delay = (DelayInformation)message.getExtension("x", "jabber:x:delay");
                Date date = null;
                if( delay == null )
                {
                	date = new Date();
                }
                else
                {
                	date = delay.getStamp();	
                }
                
                String msg = null;
                if( styledTextHistory != null )
                	msg = message.getBody();
                else {
                	msg = escapeMessageString(message.getBody());
                	msg = msg.replaceAll("(http://[^ ]+)", "<a href=\"$1\">$1</a>");
                }
                if( chatHistory == null )
                {
                	// StyledText mode prefers the first XHTML body, which appendToChatHistory
                	// parses into style ranges, and turns a leading /me into the * prefix, so /me
                	// waves shows as * name waves.
                	if( styledTextHistory != null ) {
                		Iterator i;
                		i = XHTMLManager.getBodies(message);                		
                		boolean usesXHTML = false;
                		if( i != null && i.hasNext() ) {
                			msg = (String) i.next();
                			usesXHTML = true;
                		}
                		
                		String prefix = null;
                		if( msg.startsWith("/me ") ) {
                			prefix = "* ";
                			msg = msg.substring(4);
                		}
                		
                		appendToChatHistory(jid, msg, usesXHTML, packetId, prefix, date);                		
                	} else {
	                	appendToChatHistory(jid, msg, true, packetId, null, date);
                	}
                }
                else
                {
	                Iterator i = XHTMLManager.getBodies(message);
	                boolean usesXHTML = false;
	                if( i != null && i.hasNext() )
	                {
	                	// only the sender's XHTML-IM elements and styles reach the page, else the plain text
	                	msg = sanitizeXHTML((String) i.next(), msg).replaceAll("[\r\n]{1,2}", "").replace('"', '\'');
	                	usesXHTML = true;
	                }
	                
	                // Each emoticon text is escaped the same way as the message, so a text
	                // containing < matches its &lt; form, and each occurrence becomes an image
	                // element pointing into the icon set's root path.
	                if( emoticons != null ) {
	                	for(IconDef iconDef : emoticons.getIcons()) {
	                		String url = emoticons.rootpath+"/"+iconDef.image;
		                	for(String r : iconDef.text) {
		                		r = escapeMessageString(r);
			                	if( chatHistory == null )
			                	{
			                		System.out.println("replacing all "+r+" with "+url);
			                		msg = msg.replace(r, "<img href='"+url+"'></img>");
			                	}
			                	else
			                	{
			                		msg = msg.replace(r, "<img src='"+url+"' />");
			                	}
		                	}
	                	}
	                }
	                // After escaping and image insertion the text is markup in every case, so it
	                // is set as innerHTML.
	                usesXHTML = true;
	
	                
	        		String prefix = null;
	        		if( msg.startsWith("/me ") ) {
	        			prefix = "* ";
	        			msg = msg.substring(4);
	        		}
	                
	        		appendToChatHistory(jid, msg, usesXHTML, packetId, prefix, date);
                }
            }
		});
	}

	/**
	 * Compares bare JIDs, so any resource of the own account counts; in a group chat it always
	 * returns false.
	 */
	public boolean isMe(String jid) {
		if( chat != null )
		{
			return StringUtils.parseBareAddress(jid).equals(StringUtils.parseBareAddress(account.jid));
		}
		return false;
	}
	
	/**
	 * Handles each incoming message from the chat or room listener. A message with a body clears
	 * the status line, becomes the reference for composing notices and is added to the history,
	 * and in a one-to-one chat a requested displayed notice is sent at once. A message without
	 * body only updates the status label from its message event, and is ignored without one.
	 */
	public void processMessage(Message message, boolean alreadyHandled) {
		// When the chat's JID is bare and a message comes from a full JID with that bare address,
		// the chat switches to it, e.g. name@host becomes name@host/home, so later messages go to
		// that resource.
		if( chat != null && 
				!message.getFrom().equals(chat.getJID()) && StringUtils.parseBareAddress(message.getFrom()).equals(chat.getJID()) )
		{
			chat.setJID(message.getFrom());
		}

		MessageEvent event = getMessageEvent(message);
		if( message.getBody() != null )
		{
			setStatusLabelText("");
			lastMessageEventRequest = event;
			lastReceivedMessage = message;
			sentComposing = false;
			addMessageToHistory(message.getFrom(), message, alreadyHandled);
			if( chat != null && event != null && event.isDisplayed() )
			{
				// the sender asked to learn when the message is displayed
				Message reply = new Message(message.getFrom());
				MessageEvent replyEvent = new MessageEvent();
				replyEvent.setPacketID(message.getPacketID());
				replyEvent.setDisplayed(true);
				reply.addExtension(replyEvent);
				account.xmpp.getConnection().sendPacket(reply);
			}
		}
		else
		{
			if( event == null )
			{
				return;
			}
			if( event.isComposing() )
			{
				setStatusLabelText("User is composing a reply");
			}
			else if( event.isDisplayed() )
			{
				setStatusLabelText("Your Message was displayed.");
			}
			else if(event.isDelivered() )
			{
				setStatusLabelText("Your Message was delivered.");
			}
			else if( event.isCancelled() )
			{
				setStatusLabelText("User cancelled reply.");
			}
			else if(event.isOffline() )
			{
				setStatusLabelText("Your Message was stored for offline delivery");
			}
			else
			{
				// no known event applies, so clear any previous status
				setStatusLabelText("");				
			}
		}
	}

	/**
	 * Looks up the extension by the prototype's element name and namespace; null when it is absent
	 * or not a MessageEvent.
	 */
	protected MessageEvent getMessageEvent(Message message) {
		PacketExtension extension = message.getExtension(messageEvent.getElementName(), messageEvent.getNamespace());
		if( extension != null && extension instanceof MessageEvent )
		{
			return (MessageEvent) extension;
		}
		return null;
	}
	
	/**
	 * Add a change listener to this class. 
	 */
	public void addChangeListener(ElteroListener<ElteroEvent> listener) {
		changeListener.addListener( listener );
	}
	
	/**
	 * 
	 * @param msg The message that is added XHTML safe..
	 */
	void asyncAppendToChatHistory(final String jid, final String msg, final boolean usesXHTML, final String packetId, final String prefix)
	{
		// For callers off the UI thread, since appendToChatHistory touches widgets.
		topComposite.getDisplay().asyncExec(new Runnable() {
			public void run() {
				appendToChatHistory(jid, msg, usesXHTML, packetId, prefix);
			}
		});
	}
	
	/**
	 * @param jid 
	 * @param msg The message that is added XHTML safe..
	 */
	void appendToChatHistory(String jid, String msg, boolean usesXHTML, String packetId, String prefix)
	{
		appendToChatHistory(jid, msg, usesXHTML, packetId, prefix, null);
	}

	/**
	 * @param jid
	 * @param date 
	 */
	private void appendToChatHistory(String jid, String msg, boolean usesXHTML, String packetId, String prefix, Date date) {
		String jiddisplay = jid;

		if( chat == null )
		{
			jiddisplay = StringUtils.parseResource(jid);
			if( jiddisplay.equals("") )
			{
				jiddisplay = jid;
			}
		}
		else
		{
			// let's see if we have a buddylist entry for this jid - and if so, we display its name
			Roster roster = account.xmpp.getRoster();
			if( roster != null )
			{
				RosterEntry entry = roster.getEntry(StringUtils.parseBareAddress(jid));
				if( entry != null )
				{
					if( entry.getName() != null )
					{
						jiddisplay = entry.getName();
					}
				}
			}
		}

		if( chatHistory == null )
		{	
			if( styledTextHistory == null ) {
				FormText text =	tk.createFormText(historyForm.getBody(), true);

				if( isMe(jid) )
				{
					text.setColor("jidcolor", text.getDisplay().getSystemColor(SWT.COLOR_RED));
				}
				else
				{
					text.setColor("jidcolor", text.getDisplay().getSystemColor(SWT.COLOR_BLUE));
				}
		
				if( emoticons != null ) {
					for(IconDef def : emoticons.getIcons() ) {
						for(String iconstr: def.text ) {
							if( msg.contains(iconstr) ) {
								msg = msg.replace(iconstr, "<img href=\""+def.image+"\" />");
								// def.image is constant -> every url points to getImage();
								text.setImage(def.image, def.getImage() );
							}
						}
					}
				}
		
				StringBuffer fullText = new StringBuffer("<form><p>");
				fullText.append("<b>").append(historyDateFormat.format(date==null?new Date():date)).append("</b> ");
				fullText.append("<span color=\"jidcolor\">");
				if( prefix == null )
				{
					fullText.append(" &lt;").append(jiddisplay).append("&gt; ");
				} else {
					fullText.append(prefix).append(jiddisplay);
				}
				fullText.append("</span> ");
				fullText.append(msg);				
				fullText.append("</p></form>");
			
				System.out.println("Text: "+fullText.toString());
				text.setText(fullText.toString(), true, false);
                
				text.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));
				historyForm.reflow(true);
				
                // Scroll to show this item
                historyForm.setOrigin(0, text.getLocation().y);

			} else {
				// Lines after the first start on a new line, appended before any offset is taken.
				// The date and sender get bold ranges, the sender red for own messages and blue
				// for others; msgStart points just after the date, so the emoticon scan below
				// covers the sender and the message.
				if( styledTextHistory.getText().length() > 0 ) {
					styledTextHistory.append("\n");
				}
				String historydate = historyDateFormat.format(date==null?new Date():date)+" ";
				String prefixtext = prefix==null?("<"+jiddisplay+"> "):(prefix+jiddisplay+" ");
				
				StyleRange dateRange = new StyleRange();
				dateRange.start = styledTextHistory.getText().length();
				dateRange.length = historydate.length();
				dateRange.fontStyle = SWT.BOLD;
				
				int msgStart = styledTextHistory.getText().length()+historydate.length();
				
				StyleRange range = new StyleRange();
				range.start = dateRange.start+dateRange.length;
				range.length = prefixtext.length();
				if( isMe(jid) )
				{
					range.foreground = styledTextHistory.getDisplay().getSystemColor(SWT.COLOR_RED);
				}
				else
				{
					range.foreground = styledTextHistory.getDisplay().getSystemColor(SWT.COLOR_BLUE);
				}
				range.fontStyle = SWT.BOLD;
				
				styledTextHistory.append(historydate+prefixtext);
	
				styledTextHistory.setStyleRange(dateRange);
				styledTextHistory.setStyleRange(range);
				// The XHTML is wrapped in one body element so that several top-level elements
				// parse as one document; the handler appends the text with its styles itself.
				if( usesXHTML )
				{
					SAXParserFactory fac = SAXParserFactory.newInstance();
					try {
						SAXParser parser = fac.newSAXParser();
						parser.parse(new InputSource(new StringReader("<body>"+msg+"</body>")), new ParseXHTMLForStyledText(styledTextHistory));
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} 
				}
				else
				{
					styledTextHistory.append(msg);
				}
				
				String text = styledTextHistory.getText();
				text = text.substring(msgStart, text.length());
                if( emoticons != null )
                {
                	for(IconDef def : emoticons.getIcons() ) {
                		for(String iconstr : def.text ) {
                			// Each occurrence of each emoticon text in the new line gets a range
                			// whose GlyphMetrics reserve the image's height and width, the width
                			// shared over the text's characters by integer division, e.g. 5 per
                			// character for a 16 pixel image and a three-character text; the paint
                			// listener then draws the image there.
                			for(int index = text.indexOf(iconstr); index >= 0; index = text.indexOf(iconstr, index+iconstr.length())) {
                				StyleRange iconRange = new StyleRange();
                				iconRange.start = msgStart+index;
                				iconRange.length = iconstr.length();
                				Image image = def.getImage();
                				Rectangle rect = image.getBounds();
                				iconRange.metrics = new GlyphMetrics(rect.height, 0, rect.width/iconstr.length());
                				System.out.println("Width: "+rect.width/iconstr.length());
                				styledTextHistory.setStyleRange(iconRange);
                			}
                		}
                	}
                }
				// Scrolls to the end only when nothing is selected, so a user's selection is not
				// moved by a new line.
				if( styledTextHistory.getSelectionText().length() == 0 ) {
					styledTextHistory.setSelection(styledTextHistory.getText().length());
				}
			}			
		}
		else
		{
			StringBuffer script = new StringBuffer();
            
			script.append("var toAdd = document.createElement(\"p\");");
			script.append("var date = document.createElement(\"span\");");
			script.append("var date_a = document.createElement(\"a\");");

            if( packetId != null )
            	script.append("date_a.setAttribute(\"name\",\"msg").append(escapeScriptString(packetId)).append("\");");
			
            script.append("var from = document.createElement(\"span\");");
            script.append("var from_a = document.createElement(\"a\");");
            script.append("from_a.setAttribute(\"href\",\"user://"+escapeScriptString(jid)+"\");");
            script.append("var message = document.createElement(\"span\");");
            
            script.append("date.className = \"date\";");
            script.append("from.className = \"from\";");
            script.append("message.className = \"message\";");
            
            script.append("date_a.appendChild(document.createTextNode(\""+historyDateFormat.format(date==null?new Date():date)+"\"));");			
            script.append("date.appendChild(date_a);");
            
			// The sender is a text node, so <name> shows as written; a prefix replaces the angle
			// brackets, e.g. * name.
			script.append("from_a.appendChild(document.createTextNode(\""+(prefix==null?"<":prefix)+escapeScriptString(jiddisplay)+(prefix==null?">":"")+"\"));");
			script.append("from.appendChild(from_a);");
            
            if( isMe(jid) ) {
            	script.append("from_a.className = \"myself\";");
            }
            
            // Backslashes first, then quotes, so the message survives inside the script's string
            // literal; XHTML then goes in as markup and plain text as a text node.
            msg = msg.replace("\\", "\\\\");
            msg = msg.replace("\"", "\\\"");
            
			if( usesXHTML )
			{
                script.append("message.innerHTML = \""+msg+"\";");				
			}
			else
			{
                script.append("message.appendChild(document.createTextNode(\""+msg+"\"));");
			}
			
			script.append("toAdd.appendChild(date);");
			script.append("toAdd.appendChild(from);");
			script.append("toAdd.appendChild(message);");
			script.append("document.getElementById(\"chathistory\").appendChild(toAdd);");
			script.append("toAdd.scrollIntoView();");
			// execute returns false when the script does not run; only the script is printed then.
			boolean result = chatHistory.execute(script.toString());
			if( !result )
			{
				System.out.println("Script did not execute ?! "+script.toString());
			}
		}
	}
	
	/**
	 * Turns a parsed XHTML body into text and style ranges appended to a StyledText. A stack holds
	 * one style per open element, each a copy of its parent's with the element's style attribute
	 * added, so nesting combines styles: bold inside underline is both. Only bold, underline,
	 * line-through and italic or oblique are read.
	 */
	public static class ParseXHTMLForStyledText extends DefaultHandler {

		List<StyleRange> styleStack;
		private StyledText text;

		public ParseXHTMLForStyledText(StyledText text) {
			this.text = text;
			styleStack = new ArrayList<StyleRange>();
			// The bottom entry is the plain style for text outside any element; it stays, since
			// each endElement pops what its startElement pushed.
			styleStack.add(new StyleRange());
		}
		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// push new style on top which inherits from the last one
			StyleRange range = styleStack.get(styleStack.size()-1);
			range = (StyleRange) range.clone();
			styleStack.add(range);
			
			String style = attributes.getValue("", "style");
			if( style != null )
			{
				// Declarations split on semicolons and each into property and value, whitespace
				// around both separators dropped, e.g. font-weight : bold gives font-weight and
				// bold.
				String[] styles = style.split("\\s*;\\s*");
				for(String s :styles) {
					String[] args = s.split("\\s*:\\s*");
					if( args.length >= 2 )
					{
						if( "font-weight".equals(args[0]) )
						{
							if( "bold".equals(args[1]) )
							{
								range.fontStyle |= SWT.BOLD;
							}
						}
						else if( "text-decoration".equals(args[0]) )
						{
							if( "underline".equals(args[1] ) )
							{
								range.underline = true;
							}
							else if( "line-through".equals(args[1]) )
							{
								range.strikeout = true;
							}
						}
						else if( "font-style".equals(args[0]) )
						{
							if( "italic".equals(args[1]) || "oblique".equals(args[1]) )
							{
								range.fontStyle |= SWT.ITALIC;
							}
						}
					}
				}
			}
		}
		
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// Each run of characters is appended with a copy of the current style, starting at the
			// text length before appending; a parser may report one text as several runs, each
			// getting its own range.
			StyleRange range = styleStack.get(styleStack.size()-1);
			int startPos = text.getText().length();
			text.append(new String(ch, start, length));
			StyleRange newRange = (StyleRange) range.clone();
			newRange.start = startPos;
			newRange.length = length;
			text.setStyleRange(newRange);
		}
		
		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			// remove the last style (and get down to parent)
			styleStack.remove(styleStack.size()-1);
		}
	}

	/**
	 * Rebuilds a received XHTML body for the browser history from the XHTML-IM elements, their style
	 * properties (none of which loads anything) and http links alone; the text is escaped. Other
	 * elements leave only their text.
	 */
	public static class SanitizeXHTML extends DefaultHandler {
		/**
		 * Elements kept with their tags; all others, the wrapping body among them, leave only
		 * their text.
		 */
		static final List<String> ELEMENTS = Arrays.asList("a", "blockquote", "br", "cite", "code", "em", "li", "ol", "p", "pre", "q", "span", "strong", "ul");
		/**
		 * Style properties kept, compared by name after trimming and lower-casing.
		 */
		static final List<String> STYLES = Arrays.asList("background-color", "color", "font-family", "font-size", "font-style", "font-weight", "margin-left", "margin-right", "text-align", "text-decoration");
		StringBuffer html = new StringBuffer();

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			if (!ELEMENTS.contains(qName))
				return;
			html.append('<').append(qName);
			String style = attributes.getValue("style");
			if (style != null) {
				StringBuffer kept = new StringBuffer();
				// E.g. color: red; position: absolute keeps only color: red; kept declarations
				// keep their own spelling.
				for (String declaration : style.split(";"))
					if (STYLES.contains(declaration.split(":")[0].trim().toLowerCase()))
						kept.append(declaration).append(';');
				appendAttribute("style", kept.toString());
			}
			String href = attributes.getValue("href");
			if (qName.equals("a") && href != null && href.startsWith("http://"))
				appendAttribute("href", href);
			html.append('>');
		}

		private void appendAttribute(String name, String value) {
			// Values are quoted with single quotes, so besides XML escaping each single quote
			// becomes &#39;.
			if (value != null)
				html.append(' ').append(name).append("='").append(StringUtils.escapeForXML(value).replace("'", "&#39;")).append('\'');
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			html.append(StringUtils.escapeForXML(new String(ch, start, length)));
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			// br is written only as an opening <br>; every other kept element gets its closing
			// tag.
			if (ELEMENTS.contains(qName) && !qName.equals("br"))
				html.append("</").append(qName).append('>');
		}
	}

	/**
	 * The sanitized XHTML body, or plain when it is not well-formed XML.
	 */
	static String sanitizeXHTML(String xhtml, String plain) {
		// A body that is not well-formed makes the parser throw, and the caller's escaped plain
		// text is shown instead.
		SanitizeXHTML handler = new SanitizeXHTML();
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xhtml)), handler);
		} catch (Exception e) {
			return plain;
		}
		return handler.html.toString();
	}

	public void setCustomFocus() {
        System.out.println("setCustomFucos .. forwarding focus..");
        if( !chatInput.setFocus() )
        {
            System.out.println("setFocus returned false ?!");
        }
	}

	/**
	 * Message events arrive on the connection's thread, so the label is set on the UI thread.
	 */
	protected void setStatusLabelText(final String text) {
		statusLabel.getDisplay().asyncExec(new Runnable() {
			public void run() {
				// A notice may arrive just after the chat was closed.
				if (statusLabel.isDisposed()) return;
				statusLabel.setText(text);
			}
		});		
	}

	/**
	 * A copy of the input's style where the selection starts, so that a toggle keeps the other style.
	 */
	private StyleRange inputStyleOfSelection(org.eclipse.swt.graphics.Point range) {
		// range holds offset and length; with nothing selected there is no style to copy, and an
		// unstyled offset yields a new default style, so a toggle keeps the other attributes
		// already there.
		StyleRange style = range.y > 0 ? chatInput.getStyleRangeAtOffset(range.x) : null;
		return style == null ? new StyleRange() : (StyleRange) style.clone();
	}

	private void makeInputSelectionBold() {
		org.eclipse.swt.graphics.Point range = chatInput.getSelectionRange();
		StyleRange style = inputStyleOfSelection(range);
		style.start = range.x;
		style.length = range.y;
		// Bold is removed only when the style is exactly bold; any other font style is replaced by
		// bold.
		if( style.fontStyle == SWT.BOLD )
		{
			style.fontStyle = SWT.NORMAL;
		}
		else
		{
			style.fontStyle = SWT.BOLD;
		}
		chatInput.setStyleRange(style);
		chatInput.setFocus();
	}

	private void makeInputSelectionUnderlined() {
		org.eclipse.swt.graphics.Point range = chatInput.getSelectionRange();
		StyleRange style = inputStyleOfSelection(range);
		style.start = range.x;
		style.length = range.y;
		style.underline = !style.underline;
		chatInput.setStyleRange(style);
		chatInput.setFocus();
	}

	/**
	 * Escapes backslashes and double quotes for use inside a JavaScript string literal.
	 */
	private static String escapeScriptString(String s) {
		// Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
		// are not doubled again.
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

    /**
     * Escapes a plain message for HTML: quote, ampersand and angle brackets become entities, a
     * line break (CR, LF, or a CR LF or LF CR pair) becomes one <br/>, and a run of two or more
     * spaces becomes as many &nbsp;, while a single space stays. Returns msg itself when nothing
     * needed escaping.
     */
    public String escapeMessageString(String msg)
    {
        StringBuffer buf = new StringBuffer();
        char[] block = null;
        int i = 0;
        int last = 0;
        int fakei = 0;
        int size = msg.length();
        StringBuffer entityBuf = new StringBuffer();
        for (i = 0; i < size; i=fakei,i++)
        {
            String entity = null;
            char c = msg.charAt(i);
            // fakei marks the last character the current entity replaces; the loop resumes after
            // it, skipping the second half of a break pair or the rest of a run of spaces.
            fakei = i;
            switch (c)
            {
                case '"':
                    entity = "&quot;";
                    break;
                case '&':
                    entity = "&amp;";
                    break;
                case '<':
                    entity = "&lt;";
                    break;
                case '>':
                    entity = "&gt;";
                    break;
                case '\n':
                case '\r':
                    if( i+1 < size )
                    {
                        char nextc = msg.charAt(i+1);
                        if( (nextc == '\r' || nextc == '\n') && c != nextc )
                        {
                            fakei++;
                        }
                    }
                    entity = "<br/>";
                    break;
                case ' ':
                    if( i+1 < size && msg.charAt(i+1) == ' ' )
                    {
                        // j counts the spaces in the run: for a, two spaces, b, j is 2, fakei
                        // moves to 2 and last to 3, giving a&nbsp;&nbsp;b.
                        int j = 2;
                        while (i+j < size && msg.charAt(i+j) == ' ') j++;
                        
                        for( int k=0; k < j; k++ )
                            entityBuf.append("&nbsp;");
                        entity = entityBuf.toString();
                        entityBuf.setLength(0);
                        
                        fakei+=(j-1);
                    }
            }
            if (entity != null)
            {
                // The unchanged characters from last up to the current one are copied before the
                // entity.
                if (block == null) block = msg.toCharArray();
                buf.append(block, last, (i - last));
                buf.append(entity);
                last = (fakei + 1);
            }
        }
        // last stays 0 only when no entity was found, since each entity moves it past the
        // characters it replaced.
        if( last == 0 ) return msg;
        // Copies the tail after the last entity; i equals size once the loop has ended.
        if (last < size)
        {
            if (block == null) block = msg.toCharArray();
            buf.append(block, last, i-last);
        }
        return buf.toString();
    }

	/**
	 * The room's JID in a group chat, else the partner's JID, which processMessage may have
	 * changed to a full JID.
	 */
	public String getJID() {
		if( chat == null )
		{
			return muc.getRoom();
		}
		return chat.getJID();
	}
}
