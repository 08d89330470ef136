/*
 * Shows an XMPP vCard in an SWT window, either read-only for any user or editable for the
 * account's own card, and sends it over the account's connection. Every constructor runs
 * createGUI, which builds a three-row window (status line, two-column label/field grid, button
 * row), starts loadVCard for the target and shows the window. The edit constructor then unlocks
 * the fields and wires Save and Close, while the view constructors wire the first button to close
 * the window. Loading and saving run on new threads and post status and field updates back to the
 * display thread with asyncExec. The shared vCard field carries data from a load to fillVCardData,
 * and saveVCard replaces it with a card built from the text fields.
 */
package net.eltero.goim.rcp.ui;

import net.eltero.goim.rcp.beans.GOIMAccount;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.packet.VCard;

public class vCardGUI {
	/**
	 * Starts as an empty card; loadVCard replaces it only after a successful load, and saveVCard
	 * replaces it with a card built from the text fields.
	 */
	private VCard vCard = new VCard();
	private Shell vCShell = null;
	private Composite compositeTop = null;
	private Composite compositeMiddle = null;
	private Composite compositeBottom = null;
	/**
	 * One-line status area; the load and save threads report progress and errors here.
	 */
	Label messageField = null;
	private Label labelFirstName = null;
	private Label labelMiddleName = null;
	private Label labelLastName = null;
	private Label labelEmailHome = null;
	private Label labelEmailWork = null;
	private Label labelJabberId = null;
	private Label labelOrganization = null;
	private Label labelOrganizationUnit = null;
	private Label labelNickname = null;
	private Text textFirstName = null;
	private Text textMiddleName = null;
	private Text textLastName = null;
	private Text textNickname = null;
	private Text textOrganization = null;
	private Text textOrganizationUnit = null;
	private Text textEmailHome = null;
	private Text textEmailWork = null;
	private Text textJabberId = null;
	private Button buttonOK = null;
	private Button buttonCancel = null;
	private Button buttonRetrieve = null;
	private GOIMAccount account = null;
	/**
	 * Remembered so that the Re-Retrieve button reloads the same user that the window was opened
	 * for.
	 */
	private String targetJID;
	/**
	 * Stays null for the single-argument and two-argument constructors, so their shells are
	 * top-level windows.
	 */
	private Shell parentShell;

	
	/**
	 * Edit mode for the account's own vCard: the fields are unlocked only after createGUI has
	 * built them, and the first button becomes Save, which leaves the window open.
	 */
	public vCardGUI(GOIMAccount gAccount) {
		createGUI(gAccount, gAccount.jid);
		setFieldsEditable(true);
		buttonCancel.setVisible(true);
		buttonOK.setText("Save");
		buttonOK.addListener (SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				saveVCard();
			}
		});
		
		buttonCancel.addListener (SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				vCShell.dispose();
			}
		});
	}
	
	
	
	/**
	 * View-only mode in a top-level window, since a null parent is passed on.
	 */
	public vCardGUI(GOIMAccount gAccount, String user) {
		this(gAccount, user, null);
	}
	
	/**
	 * View-only, in a window of the given parent shell (so that it can be used while the parent,
	 * such as the add-contact wizard, is modal); a top-level window when parent is null.
	 */
	public vCardGUI(GOIMAccount gAccount, String user, Shell parent) {
		// Must be set before createGUI, because createGUI passes it to the Shell constructor.
		parentShell = parent;
		createGUI(gAccount, user);
		// Replaces the edit title that createGUI sets.
		vCShell.setText("View " + user + "'s vCard");
		buttonOK.addListener (SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				vCShell.dispose();
			}
		});
	}
	
	
	/**
	 * Builds all widgets, starts the asynchronous load and opens the window; the load fills the
	 * fields later on the display thread, so the text widgets exist before any result arrives.
	 */
	private void createGUI(GOIMAccount gAccount, String user) {
		account = gAccount;
		targetJID = user;
		
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginLeft = 20;
		layout.marginRight = 20;
		layout.marginTop = 20;
		layout.marginBottom = 20;
		layout.horizontalSpacing = 0;
		// SHELL_TRIM gives a normal resizable window with title bar and close box.
		vCShell = new Shell(parentShell, SWT.SHELL_TRIM);
		vCShell.setText("Edit VCard Information");
		vCShell.setLayout(layout);
		layout = new GridLayout();
		layout.numColumns = 1;
		compositeTop = new Composite(vCShell, SWT.NONE);
		compositeTop.setLayout(layout);
		layout = new GridLayout();
		layout.numColumns = 2;
		compositeMiddle = new Composite(vCShell, SWT.NONE);
		compositeMiddle.setLayout(layout);
		layout = new GridLayout();
		layout.numColumns = 3;
		compositeBottom = new Composite(vCShell, SWT.NONE);
		compositeBottom.setLayout(layout);
		messageField = new Label(compositeTop, SWT.CENTER);
		messageField.setText("test field");
		// This one GridData with a 145-pixel width hint is shared by every label in the grid.
		GridData data = new GridData();
		data.widthHint = 145;
		
		labelFullName = new Label(compositeMiddle, SWT.NONE);
		labelFullName.setText("Full Name (Not Editable)");
		labelFullName.setLayoutData(data);
		// READ_ONLY is a style flag, and setFieldsEditable never touches this field, so the full
		// name stays uneditable even in edit mode.
		textFullName = new Text(compositeMiddle, SWT.BORDER | SWT.READ_ONLY);
		
		labelFirstName = new Label(compositeMiddle, SWT.NONE);
		labelFirstName.setText("First Name");
		labelFirstName.setLayoutData(data);
		textFirstName = new Text(compositeMiddle, SWT.BORDER);
		
		labelMiddleName = new Label(compositeMiddle, SWT.NONE);
		labelMiddleName.setText("Middle Name");
		labelMiddleName.setLayoutData(data);
		textMiddleName = new Text(compositeMiddle, SWT.BORDER);
		
		labelLastName = new Label(compositeMiddle, SWT.NONE);
		labelLastName.setText("Last Name");
		labelLastName.setLayoutData(data);
		textLastName = new Text(compositeMiddle, SWT.BORDER);
		
		labelNickname = new Label(compositeMiddle, SWT.NONE);
		labelNickname.setText("Nickname");
		labelNickname.setLayoutData(data);
		textNickname = new Text(compositeMiddle, SWT.BORDER);
		
		labelBirthday = new Label(compositeMiddle, SWT.NONE);
		labelBirthday.setText("Birthday");
		labelBirthday.setLayoutData(data);
		textBirthday = new Text (compositeMiddle, SWT.BORDER);
		
		
		labelEmailHome = new Label(compositeMiddle, SWT.NONE);
		labelEmailHome.setText("Email Address (Home)");
		labelEmailHome.setLayoutData(data);
		textEmailHome = new Text(compositeMiddle, SWT.BORDER);
		
		labelHomepage = new Label(compositeMiddle, SWT.NONE);
		labelHomepage.setText("Homepage URL");
		labelHomepage.setLayoutData(data);
		textHomepage = new Text(compositeMiddle, SWT.BORDER);
		
		labelPhoneNumberHome = new Label(compositeMiddle, SWT.NONE);
		labelPhoneNumberHome.setText("Phone # (Home)");
		labelPhoneNumberHome.setLayoutData(data);
		textPhoneNumberHome = new Text(compositeMiddle, SWT.BORDER);
		

		labelOrganization = new Label(compositeMiddle, SWT.NONE);
		labelOrganization.setText("Organization");
		labelOrganization.setLayoutData(data);
		textOrganization = new Text(compositeMiddle, SWT.BORDER);
		
		labelOrganizationUnit = new Label(compositeMiddle, SWT.NONE);
		labelOrganizationUnit.setText("Organization Unit");
		labelOrganizationUnit.setLayoutData(data);
		textOrganizationUnit = new Text(compositeMiddle, SWT.BORDER);
		
		labelEmailWork = new Label(compositeMiddle, SWT.NONE);
		labelEmailWork.setText("Email Address (Work)");
		labelEmailWork.setLayoutData(data);
		textEmailWork = new Text(compositeMiddle, SWT.BORDER);
		
		labelJabberId = new Label(compositeMiddle, SWT.NONE);
		labelJabberId.setText("Jabber ID");
		labelJabberId.setLayoutData(data);
		textJabberId = new Text(compositeMiddle, SWT.BORDER);
		// Holds the account's own JID until fillVCardData overwrites it with the loaded card's
		// value, or with an empty string when the card has none.
		textJabberId.setText(account.jid);
		
		Group groupAbout = new Group(compositeMiddle, SWT.SHADOW_ETCHED_IN);
		groupAbout.setText("About");
		// Spans both grid columns and grabs spare space, so the About box grows when the window is
		// resized.
		groupAbout.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		groupAbout.setLayout(new GridLayout(1,true));
		
		textAbout = new Text(groupAbout, SWT.MULTI | SWT.BORDER);
		GridData textAboutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		textAboutData.minimumHeight = 80;
		textAbout.setLayoutData(textAboutData);
		
		// The second shared GridData gives every text field a 170-pixel width hint and lets it
		// fill the column horizontally.
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 170;
		textFirstName.setLayoutData(data);
		textMiddleName.setLayoutData(data);
		textLastName.setLayoutData(data);
		textNickname.setLayoutData(data);
		textOrganization.setLayoutData(data);
		textOrganizationUnit.setLayoutData(data);
		textEmailHome.setLayoutData(data);
		textEmailWork.setLayoutData(data);
		textJabberId.setLayoutData(data);
		textBirthday.setLayoutData(data);
		textHomepage.setLayoutData(data);
		textPhoneNumberHome.setLayoutData(data);
		textFullName.setLayoutData(data);
		
		// Only starts a thread, so createGUI goes on at once and the fields are still empty when
		// the window first appears.
		loadVCard(user);
		
		setFieldsEditable(false);
		
		data = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
		data.widthHint = 105;
		buttonOK = new Button(compositeBottom, SWT.PUSH);
		buttonOK.setText("Done");
		buttonOK.setLayoutData(data);
		
		buttonCancel = new Button(compositeBottom, SWT.PUSH);
		buttonCancel.setText("Close");
		buttonCancel.setLayoutData(data);
		// Hidden in view mode; the edit constructor shows it.
		buttonCancel.setVisible(false);
		
		buttonRetrieve = new Button(compositeBottom, SWT.PUSH);
		buttonRetrieve.setText("Re-Retrieve");
		buttonRetrieve.setLayoutData(data);
		buttonRetrieve.addListener (SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Reloading overwrites any unsaved edits in the fields with the server's copy.
				loadVCard(targetJID);
			}
		});
		
		
		
		// pack sizes the window to its contents before it is shown.
		vCShell.pack();
		vCShell.setVisible(true);
	}
	


	private Label labelBirthday;
	private Text textBirthday;
	private Label labelHomepage;
	private Text textHomepage;
	private Text textAbout;
	private Text textPhoneNumberHome;
	private Label labelPhoneNumberHome;
	private Label labelFullName;
	private Text textFullName;
	
	
	/**
	 * Fetches the given user's vCard on a new thread so the network wait does not block the
	 * display thread, then reports success or failure on the display thread.
	 */
	private void loadVCard(final String user) {
		messageField.setText("Retrieving vCard information ...");
		// taken now: the dialog may be closed before the load returns
		final Display display = vCShell.getDisplay();
		new Thread() {
			public void run() {
				try {
					VCard newVCard = new VCard();
					newVCard.load( account.xmpp.getConnection(), user );
					// Assigned only after load returns, so a failed load leaves the previously
					// shown card in place.
					vCard = newVCard;
					System.out.println("vCard Loaded Successfully");
					display.asyncExec(new Runnable() {
						public void run() {
							// The window may have been closed while the load was running; touching
							// a disposed widget would throw.
							if (messageField.isDisposed()) return;
							messageField.setText("vCard Retrieved Successfully");
							fillVCardData();
						}
					});
				} catch (final XMPPException e) {
					System.out.println(e.getMessage());
					e.printStackTrace();
					// The exception is final so the posted Runnable can show its text.
					display.asyncExec(new Runnable() {
						public void run() {
							if (messageField.isDisposed()) return;
							messageField.setText("Error Retrieving vCard: " + e.toString());
						}
					});
				}
			}
		}.start();
	}
	
	
	/**
	 * Copies each supported vCard value into its text field, turning a null value into an empty
	 * string so that stale text from an earlier load is cleared.
	 */
	private void fillVCardData()	{
		if (vCard.getFirstName() != null)
			textFirstName.setText(vCard.getFirstName());
		else
			textFirstName.setText("");
		
		if (vCard.getMiddleName() != null)
			textMiddleName.setText(vCard.getMiddleName());
		else
			textMiddleName.setText("");
		
		if (vCard.getLastName() != null)
			textLastName.setText(vCard.getLastName());
		else
			textLastName.setText("");
		
		if (vCard.getNickName() != null)
			textNickname.setText(vCard.getNickName());
		else
			textNickname.setText("");
		
		if (vCard.getOrganization() != null)
			textOrganization.setText(vCard.getOrganization());
		else
			textOrganization.setText("");
	
		if (vCard.getOrganizationUnit() != null)
			textOrganizationUnit.setText(vCard.getOrganizationUnit());
		else
			textOrganizationUnit.setText("");

		if (vCard.getEmailHome() != null)
			textEmailHome.setText(vCard.getEmailHome());
		else
			textEmailHome.setText("");

		if (vCard.getEmailWork() != null)
			textEmailWork.setText(vCard.getEmailWork());
		else
			textEmailWork.setText("");

		if (vCard.getJabberId() != null)
			textJabberId.setText(vCard.getJabberId());
		else
			textJabberId.setText("");
		
		if (vCard.getField("BDAY") != null)
			textBirthday.setText(vCard.getField("BDAY"));
		else
			textBirthday.setText("");
		
		if (vCard.getField("URL") != null)
			textHomepage.setText(vCard.getField("URL"));
		else
			textHomepage.setText("");
		
		if (vCard.getPhoneHome("NUMBER") != null)
			textPhoneNumberHome.setText(vCard.getPhoneHome("NUMBER"));
		else
			textPhoneNumberHome.setText("");

		if (vCard.getField("DESC") != null)
			textAbout.setText(vCard.getField("DESC"));
		else
			textAbout.setText("");
		
		// Uses the card's own FN when present; otherwise the name is built from its parts, e.g.
		// first "Ann", middle null, last "Lee" gives "Ann Lee".
		if (vCard.getField("FN") != null)
			textFullName.setText(vCard.getField("FN"));
		else
			textFullName.setText(buildFullName(vCard.getFirstName(), vCard.getMiddleName(), vCard.getLastName()));
		
	}
	
	
	/**
	 * Joins the non-null, non-empty parts with single spaces and adds no leading or trailing
	 * space; e.g. ("", "B.", "Lee") gives "B. Lee", and all null gives "".
	 */
	private String buildFullName (String firstName, String middleName, String lastName) {
		StringBuffer buf = new StringBuffer();					
		if (firstName != null && ! firstName.equals(""))
			buf.append(firstName);
		
		if (middleName != null && ! middleName.equals("")) {
			if (buf.length() > 0)
				buf.append(' ');
			
			buf.append(middleName);
		}
		
		if (lastName != null && ! lastName.equals("")) {
			if (buf.length() > 0)
				buf.append(' ');
			
			buf.append(lastName);
		}

		return buf.toString();
	}


	/**
	 * Builds a new card from the current field text, which is read on the display thread, and
	 * sends it on a new thread; the window stays open afterwards.
	 */
	private void saveVCard() {
		vCard = new VCard();
		vCard.setFirstName(textFirstName.getText());
		vCard.setMiddleName(textMiddleName.getText());
		vCard.setLastName(textLastName.getText());
		vCard.setNickName(textNickname.getText());
		vCard.setOrganization(textOrganization.getText());
		vCard.setOrganizationUnit(textOrganizationUnit.getText());
		vCard.setEmailHome(textEmailHome.getText());
		vCard.setEmailWork(textEmailWork.getText());
		vCard.setJabberId(textJabberId.getText());
		// Fields without a dedicated VCard setter are written by name, matching the names
		// fillVCardData reads.
		vCard.setField("BDAY", textBirthday.getText());
		vCard.setField("URL", textHomepage.getText());
		vCard.setPhoneHome("NUMBER", textPhoneNumberHome.getText());
		vCard.setField("DESC", textAbout.getText());
		
		// FN is always recomputed from the three name fields, so a full name that was loaded from
		// the server is replaced on save.
		vCard.setField("FN", buildFullName( vCard.getFirstName(), vCard.getMiddleName(), vCard.getLastName()));
		messageField.setText("Saving vCard information.");
		// Taken on the display thread before the worker starts, because the posted Runnables need
		// it.
		final Display display = vCShell.getDisplay();
		new Thread() {
			public void run() {
				try {
					vCard.save(account.xmpp.getConnection());
				} catch (final XMPPException e) {
					e.printStackTrace();
					display.asyncExec(new Runnable() {
						public void run() {
							if (!messageField.isDisposed())
								messageField.setText("Error Saving vCard: " + e.toString());
						}
					});
					// Returning here keeps the success message from being posted after an error.
					return;
				}

				System.out.println("VCard Transmitted Successfully");
				display.asyncExec(new Runnable() {
					public void run() {
						if (messageField.isDisposed()) return;
						messageField.setText("Successfully saved vCard.");
					}
				});
			}
		}.start();
	}
	

	/**
	 * Switches all thirteen text fields named below together; the full-name field is not among
	 * them and keeps its READ_ONLY style.
	 */
	private void setFieldsEditable(boolean b) {
		if (b == false) {
			textFirstName.setEditable(false);
			textMiddleName.setEditable(false);
			textLastName.setEditable(false);
			textNickname.setEditable(false);
			textOrganization.setEditable(false);
			textOrganizationUnit.setEditable(false);
			textEmailHome.setEditable(false);
			textEmailWork.setEditable(false);
			textJabberId.setEditable(false);
			textBirthday.setEditable(false);
			textHomepage.setEditable(false);
			textPhoneNumberHome.setEditable(false);
			textAbout.setEditable(false);
		} else {
			textFirstName.setEditable(true);
			textMiddleName.setEditable(true);
			textLastName.setEditable(true);
			textNickname.setEditable(true);
			textOrganization.setEditable(true);
			textOrganizationUnit.setEditable(true);
			textEmailHome.setEditable(true);
			textEmailWork.setEditable(true);
			textJabberId.setEditable(true);
			textBirthday.setEditable(true);
			textHomepage.setEditable(true);
			textPhoneNumberHome.setEditable(true);
			textAbout.setEditable(true);
		}
	}
	

}
