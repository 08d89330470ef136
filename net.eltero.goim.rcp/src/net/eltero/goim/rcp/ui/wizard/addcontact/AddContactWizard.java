/*
 * Collects a contact's Jabber id on a first page and a nickname and group on a second page, then
 * adds that contact to the account's roster. Finish is allowed only once the options page is
 * showing. performFinish reads every widget value first, then runs the roster call in a forked,
 * cancelable runnable under the wizard's progress monitor. Any failure, including a wrapped
 * XMPPException, is caught there and shown in an error dialog.
 */
package net.eltero.goim.rcp.ui.wizard.addcontact;

import java.lang.reflect.InvocationTargetException;

import net.eltero.goim.rcp.beans.GOIMAccount;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.Wizard;
import org.jivesoftware.smack.XMPPException;

public class AddContactWizard extends Wizard {
	WizardEnterJabberIdPage enterJabberIdPage;
	WizardContactOptions contactOptions;
	GOIMAccount account;
	
	public AddContactWizard(GOIMAccount account) {
		this.account = account;
		setNeedsProgressMonitor(true);
		this.setWindowTitle("Add New Contact");
	}

	public void addPages() {
		this.addPage(enterJabberIdPage = new WizardEnterJabberIdPage(account));
		this.addPage(contactOptions = new WizardContactOptions(account));
	}

	public boolean canFinish() {
		// Finish stays disabled on the id page, so the options page's isPageComplete hook, which
		// fills in the nickname, runs before the user can finish.
		return contactOptions.isCurrentPage();
	}
	
	public boolean performFinish() {
		final String jid = enterJabberIdPage.txtJabberId.getText();
		final String name = contactOptions.txtNickname.getText();
		String groupName = null;
		// Index 0 is the "Default (No Group)" entry, which means no group. In that case
		// createEntry gets a null groups array instead of a one-element array.
		if (contactOptions.cmbGroup.getSelectionIndex() != 0)
			groupName = contactOptions.cmbGroup.getText();
		final String[] groups = groupName == null ? null : new String[] { groupName };
		
		try {
			// The first true forks the runnable off the UI thread. That is why jid, name and
			// groups are read from the widgets beforehand. An exception thrown inside reaches the
			// catch below as an InvocationTargetException.
			this.getContainer().run(true, true, new IRunnableWithProgress() {
				
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask("Adding Contact", 2);
					monitor.worked(1);
					try {
						account.xmpp.getRoster().createEntry(jid, name, groups);
					} catch (XMPPException e) {
						e.printStackTrace();
						throw new RuntimeException(e);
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
