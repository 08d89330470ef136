package net.eltero.goim.rcp.ui.wizard;

import net.eltero.goim.rcp.GOIMPlugin;
import net.eltero.goim.rcp.beans.GOIMAccount;
import net.eltero.goim.rcp.beans.GOIMAccountList;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.Wizard;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;

/**
 * The welcome wizard: welcome page, account name, Jabber account. Finish adds the account (or
 * stores the edited one), registers the user on the server when "Create New Jabber User Account"
 * is ticked and connects when autoconnect is ticked. Given an account, it edits or adds that one
 * without the welcome page.
 */
public class FirstStartWizard extends Wizard {

	/** the account the pages fill; a new one on a first start */
	GOIMAccount account;
	private boolean welcome;
	WizardCreateAccount createAccount;
	WizardConfigureJabberAccount configureJabberAccount;

	public FirstStartWizard(GOIMAccount account) {
		welcome = account == null;
		this.account = welcome ? new GOIMAccount() : account;
		setWindowTitle(welcome ? "GOIM Welcome Wizard" : "GOIM Account");
	}

	public void addPages() {
		if (welcome)
			addPage(new WizardWelcomePage(this));
		addPage(createAccount = new WizardCreateAccount(this));
		addPage(configureJabberAccount = new WizardConfigureJabberAccount());
	}

	/**
	 * The Jabber account page knows its previous page only once it was shown, so Finish waits for
	 * it.
	 */
	public boolean canFinish() {
		return getContainer().getCurrentPage() == configureJabberAccount && configureJabberAccount.isPageComplete();
	}

	public boolean performFinish() {
		WizardConfigureJabberAccount page = configureJabberAccount;
		account.name = createAccount.txtAccountName.getText();
		account.jid = page.txtJabberId.getText();
		account.password = page.txtPassword.getText();
		account.useSSL = page.buttonUseSSL.getSelection();
		// As in the create-user form: without a custom host the server of the Jabber Id is used.
		account.customHost = page.useCustomHost.getSelection() ? page.txtCustomHost.getText() : null;
		try {
			account.customPort = Integer.parseInt(page.txtCustomPort.getText());
		} catch (NumberFormatException e) {
			// as in the create-user form, a port that is no number is refused and the wizard stays open
			MessageDialog.openWarning(getShell(), "Invalid port", "The port must be a number, such as 5222.");
			return false;
		}
		account.resource = page.txtResource.getText();
		account.priority = page.spinnerResourcePriority.getSelection();
		account.autoconnect = page.buttonAutoConnect.getSelection();
		if (createAccount.buttonCreateUser.getSelection()) {
			try {
				account.xmpp.tryRegister();
			} catch (XMPPException e) {
				e.printStackTrace();
				// The wizard stays open with the entered values so the user can try again.
				ErrorDialog.openError(getShell(), "Error while trying to register",
						"An error occured while trying to create a user account on the specified server: "
								+ e.getLocalizedMessage(),
						new Status(IStatus.ERROR, GOIMPlugin.PLUGIN_ID, IStatus.OK,
								"Error while trying to register on server.", e));
				return false;
			}
		}
		GOIMAccountList accountList = GOIMPlugin.getAccountList();
		if (accountList.contains(account))
			accountList.modified(account);
		else
			accountList.add(account);
		if (account.autoconnect && !account.xmpp.isConnected())
			account.xmpp.connect(Presence.Type.AVAILABLE, Presence.Mode.AVAILABLE);
		return true;
	}
}
