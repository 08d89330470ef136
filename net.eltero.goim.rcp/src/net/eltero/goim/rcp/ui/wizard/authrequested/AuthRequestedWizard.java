/*
 * Answers another user's authorization request with a single WizardContactOptions page built for
 * that jid. On finish it can send a subscribed presence to grant the request and a subscribe
 * presence to ask for the requester's presence in return. When askForAddition is true, it also
 * creates the roster entry, or, if one exists, renames it and adds it to the chosen group. All
 * widget values are read first; the network work runs in a forked runnable, and any failure is
 * shown in an error dialog.
 */
package net.eltero.goim.rcp.ui.wizard.authrequested;

import java.lang.reflect.InvocationTargetException;

import net.eltero.goim.rcp.beans.GOIMAccount;
import net.eltero.goim.rcp.ui.wizard.addcontact.WizardContactOptions;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.Wizard;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;

public class AuthRequestedWizard extends Wizard {
	GOIMAccount account;
	String jid;
	private WizardContactOptions contactOptions;
	
	public AuthRequestedWizard(GOIMAccount account, String jid) {
		this.account = account;
		this.jid = jid;
		setNeedsProgressMonitor(true);
		this.setWindowTitle("Add New Contact");
	}

	public void addPages() {
		this.addPage(contactOptions = new WizardContactOptions(account, jid));
	}

	public boolean performFinish() {
		final boolean askForAddition = contactOptions.askForAddition;
		// When askForAddition is false, the nickname and group widgets were never created, so each
		// read is guarded by that flag.
		final String name = contactOptions.askForAddition ? contactOptions.txtNickname.getText() : null;
		final boolean sendAuth = contactOptions.buttonAuthorize.getSelection();
		final boolean requestAuth = contactOptions.askForAddition ? contactOptions.buttonAskForAuthorization.getSelection() : false;
		String groupName = null;
		if (contactOptions.askForAddition && contactOptions.cmbGroup.getSelectionIndex() != 0)
			groupName = contactOptions.cmbGroup.getText();
		final String[] groups = groupName == null ? null : new String[] { groupName };
		
		try {
			this.getContainer().run(true, true, new IRunnableWithProgress() {
				
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					// Three units of work: one at the start, one after the grant, and one after
					// the request and roster update.
					monitor.beginTask("Adding Contact", 3);
					monitor.worked(1);
					if (sendAuth) {
						// A SUBSCRIBED presence grants the requester permission to see this
						// account's presence.
						Presence presence = new Presence(Presence.Type.SUBSCRIBED);
						presence.setTo(jid);
						account.xmpp.getConnection().sendPacket(presence);
					}
					monitor.worked(1);

					if (requestAuth) {
						// A SUBSCRIBE presence asks the requester for permission in return.
						Presence presence = new Presence(Presence.Type.SUBSCRIBE);
						presence.setTo(jid);
						account.xmpp.getConnection().sendPacket(presence);
					}

					if (askForAddition) {
						RosterEntry entry = account.xmpp.getRoster().getEntry(jid);
						if (entry == null) {
							try {
								account.xmpp.getRoster().createEntry(jid, name, groups);
							} catch (XMPPException e) {
								e.printStackTrace();
								throw new RuntimeException(e);
							}
						} else {
							// An existing entry is renamed and its group membership extended
							// instead of calling createEntry again.
							entry.setName(name);
							if (groups != null) {
								for (String group : groups) {
									try {
										// The group name comes from the combo, which lists the
										// roster groups present when the page was built.
										account.xmpp.getRoster().getGroup(group).addEntry(entry);
									} catch (XMPPException e) {
										e.printStackTrace();
										throw new RuntimeException(e);
									}
								}
							}
						}
					}
					monitor.worked(1);
					monitor.done();
				}
			});
			return true;
		} catch (Exception e) {
			// the server refused the entry or did not answer: the wizard stays open for another try
			ErrorDialog.openError(getShell(), "Error while adding Contact", "Could not add " + jid + " to the roster.",
					new Status(IStatus.ERROR, "net.eltero.goim.rcp", 0, "Error while adding Contact", e));
			return false;
		}
	}
}
