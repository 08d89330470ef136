/*
 * Builds the first account page, which asks for a name for the account in this program and whether
 * a new Jabber user should be registered. isPageComplete accepts a name only if it is non-empty
 * and not already in the plugin's account list, although the account the wizard is editing may
 * keep its own name. createControl fills in that account's name when it has one and clears the
 * create-user checkbox. The next page reads that checkbox to choose its new-user mode.
 */
package net.eltero.goim.rcp.ui.wizard;

import net.eltero.goim.rcp.GOIMPlugin;
import net.eltero.goim.rcp.beans.GOIMAccountList;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class WizardCreateAccount extends WizardPage {
    
    /**
     * The wizard whose account is being created or edited. Its account is used for prefilling and
     * for the duplicate-name check.
     */
    FirstStartWizard wizard;
    Text txtAccountName;
    /**
     * Read from WizardConfigureJabberAccount.isPageComplete, which is why it is left
     * package-visible.
     */
    Button buttonCreateUser;

    public WizardCreateAccount(FirstStartWizard wizard) {
        super("createAccount");
        this.wizard = wizard;
        this.setTitle("Adding Account");
        this.setDescription("Adding a new Account.");
    }
    
    /**
     * This field initializer runs when the page is constructed, so the list is fetched once and
     * reused on every check.
     */
    GOIMAccountList accountList = GOIMPlugin.getAccountList();
    @Override
    public boolean isPageComplete() {
        // Only the exact empty string is rejected here, so a name made only of spaces passes this
        // test.
        if( txtAccountName.getText().equals("") ) {
            setMessage("Enter a Valid Account Name",IMessageProvider.ERROR);
            return false;
        }
        // The account being edited may keep its own name.
        if( accountList.getByName(txtAccountName.getText()) != null && accountList.getByName(txtAccountName.getText()) != wizard.account ) {
            setMessage("Accountname already exists.",IMessageProvider.ERROR);
            return false;
        }
        setMessage(null);
        return true;
    }
    
    public void createControl(Composite parent) {
        Composite topLevel = new Composite(parent,SWT.NONE);
        setControl(topLevel);
        topLevel.setLayout(new GridLayout(2,true));
        
        Label label = new Label(topLevel,SWT.WRAP);
        label.setText("First you need to name an Account. Under this name your jabber account will be known in GOIM. It will also be displayed in the title of the contact list. You can safely let this the default value.");
        label.setLayoutData(new GridData(SWT.FILL,SWT.TOP,true,false,2,1));
        

        Label lblAccountName = new Label(topLevel,SWT.NONE);
        lblAccountName.setText("Account Name:");
        lblAccountName.setLayoutData(new GridData(SWT.CENTER,SWT.CENTER,true,false));
        txtAccountName = new Text(topLevel, SWT.BORDER);
        txtAccountName.setText("Default");
        txtAccountName.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false));
        
        Label lblCreateUserDescr = new Label(topLevel,SWT.WRAP);
        lblCreateUserDescr.setText("If you are new to Jabber you first need to create a Jabber Account on a Server. If you have used Jabber before you can log in using any existing user account.");
        lblCreateUserDescr.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,true,false,2,1));
        
        buttonCreateUser = new Button(topLevel,SWT.CHECK);
        buttonCreateUser.setText("Create New Jabber User Account");
        // Checked by default, so a new account starts in new-user mode on the next page.
        buttonCreateUser.setSelection(true);
        buttonCreateUser.setLayoutData(new GridData(SWT.CENTER,SWT.BEGINNING,true,false,2,1));
        // An account being edited starts from its name, without creating a new user.
        if( wizard.account.name != null ) {
            txtAccountName.setText(wizard.account.name);
            buttonCreateUser.setSelection(false);
        }
        
        // Only the name field triggers a new check. Toggling the create-user checkbox does not.
        txtAccountName.addListener(SWT.Modify, new Listener() {
            @Override
            public void handleEvent(Event event) {
                setPageComplete(isPageComplete());
            }
        });
    }
}
