/*
 * Builds an SWT and Eclipse Forms contact-list panel in one of three modes: a button chooser
 * (initWithout), all accounts of an account list, or a single account. Each account becomes a
 * collapsible section whose client holds one group section per roster group plus a trailing
 * "Default" group for unfiled entries. Each entry adds three controls to that group's three-column
 * grid: a presence icon, a title section and a games strip. Listeners on the account's xmpp object
 * move roster and presence changes onto the UI thread with asyncExec, then rebuild or patch these
 * widgets, and are removed when this control is disposed. init must run before loadList or
 * addAccountSection, because both use the form and toolkit it creates.
 */
package net.eltero.goim.rcp.ui;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;

import net.eltero.goim.rcp.GOIMPlugin;
import net.eltero.goim.rcp.beans.GOIMAbstractListEvent;
import net.eltero.goim.rcp.beans.GOIMAccount;
import net.eltero.goim.rcp.beans.GOIMAccountList;
import net.eltero.goim.rcp.beans.GOIMGameItem;
import net.eltero.goim.rcp.beans.GOIMRosterListener;
import net.eltero.goim.rcp.extensionpoints.GameAdapter;
import net.eltero.goim.rcp.extensionpoints.GameExtensionPoint;
import net.eltero.goim.rcp.extensionpoints.IContactListView;
import net.eltero.goim.rcp.extensionpoints.IGame;
import net.eltero.libs.ElteroEvent;
import net.eltero.libs.ElteroListener;

import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;


public class ContactList extends AbstractContactList implements IContactListView {
	
	/**
	 * Non-null only after initWithAccountList; managesAllAccounts and closeContactList choose the
	 * all-accounts branch on it.
	 */
	GOIMAccountList accountList;
	
	public GOIMAccountList getAccountList() {
		return accountList;
	}
	
	/**
	 * Set by initWithAccount; closeContactList unregisters with it when accountList is null.
	 */
	GOIMAccount account;
	/**
	 * Maps each shown account to its top-level section. Roster and presence callbacks look
	 * sections up here and stop when one is absent or disposed; delAccountSection removes entries.
	 */
	HashMap<GOIMAccount,Section> sections = new HashMap<GOIMAccount,Section>();
	
	/**
	 * Receives the mode switch from the chooser buttons and is the view registered with, and
	 * unregistered from, the plugin.
	 */
	IContactListView container;
	ScrolledForm form;
	FormToolkit tk;
	
	/**
	 * Set only by initWithout, so that the next init disposes the chooser buttons before it builds
	 * the form.
	 */
	boolean wasInit = false;
	
	static Class accountListClass;

	/**
	 * Builds no widgets; one of the init methods must follow.
	 */
	public ContactList(Composite parent, int style, IContactListView container) {
		super(parent, style);
		this.container = container;
	}
	
	/**
	 * Shows a vertical column of push buttons: the first for all accounts, then one per account in
	 * the preference account list.
	 */
	public void initWithout() {
		wasInit = true;
		this.setLayout(new RowLayout(SWT.VERTICAL));
		
		Button button = new Button(this,SWT.PUSH);
		button.setText("Manage all Accounts");
		
		// One listener serves every button and branches on the "account" data key. The first
		// button never sets it, so it reads null and picks all-accounts mode; the others pick
		// single-account mode.
		Listener listener = new Listener() {
			public void handleEvent(Event event) {
				GOIMAccount account = (GOIMAccount)event.widget.getData("account");
				if (account == null) {
					container.initWithAccountList(GOIMPlugin.getPreferenceObject(GOIMAccountList.class));
				} else {
					container.initWithAccount(account);
				}
			}
		};
		
		button.addListener(SWT.Selection, listener);
		
		for (GOIMAccount account : GOIMPlugin.getPreferenceObject(GOIMAccountList.class)) {
			button = new Button(this,SWT.PUSH);
			button.setText("Manage Account: " + account.name);
			button.setData("account", account);
			button.addListener(SWT.Selection, listener);
		}
	}
	
