/*
 * Wizard page for a contact's nickname and roster group, used both when adding a contact and when
 * answering another user's authorization request. In the authorization case it also shows an
 * "authorize" check box, plus an "ask for authorization" box when the account is not yet
 * subscribed. isPageComplete acts as a hook: each time the page becomes current with a new jid, it
 * fetches that jid's vCard in a forked runnable and posts the nickname to the text field on the UI
 * thread. The wizards read the public widget fields and askForAddition directly in performFinish.
 */
package net.eltero.goim.rcp.ui.wizard.addcontact;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;

import net.eltero.goim.rcp.beans.GOIMAccount;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.packet.VCard;

public class WizardContactOptions extends WizardPage {
	GOIMAccount account;
	/**
	 * Jid whose vCard was last fetched, so the fetch repeats only when the jid changes.
	 */
	String lastJid = null;
	public Text txtNickname;
	public Combo cmbGroup;
	public String authRequestJID;
	public Button buttonAuthorize;
	/**
	 * When false, createControl builds no nickname, group or ask-for-authorization widgets, so
	 * those fields stay null.
	 */
	public boolean askForAddition = true;
	public Button buttonAskForAuthorization;

	public WizardContactOptions(GOIMAccount account, String authRequestJID) {
		this(account);
		this.authRequestJID = authRequestJID;
		this.setTitle("Requesting Authorization");
		setDescription(authRequestJID + " is requesting Authorization.");

		RosterEntry entry = account.xmpp.getRoster().getEntry(authRequestJID);
		// askForAddition becomes false only when an entry exists with type BOTH or TO, meaning the
		// account already receives the requester's presence. For example, an entry of type FROM,
		// or no entry at all, leaves it true.
		askForAddition = entry == null || (entry.getType() != RosterPacket.ItemType.BOTH && entry.getType() != RosterPacket.ItemType.TO);
	}
	
	public WizardContactOptions(GOIMAccount account) {
		super("enterJabberId");
		this.account = account;
		this.setTitle("Adding Jabber Contact");
		setDescription("Adding a jabber contact to your roster.");

		setPageComplete(false);

	}
	
	@Override
	public boolean isCurrentPage() {
		return super.isCurrentPage();
	}
	
	@Override
	public boolean isPageComplete() {
		// retrieve vcard only once per jid
		if (isCurrentPage()) {
			// In the add flow the jid comes from the previous page's text field; in the
			// authorization flow it is the requester's jid.
			String jid = authRequestJID == null ?
					((WizardEnterJabberIdPage)getPreviousPage()).txtJabberId.getText() :
						authRequestJID;
			if (askForAddition) {	
				// If the user goes back, changes "a@x" to "b@x" and returns, the jid differs from
				// lastJid and a new fetch runs. Returning with the same jid skips it.
				if (lastJid == null || !lastJid.equals(jid)) {
					lastJid = jid;
					
					try {
						// run blocks until the vcard fetch ends; a contact without a vCard, or a
						// failed load, gets the jid as nickname.
						this.getContainer().run(true, true, new IRunnableWithProgress() {
							
							@Override
							public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
								monitor.beginTask("Retrieving VCard.", 2);
								monitor.worked(1);

								// load the vcard for the supplied jabber id
								VCard vCard = new VCard();
								try {
									// A load failure is only printed, so the empty vCard falls
									// through to the jid fallback below.
									vCard.load(account.xmpp.getConnection(), lastJid);
								} catch (XMPPException e) {
									e.printStackTrace();
								}
								
								// if the nickname of the vcard is not empty, use it but if it is
								// empty use the jid instead
								String nickname = vCard.getNickName();
								if (nickname == null || nickname.equals("")) nickname = lastJid;

								final String nick = nickname;
								
								// The runnable runs on a non-UI thread, so the text must be set
								// through the display's queue rather than directly.
								txtNickname.getDisplay().asyncExec(new Runnable() {
									public void run() {
										txtNickname.setText(nick);
									}
								});
								monitor.worked(1);
								monitor.done();
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						// A failed or interrupted run is rethrown unchecked, because this method
						// cannot declare checked exceptions.
						throw new RuntimeException(e);
					}

					
				}
			}
		}
		return true;
	}

	public void createControl(Composite parent) {
		Composite topLevel = new Composite(parent, SWT.NONE);
		setControl(topLevel);
		topLevel.setLayout(new GridLayout(2, true));
		
		// Authorization widgets appear only when the page was built for a requester's jid.
		if (authRequestJID != null) {
			Label lblAuthRequestDescr = new Label(topLevel, SWT.NONE);
			lblAuthRequestDescr.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 2, 1));
			lblAuthRequestDescr.setText(authRequestJID + " is asking for your authorization.");

			buttonAuthorize = new Button(topLevel, SWT.CHECK);
			buttonAuthorize.setText("Authorize User");
			buttonAuthorize.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 2, 1));
			// Authorizing is preselected, so finishing without changes grants the request.
			buttonAuthorize.setSelection(true);
			
			if (askForAddition) {
				
				buttonAskForAuthorization = new Button(topLevel, SWT.CHECK);
				buttonAskForAuthorization.setText("Ask for Authorization");
				buttonAskForAuthorization.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 2, 1));
				buttonAskForAuthorization.setSelection(true);
				
			}
		}
		
		if (askForAddition) {
			Label lblNickname = new Label(topLevel, SWT.NONE);
			lblNickname.setText("Nickname");
			lblNickname.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
	
			txtNickname = new Text(topLevel, SWT.BORDER);
			txtNickname.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	
			Label lblGroup = new Label(topLevel, SWT.NONE);
			lblGroup.setText("Add To Group");
			lblGroup.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
	
			cmbGroup = new Combo(topLevel, SWT.DROP_DOWN | SWT.READ_ONLY);
			cmbGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			// This entry must stay at index 0, because both wizards treat selection index 0 as "no
			// group".
			cmbGroup.add("Default (No Group)");
			cmbGroup.select(0);

			// Groups are read once, when the page is built; groups created later do not appear
			// until the page is rebuilt.
			Iterator i = account.xmpp.getRoster().getGroups();
			while (i.hasNext()) {
				RosterGroup group = (RosterGroup) i.next();
				cmbGroup.add(group.getName());
			}

		}
	}
}