	/**
	 * Order matters: init creates the form, loadList fills it and subscribes to list changes, and
	 * only then is the container registered and the control laid out.
	 */
	public void initWithAccountList(GOIMAccountList accountList) {
		this.accountList = accountList;
		init();
		loadList();
		GOIMPlugin.getDefault().registerContactListOfAllAccounts(this.container);
		layout(true);
	}
	
	/**
	 * Adds only this account's section and does not listen for account-list changes; reflow
	 * resizes the scrolled form to the new content.
	 */
	public void initWithAccount(GOIMAccount account) {
		this.account = account;
		init();
		addAccountSection(account);
		GOIMPlugin.getDefault().registerContactList(account, this.container);
		form.reflow(true);
		layout(true);
	}
	
	/**
	 * True only when initWithAccountList stored a non-null list.
	 */
	public boolean managesAllAccounts() {
		if (accountList != null) {
			return true;
		} else {
			return false;
		}
	}
	
	public GOIMAccount getAccount() {
		return this.account;
	}
	
	/**
	 * Disposes any chooser buttons and swaps in a FillLayout so the scrolled form fills this
	 * control.
	 */
	protected void init() {
		if (wasInit) {
			for (Control control : getChildren()) {
				control.dispose();
			}
		}
		setLayout(new FillLayout());
		tk = GOIMPlugin.getFormToolkit(getDisplay());
		form = tk.createScrolledForm(this);
		// A single-column grid in the form body stacks the account sections vertically.
		GridLayout layout = new GridLayout();
		form.getBody().setLayout(layout);
		createMenu(form.getShell());
		
	}
	
	/**
	 * Does nothing outside all-accounts mode. Otherwise it adds a section per account, an end
	 * marker label, then a list-change subscription.
	 */
	protected void loadList() {
		if (accountList == null) {
			return;
 		}
		
		for (GOIMAccount acc : accountList) {
			addAccountSection(acc);
		}

		tk.createLabel(form.getBody(), "--- end contact list ---");
		form.reflow(true);
		
		// ADDED builds a new section, REMOVED disposes and forgets one, and MODIFIED retitles the
		// existing section with the account's name and jid. Each case relayouts the body. Sections
		// added later are appended after the end marker, because SWT places new children last.
		final ElteroListener<ElteroEvent> accountChangeListener = new ElteroListener<ElteroEvent>() {
			public void handleEvent(final ElteroEvent sevent) {
				GOIMAbstractListEvent event = (GOIMAbstractListEvent)sevent;
				switch (event.type) {
				case GOIMAbstractListEvent.ADDED:
					addAccountSection((GOIMAccount)event.source);
					form.getBody().layout();
					break;
				case GOIMAbstractListEvent.REMOVED:
					delAccountSection((GOIMAccount)event.source);
					form.getBody().layout();
					break;
				case GOIMAbstractListEvent.MODIFIED:
					GOIMAccount acc = (GOIMAccount)event.source;
					Section sec = sections.get(acc);
					sec.setText(acc.name);
					sec.setDescription(acc.jid);
					form.getBody().layout();
					break;
				}
			}
		};
		accountList.changeListenerList.addListener(accountChangeListener);
		
		// Unsubscribes when this control is disposed, so the account list stops calling into dead
		// widgets.
		addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				accountList.changeListenerList.removeListener(accountChangeListener);
			}
		});
		
	}

	/**
	 * Creates the account section collapsed, because EXPANDED is not among its styles.
	 */
	protected void addAccountSection(final GOIMAccount account) {
		
		Section accSec = tk.createSection(form.getBody(),Section.TITLE_BAR|Section.DESCRIPTION|Section.TWISTIE);
		Composite composite = tk.createComposite(accSec);
		accSec.setClient(composite);
		accSec.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		composite.setLayout(new GridLayout());
		// The section goes into the map before the roster fill below, because updateAccountRoster
		// finds the section through this map.
		sections.put(account, accSec);
		
		accSec.setText(account.name);
		accSec.setDescription(account.jid);
		
		// The own-presence icon sits in the title bar. Clicking it records this account in
		// activeAccount, then shows contextMenu.
		final Label image = new Label(accSec,SWT.NONE);
		image.setImage(GOIMIcons.getImageForPresence(null, account.xmpp.getOwnPresence()));
		accSec.setTextClient(image);
		
		image.addListener(SWT.MouseUp, new Listener() {
			public void handleEvent(Event event) {
				activeAccount = account;
				contextMenu.setVisible(true);
			}
		});
		
		// These callbacks may run on a non-UI thread, so each only queues its widget work on the
		// display thread.
		final ElteroListener<ElteroEvent> ownPresenceListener = new ElteroListener<ElteroEvent>() {
			public void handleEvent(ElteroEvent event) {
				form.getBody().getDisplay().asyncExec(new Runnable() {
					public void run() {
						// Queued updates may arrive after the list (or the section) is gone.
						if (image.isDisposed()) return;
						image.setImage(GOIMIcons.getImageForPresence(null, account.xmpp.getOwnPresence()));
					}
				});
			}
		};
		
		// rosterModified rebuilds the account's whole roster, while presenceChanged patches only
		// the rows of one contact.
		final GOIMRosterListener rosterListener = new GOIMRosterListener() {
			public void rosterModified() {
				form.getBody().getDisplay().asyncExec(new Runnable() {
					public void run() {
						updateAccountRoster(account);
						System.out.println("RosterModified (asyncExec): " + Thread.currentThread().toString());
					}
				});
			}
			public void presenceChanged(final String jid) {
				System.out.println("Presence Changed: " + Thread.currentThread().toString());
				form.getBody().getDisplay().asyncExec(new Runnable() {
					public void run() {
						// Removes any resource part before parseBareAddress; for example
						// "user@host/home" has its slash at index 9, leaving "user@host". A jid
						// without a slash is passed as is.
						int slash = jid.indexOf('/');
						String id = StringUtils.parseBareAddress(slash < 0 ? jid : jid.substring(0,slash));
						Section sec = sections.get(account);
						if (sec == null || sec.isDisposed()) return;
						Composite groups = (Composite)sec.getClient();
						// Walks account client, then group sections, then their children. Only
						// entry sections carry "rosterEntry" data, so icon labels and games strips
						// are skipped. A contact filed in several groups is updated in each one.
						for (Control group : groups.getChildren()) {
							if (group instanceof Section) {
								Section g = (Section)group;
								Composite entries = (Composite)g.getClient();
								for (Control entry : entries.getChildren()) {
									RosterEntry rosterEntry;
									if ((rosterEntry = (RosterEntry)entry.getData("rosterEntry")) == null)
										continue;
									if (rosterEntry.getUser().equals(id)) {
										updateRosterEntryPresence(tk, account, id, entry);
									}
								}
							}
						}
					}
				});
			}
		};
		
		// Subscribes only after the widgets above exist, then fills the roster once for the
		// current state.
		account.xmpp.ownPresenceChanged.addListener(ownPresenceListener);
		account.xmpp.rosterListener.addListener(rosterListener);
		
		updateAccountRoster(account);
		
		// The subscriptions are tied to disposal of the whole list, not of this section.
		addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				account.xmpp.ownPresenceChanged.removeListener(ownPresenceListener);
				account.xmpp.rosterListener.removeListener(rosterListener);
			}
		});
	}
	
	/**
	 * Returns early when the account has no roster. Otherwise it replaces the account client's
	 * group sections with fresh ones built from the current roster.
	 */
	protected void updateAccountRoster(GOIMAccount account) {
		Roster roster = account.xmpp.getRoster();
		if (roster == null) return;
		
		Iterator groups = roster.getGroups();
		Section sec = sections.get(account);
		// Queued updates may arrive after the list (or the section) is gone.
		if (sec == null || sec.isDisposed()) return;

		// Disposes only the Section children, which are the group sections. Disposing each one
		// also disposes its rows and, through its dispose listener, its shared EntryMenu.
		Control []controls = ((Composite)sec.getClient()).getChildren();
		for (int i = 0; i < controls.length; i++) {
			if (controls[i] instanceof Section) {
				controls[i].dispose();
			}
		}
		
		// One group section per roster group in iteration order. A contact in two groups gets a
		// row in each.
		while (groups.hasNext()) {
			RosterGroup group = (RosterGroup)groups.next();
			Section groupSec = createGroupSection((Composite)sec.getClient(), group.getName());
			
			Iterator entries = group.getEntries();
			while (entries.hasNext()) {
				RosterEntry entry = (RosterEntry)entries.next();
				createRosterEntry(tk, account, roster, (Composite)groupSec.getClient(), entry, null);
			}
		}
		
		// "Default" is always created, even with no unfiled entries; the create-group validator
		// rejects that name so the two cannot collide.
		Section defaultSec = createGroupSection((Composite)sec.getClient(), "Default");
		
		Iterator entries = roster.getUnfiledEntries();
		while (entries.hasNext()) {
			RosterEntry entry = (RosterEntry)entries.next();
			createRosterEntry(tk, account, roster, (Composite)defaultSec.getClient(), entry, null);
		}
		
		((Composite)sec.getClient()).layout(true);

		// Reflow lets the scrolled form recompute its scroll area after rows are added or removed.
		form.reflow(true);
	}
	
	/**
	 * Group sections start expanded. The three grid columns match the three controls that
	 * createRosterEntry adds per row.
	 */
	protected Section createGroupSection(Composite parent, String name) {
		Section groupSec = tk.createSection(parent,Section.TITLE_BAR|Section.EXPANDED|Section.TWISTIE);
		groupSec.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		groupSec.setText(name);
		Composite c;
		groupSec.setClient(c = tk.createComposite(groupSec));
		c.setLayout(new GridLayout(3,false));
		
		System.out.println("Creating Group: " + name);
		
		return groupSec;
	}
	
	/**
	 * Adds an icon label, a title section and a games strip to the group grid, and returns the
	 * section. entry may be null when jid is given; the row then shows the jid and has no presence
	 * or description.
	 */
	protected static Section createRosterEntry(FormToolkit tk, final GOIMAccount account, Roster roster, Composite parent, final RosterEntry entry, final String jid) {
		final Label label = new Label(parent,SWT.NONE); 
		Composite p = parent.getParent();
		
		// p is the group section. One EntryMenu is created lazily per group section and shared by
		// all its rows through the "entryMenu" data key.
		if (p.getData("entryMenu") == null) {
			p.setData("entryMenu", new EntryMenu(p));
		}
		Presence presence = null;
		// Looks presence up by the full user string first, then falls back to the bare address.
		if (roster != null && entry != null) {
			presence = roster.getPresence(entry.getUser());
			if (presence == null) 
				presence = roster.getPresence(StringUtils.parseBareAddress(entry.getUser()));
		}
		label.setImage(GOIMIcons.getImageForPresence(entry, presence));
		tk.adapt(label,false,false);
		
		final Section entrySec = tk.createSection(parent, Section.TITLE_BAR | Section.DESCRIPTION | Section.EXPANDED);
		
		// updateRosterEntryPresence and the presence callback read these data keys back.
		entrySec.setData("rosterEntry", entry);
		entrySec.setData("jid", jid);
		entrySec.setData("label", label);
		
		entrySec.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		// The title prefers the nickname, then the user address, then the jid for rows without an
		// entry.
		entrySec.setText(entry == null ? jid : (entry.getName() == null ? entry.getUser() : entry.getName()));
		if (entry != null)
			entrySec.setDescription(entry.getUser() + ": " + roster.getPresence(entry.getUser()));
		// Only the icon label reacts to clicks; the title section does not.
		label.addMouseListener(new MouseListener() {
			public void mouseDoubleClick(MouseEvent e) {
			}
			public void mouseDown(MouseEvent e) {
			}
			public void mouseUp(MouseEvent e) {
				System.out.println("mouseUp");
				// left button opens a chat, right or middle button opens the entry menu
				if ((e.stateMask & SWT.BUTTON1) != 0) {
					account.windowManager.createChatWindow(entry == null ? jid : entry.getUser());
				} else if ((e.stateMask & SWT.BUTTON3) != 0 || (e.stateMask & SWT.BUTTON2) != 0) {
					EntryMenu entryMenu = (EntryMenu)p.getData("entryMenu");
					String jid = (String)entrySec.getData("jid");
					entryMenu.open(account, (RosterEntry)entrySec.getData("rosterEntry"), jid);
				}
			} 
		});
		
		// The client reports zero height, so the section shows only its title and description.
		Composite l = new Composite(entrySec, SWT.NONE) {
			public Point computeSize(int wHint, int hHint, boolean changed) {
				return new Point(SWT.DEFAULT, 0);
			}
		};
		tk.adapt(l);
		entrySec.setClient(l);
		// The strip reports zero size while it has no game icons, so contacts without games take
		// no space in the third column.
		final Composite games = new Composite(parent, SWT.NONE) {
			public Point computeSize(int wHint, int hHint, boolean changed) {
				if (getChildren().length < 1)
					return new Point(0,0);
				else
					return super.computeSize(wHint, hHint, changed);
			}
		};
		tk.adapt(games);
		// Zero margins keep the icons flush with the grid cell.
		RowLayout gamesLayout = new RowLayout();
		gamesLayout.marginRight = 0;
		gamesLayout.marginLeft = 0;
		gamesLayout.marginTop = 0;
		gamesLayout.marginBottom = 0;
		games.setLayout(gamesLayout);
		GridData gamesData = new GridData();
		gamesData.minimumWidth = 1;
		gamesData.minimumHeight = 1;
		games.setLayoutData(gamesData);
		// Stored so that later presence updates can rebuild this strip's icons.
		entrySec.setData("gamesComposite", games);

		// Without a presence the strip stays empty.
		if (presence != null)
			updateRosterEntryPresenceExtensions(tk, presence, games);

		
		return entrySec;
		
	}


	/**
	 * One popup menu reused for many rows. open() stores the account, entry and jid that every
	 * item listener reads when selected, and rebuilds the group submenus.
	 */
	public static class EntryMenu {
		Menu entryMenu;
		GOIMAccount activeAccount;
		RosterEntry selectedEntry;
		String selectedJid;
		Menu addToGroup, removeFromGroup;
		/**
		 * Each group item carries its RosterGroup under "group", so one listener serves all items
		 * of the submenu.
		 */
		Listener addToGroupListener = new Listener() {
			public void handleEvent(Event event) {
				RosterGroup group = (RosterGroup)event.widget.getData("group");
				try {
					group.addEntry(selectedEntry);
				} catch (XMPPException e) {
					showAddToGroupError(e);
				}
			}
		}; 
		Listener removeFromGroupListener = new Listener() {
			public void handleEvent(Event event) {
				RosterGroup group = (RosterGroup)event.widget.getData("group");
				try {
					group.removeEntry(selectedEntry);
				} catch (XMPPException e) {
					e.printStackTrace();
				}
			}
		};
		private MenuItem addToRoster;
		private MenuItem addToGroupItem;
		private MenuItem removeFromGroupItem;
		private MenuItem userLabel;
		private MenuItem viewVCard;
		
		public EntryMenu(Composite p) {
			createEntryMenu(p);
		}

		/**
		 * Shared by the Add To Group items and New Group, so both report failures the same way.
		 */
		void showAddToGroupError(XMPPException e) {
			ErrorDialog.openError(entryMenu.getShell(), "Error while adding to Group", "Error while adding entry to group: "+e.toString(), new Status(Status.ERROR,"net.eltero.goim.rcp",0, "Error while Adding to Group", e));
			e.printStackTrace();
		}
		
		/**
		 * The fields are set before updateMenu, because updateMenu reads them to build the label
		 * and submenus.
		 */
		public void open(GOIMAccount account, RosterEntry entry, String jid) {
			this.activeAccount = account;
			this.selectedEntry = entry;
			this.selectedJid = jid;
			updateMenu();
			entryMenu.setVisible(true);
		}
		
		public Menu getMenu() {
			return entryMenu;
		}
		
		/**
		 * Builds the fixed items once. The per-group items are added by updateMenu each time the
		 * menu opens.
		 */
		private Menu createEntryMenu(Composite p) {
		
			entryMenu = new Menu(p.getShell(),SWT.POP_UP);
			// The shell owns the menu; it goes with the composite whose entries it serves.
			p.addListener(SWT.Dispose, new Listener() {
				public void handleEvent(Event event) {
					entryMenu.dispose();
				}
			});
			userLabel = new MenuItem(entryMenu,SWT.PUSH);
			userLabel.setText("");
			
			new MenuItem(entryMenu,SWT.SEPARATOR);

			MenuItem rename = new MenuItem(entryMenu,SWT.PUSH);
			rename.setText("Rename Contact");
			rename.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					// Pre-fills the current nickname, or the user address when there is none.
					// Cancel leaves the name unchanged.
					InputDialog dialog = new InputDialog(entryMenu.getShell(),"Rename Contact","Enter New Name for " + ((selectedEntry.getName() == null) ? selectedEntry.getUser() : selectedEntry.getName()),
							(selectedEntry.getName() == null) ? selectedEntry.getUser() : selectedEntry.getName(), null);
					dialog.setBlockOnOpen(true);
					if(dialog.open() != InputDialog.OK)
						return;
					
					selectedEntry.setName(dialog.getValue());
				}
			});

			MenuItem remove = new MenuItem(entryMenu,SWT.PUSH);
			remove.setText("Remove Contact");
			remove.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					// Skips the prompt once the stored toggle equals ALWAYS. JFace writes that
					// value when the user ticks the toggle and presses OK.
					if (!GOIMPlugin.getDefault().getMyPreferenceStore().getString("contactlist_confirm_remove_entry_toggle").equals(MessageDialogWithToggle.ALWAYS)) {
						MessageDialogWithToggle dialog = MessageDialogWithToggle.openOkCancelConfirm(entryMenu.getShell(),
								"Remove Entry", 
								"Are you sure you want to remove the entry " + ((selectedEntry.getName() == null) ? selectedEntry.getUser() : selectedEntry.getName()), 
								null, 
								false,
								GOIMPlugin.getDefault().getMyPreferenceStore(),
								"contactlist_confirm_remove_entry_toggle"
						);
						if (dialog.getReturnCode() != IDialogConstants.OK_ID)
							return;
					}
					
					try {
						activeAccount.xmpp.getRoster().removeEntry(selectedEntry);
					} catch (XMPPException e) {
						ErrorDialog.openError(entryMenu.getShell(), "Error while removing Entry", "Error while removing entry: "+e.toString(), new Status(Status.ERROR,"net.eltero.goim.rcp",0, "Error while Removing Entry", e));
						e.printStackTrace();
					}
				}
			});
			
			// Each item sends a presence to the contact's bare address: SUBSCRIBED grants it our
			// presence, SUBSCRIBE asks for its presence, and UNSUBSCRIBED withdraws what was
			// granted.
			MenuItem authorization = new MenuItem(entryMenu,SWT.CASCADE);
			authorization.setText("Authorization");
			Menu authMenu = new Menu(authorization);
			authorization.setMenu(authMenu);
				MenuItem authSendTo = new MenuItem(authMenu,SWT.PUSH);
				authSendTo.setText("(Re)Send Subscribe Authorization");
				
				MenuItem authRequestFrom = new MenuItem(authMenu,SWT.PUSH);
				authRequestFrom.setText("(Re)Request Subscribe Authorization");

				MenuItem authRemove = new MenuItem(authMenu,SWT.PUSH);
				authRemove.setText("Remove Subscribe Authorization");
				
				authSendTo.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event event) {
						Presence presence = new Presence(Presence.Type.SUBSCRIBED);
						presence.setTo(StringUtils.parseBareAddress(selectedEntry.getUser()));
						activeAccount.xmpp.getConnection().sendPacket(presence);
					}
				});
				authRequestFrom.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event event) {
						Presence presence = new Presence(Presence.Type.SUBSCRIBE);
						presence.setTo(StringUtils.parseBareAddress(selectedEntry.getUser()));
						activeAccount.xmpp.getConnection().sendPacket(presence);
					}
				});
				authRemove.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event event) {
						Presence presence = new Presence(Presence.Type.UNSUBSCRIBED);
						presence.setTo(StringUtils.parseBareAddress(selectedEntry.getUser()));
						activeAccount.xmpp.getConnection().sendPacket(presence);
					}
				});
			
			addToGroupItem = new MenuItem(entryMenu,SWT.CASCADE);
			addToGroupItem.setText("Add To Group");
			addToGroup = new Menu(addToGroupItem);
			addToGroupItem.setMenu(addToGroup);
			MenuItem createGroup = new MenuItem(addToGroup,SWT.PUSH);
			
			createGroup.setText("New Group");
			// The "constant" key marks items that updateMenu keeps when it clears the submenu.
			createGroup.setData("constant",true);
			
			new MenuItem(addToGroup,SWT.SEPARATOR).setData("constant",true);
			createGroup.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					// Rejects an empty name, a name the roster already has, and "default" in any
					// letter case, which is reserved for the unfiled group section.
					InputDialog dialog = new InputDialog(addToGroup.getShell(),"Create Group","Name for the newly created Group","",new IInputValidator() {
						public String isValid(String newText) {
							if (newText.equals("")) {
								return "Enter a valid name.";
							}
							if (activeAccount.xmpp.getRoster().getGroup(newText) != null) {
									return "Group already exists.";
							}
							if (newText.equalsIgnoreCase("default")) {
								return "Invalid Group Name";
							}
							return null;
						}
					});
					dialog.setBlockOnOpen(true);
					int code = dialog.open();
					if (code != InputDialog.OK) {
						return;
					}
					// Creates the group, then adds the selected entry to it, reporting failure
					// like the other add actions.
					RosterGroup group = activeAccount.xmpp.getRoster().createGroup(dialog.getValue());
					try {
						group.addEntry(selectedEntry);
					} catch (XMPPException e) {
						showAddToGroupError(e);
					}
				}
			});
			
			removeFromGroupItem = new MenuItem(entryMenu,SWT.CASCADE);
			removeFromGroupItem.setText("Remove From Group");
			removeFromGroup = new Menu(removeFromGroupItem);
			removeFromGroupItem.setMenu(removeFromGroup);
			
			new MenuItem(entryMenu,SWT.SEPARATOR);
			
			viewVCard = new MenuItem(entryMenu,SWT.PUSH);
			viewVCard.setText("View vCard");
			viewVCard.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					// Uses the entry's user when a roster entry is selected, otherwise the bare
					// address of the selected jid.
					new vCardGUI(activeAccount,selectedEntry != null ? selectedEntry.getUser() : StringUtils.parseBareAddress(selectedJid));
				}
			});
			
			addToRoster = new MenuItem(entryMenu,SWT.PUSH);
			addToRoster.setText("Add User To Roster");
			addToRoster.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					// Acts only for a jid that is not yet in the roster, adding its bare address
					// with no nickname and no groups.
					if (selectedEntry == null && selectedJid != null) {
						try {
							activeAccount.xmpp.getRoster().createEntry(StringUtils.parseBareAddress(selectedJid), null, null);
						} catch (XMPPException e) {
							e.printStackTrace();
						}
					}
				}
			});
			return entryMenu;
		}
		
		/**
		 * Rebuilds the dynamic items. For example, with roster groups A, B and C and the entry in
		 * B, Add To Group shows New Group, a separator, A and C, and Remove From Group shows B.
		 */
		public void updateMenu() {
			if (selectedEntry != null) {
				userLabel.setText("Entry: " + selectedEntry.getName() + " (" + selectedEntry.getUser() + ")");
			} else {
				userLabel.setText(selectedJid);
			}
			
			for (MenuItem item : addToGroup.getItems()) {
				if (item.getData("constant") == null)
					item.dispose();
			}
			for (MenuItem item : removeFromGroup.getItems()) {
				item.dispose();
			}

			// A jid without a roster entry cannot change groups; Add User To Roster is enabled
			// only when a jid is known.
			if (selectedEntry == null) {
				addToGroupItem.setEnabled(false);
				removeFromGroupItem.setEnabled(false);
				addToRoster.setEnabled(selectedJid != null ? true : false);
				return;
			}
			
			addToGroupItem.setEnabled(true);
			removeFromGroupItem.setEnabled(true);
			addToRoster.setEnabled(false);
			
			Iterator groups = activeAccount.xmpp.getRoster().getGroups();
			while (groups.hasNext()) {
				RosterGroup group = (RosterGroup)groups.next();
				if (!group.contains(selectedEntry)) {
					MenuItem item = new MenuItem(addToGroup,SWT.PUSH);
					item.setData("group",group);
					item.setText(group.getName());
					item.addListener(SWT.Selection, addToGroupListener);
				}
			}
			groups = selectedEntry.getGroups();
			while (groups.hasNext()) {
				RosterGroup group = (RosterGroup)groups.next();
				MenuItem item = new MenuItem(removeFromGroup,SWT.PUSH);
				item.setData("group",group);
				item.setText(group.getName());
				item.addListener(SWT.Selection, removeFromGroupListener);
			}
			
		}
		
	}; /* class EntryMenu */

	
	/**
	 * Disposing the account section also disposes its group sections, their rows and their menus.
	 */
	protected void delAccountSection(GOIMAccount account) {
		Section accSec = sections.remove(account);
		accSec.dispose();
	}
	
	/**
	 * Refreshes one row: icon, description and game strip. Unlike createRosterEntry, it looks
	 * presence up by the full user string only.
	 */
	public static void updateRosterEntryPresence(FormToolkit tk, GOIMAccount account, String id, Control entry) {
		RosterEntry rosterEntry = (RosterEntry)entry.getData("rosterEntry");
		Presence presence = account.xmpp.getRoster().getPresence(rosterEntry.getUser());
		((Label)entry.getData("label")).setImage(GOIMIcons.getImageForPresence(rosterEntry, presence));
		Composite games = (Composite)entry.getData("gamesComposite");
		// The game strip is rebuilt only when a presence exists.
		if (presence != null)
			updateRosterEntryPresenceExtensions(tk, presence, games);
		if (entry instanceof Section) {
			Section section = (Section)entry;
			section.setDescription(rosterEntry.getUser() + ": " + presence);
		}
		// Relayouts the strip, then the group grid, so the third column adjusts to the new icon
		// count.
		games.layout(true);
		games.getParent().layout(true);
	}

	/**
	 * Replaces all icons with one label per game extension in the presence, disabled when the game
	 * is not installed here. Clicking an icon launches the game only when a local game item exists.
	 */
	private static void updateRosterEntryPresenceExtensions(FormToolkit tk, Presence presence, final Composite games) {
		// Disposing old labels fires their dispose listeners, which free the images made for them.
		for (Control child : games.getChildren()) {
			child.dispose();
		}
		
		Iterator i;
		// Only presence extensions that implement IGame.IGameExtension produce an icon; all others
		// are ignored.
		for (i = presence.getExtensions(); i.hasNext(); ) {
			Object o = i.next();
			if (o instanceof IGame.IGameExtension) {
				final IGame.IGameExtension gameEx = (IGame.IGameExtension)o;
				final GOIMGameItem game = gameEx.getGameItem();
				final GameExtensionPoint.GameExtensionProxy proxy = gameEx.getGameExtension();

				final InetSocketAddress target = gameEx.getDestination();

				final Label label = new Label(games,SWT.NONE);
				tk.adapt(label,false,false);
				// The image goes with its label, which the next presence update replaces.
				final Image image = proxy.getIcon().createImage();
				label.setImage(image);
				label.addListener(SWT.Dispose, new Listener() {
					public void handleEvent(Event event) {
						image.dispose();
					}
				});
				// The tooltip shows the game name and its destination address, with a prefix added
				// below for uninstalled games.
				label.setToolTipText(proxy.name + ": " + GameAdapter.GameStatusExtension.formatSocketAddress(target));

				if (game != null) {
					label.addListener(SWT.MouseUp, new Listener() {
						public void handleEvent(Event event) {
							proxy.execute(game,gameEx);
						}
					});
				} else {
					label.setEnabled(false);
					label.setToolTipText("Game not installed: " + label.getToolTipText());
				}
			}
		}
	}
	
	/**
	 * Unregisters in the same mode that initWithAccountList or initWithAccount registered.
	 */
	public void closeContactList() {
		if (this.accountList != null) {
			GOIMPlugin.getDefault().unregisterContactListOfAllAccounts(this.container);
		} else {
			GOIMPlugin.getDefault().unregisterContactList(this.account, this.container);
		}
	}

}
