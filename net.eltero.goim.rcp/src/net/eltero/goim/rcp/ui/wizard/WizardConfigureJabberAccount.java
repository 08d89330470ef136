/*
 * Builds the wizard page where the user enters a Jabber Id, password, connection settings and
 * resource, and decides whether that input is complete. createControl lays out a two-column grid,
 * fills it from the wizard's account when that account already has a Jabber Id, and then attaches
 * listeners. Edits to the Jabber Id or either checkbox run updateCustomHost, which derives host
 * and port unless a custom host is chosen. Edits to the id and password fields run isPageComplete,
 * which also adapts the page to the previous page's create-user checkbox and sets the error
 * message.
 */
package net.eltero.goim.rcp.ui.wizard;

import java.net.URL;

import net.eltero.goim.rcp.beans.GOIMAccount;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.jivesoftware.smack.util.StringUtils;

public class WizardConfigureJabberAccount extends WizardPage {
    
    /**
     * Stays true until isPageComplete runs while this page is the current one, so the Jabber Id
     * field is seeded at most once.
     */
    boolean first = true;
    private Label lblJabberIdDescr;
    private Composite topLevel;
    private Link link;
    Text txtJabberId;
    Button buttonUseSSL;
    private Label lblPassword;
    Text txtPassword;
    private Label lblRePassword;
    Text txtRePassword;
    Button useCustomHost;
    Text txtCustomHost;
    Text txtCustomPort;
    Text txtResource;
    Spinner spinnerResourcePriority;
    Button buttonAutoConnect;    

    public WizardConfigureJabberAccount() {
        super("createJabberUser");
        this.setTitle("Configure User Account");
        this.setDescription("Configuring your Jabber User Account");
        setPageComplete(false);
    }
    
    @Override
    public boolean isPageComplete() {
        // Precondition: the previous page is a WizardCreateAccount whose controls exist. Its
        // create-user checkbox switches new-user mode, which shows the introduction, the server
        // link and the retype field.
        boolean vis = ((WizardCreateAccount) getPreviousPage()).buttonCreateUser.getSelection();
        lblJabberIdDescr.setVisible(vis);
        link.setVisible(vis);
        lblRePassword.setVisible(vis);
        txtRePassword.setVisible(vis);
        // The first check made while the page is shown gives an empty id a server suffix and puts
        // the caret at position 0, so the user types the name in front of the '@'.
        if( this.isCurrentPage() && first ) {
            first = false;
            if( txtJabberId.getText().equals("") ) {
                txtJabberId.setText("@chat.example");
                txtJabberId.setFocus();
                txtJabberId.setSelection(0);
                
            }
        }
        if( vis ) {
            lblPassword.setText("Choose A Password");
        } else {
            lblPassword.setText("Password");
        }
        
        // Re-lays out the grid so that shown or hidden rows and the changed password label text
        // take effect.
        topLevel.layout(true);
        // matches() tests the whole text and needs at least one character on each side of an '@':
        // "a@b" passes, while "@server" and "name@" fail.
        if( !txtJabberId.getText().matches(".+@.+") ) {
            setMessage("Enter a valid Jabber Id",IMessageProvider.ERROR);
            return false;
        }
        if( txtPassword.getText().equals("") ) {
            setMessage("Enter a Password.",IMessageProvider.ERROR);
            return false;
        }
        // The retyped password is compared only in new-user mode, because otherwise its field is
        // hidden.
        if( vis && !txtPassword.getText().equals(txtRePassword.getText()) ) {
            setMessage("Passwords don't match.",IMessageProvider.ERROR);
            return false;
        }
        // A null message clears any error left from an earlier check.
        setMessage(null);
        return true;
    }
    
    public void createControl(Composite parent) {
        topLevel = new Composite(parent,SWT.NONE);
        setControl(topLevel);
        topLevel.setLayout(new GridLayout(2,true));
        
        lblJabberIdDescr = new Label(topLevel,SWT.WRAP);
        lblJabberIdDescr.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,true,false,2,1));
        lblJabberIdDescr.setText("First You have to choose a Jabber Id. The Jabber Id consists of two parts comparable to an email address. The first is your name or nick while the second is the server name. E.g. myname@myserver.com\n" +
        		"There are various public servers from which you can choose, like chat.example");
        
        link = new Link(topLevel,SWT.NONE);
        link.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,true,false,2,1));
        link.setText("<A>Click here to see a list of public servers.</A>");
        // Opens the list of public servers in the external browser, and any failure is rethrown
        // unchecked.
        link.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                try {
                    PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(new URL("http://www.jabber.org/network/"));
                } catch( Exception e ) {
                    throw new RuntimeException(e);
                }
            }
        });
        
        // Models for the controls below: each control gets its own copy, as SWT keeps its size cache in it.
        GridData labelData = new GridData(SWT.FILL,SWT.CENTER,true,false);
        GridData textData = new GridData(SWT.FILL,SWT.CENTER,true,false);
        
        Label lblJabberId = new Label(topLevel,SWT.NONE);
        lblJabberId.setText("Jabber Id:");
        lblJabberId.setLayoutData(GridDataFactory.copyData(labelData));
        txtJabberId = new Text(topLevel, SWT.BORDER);
        txtJabberId.setLayoutData(GridDataFactory.copyData(textData));

        // The SSL checkbox spans both columns. Its state also picks the default port in
        // updateCustomHost.
        buttonUseSSL = new Button(topLevel,SWT.CHECK);
        buttonUseSSL.setText("Use SSL Connection");
        buttonUseSSL.setLayoutData(new GridData(SWT.CENTER,SWT.CENTER,false,false,2,1));
        
        lblPassword = new Label(topLevel,SWT.NONE);
        lblPassword.setLayoutData(GridDataFactory.copyData(labelData));
        txtPassword = new Text(topLevel, SWT.BORDER | SWT.PASSWORD);
        txtPassword.setLayoutData(GridDataFactory.copyData(textData));

        lblRePassword = new Label(topLevel,SWT.NONE);
        lblRePassword.setLayoutData(GridDataFactory.copyData(labelData));
        lblRePassword.setText("Retype Password");
        txtRePassword = new Text(topLevel, SWT.BORDER | SWT.PASSWORD);
        txtRePassword.setLayoutData(GridDataFactory.copyData(textData));

        useCustomHost = new Button(topLevel,SWT.CHECK);
        useCustomHost.setLayoutData(GridDataFactory.copyData(labelData));
        useCustomHost.setText("Use Custom Host");

        // A nested three-column composite with zero margins keeps host, ':' and port together in
        // the right-hand column.
        Composite customHostComposite = new Composite(topLevel,SWT.NONE);
        customHostComposite.setLayoutData(GridDataFactory.copyData(textData));
        GridLayout customHostCompositeLayout = new GridLayout(3,false);
        customHostCompositeLayout.marginWidth = 0;
        customHostCompositeLayout.marginHeight = 0;
        customHostComposite.setLayout(customHostCompositeLayout);
        txtCustomHost = new Text(customHostComposite, SWT.BORDER);
        txtCustomHost.setLayoutData(GridDataFactory.copyData(textData));
        Label lblCustomHostColon = new Label(customHostComposite,SWT.NONE);
        lblCustomHostColon.setText(":");
        txtCustomPort = new Text(customHostComposite, SWT.BORDER);
        txtCustomPort.setLayoutData(GridDataFactory.copyData(textData));

        
        Label lblResourceDescr = new Label(topLevel,SWT.WRAP);
        lblResourceDescr.setText("Jabber allows you to log into an account simultaneously more than once. To differ between clients " +
        		"which are logged into the same account a 'Resource' identifier is used. This can either be the name of the client (GOIM) or the " +
        		"place where you are (e.g. Work,School,Home,Notebook,Kitchen,..)\nIf multiple resources are logged in, the one with the " +
        		"highest 'Resource Priority' will receive all messages.");
        lblResourceDescr.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,true,false,2,1));

        Label lblResource = new Label(topLevel,SWT.NONE);
        lblResource.setText("Resource");
        lblResource.setLayoutData(GridDataFactory.copyData(labelData));
        txtResource = new Text(topLevel, SWT.BORDER);
        txtResource.setText("GOIM");
        txtResource.setLayoutData(GridDataFactory.copyData(textData));
        
        Label lblResourcePriority = new Label(topLevel,SWT.NONE);
        lblResourcePriority.setText("Resource Priority");
        lblResourcePriority.setLayoutData(GridDataFactory.copyData(labelData));
        // Whole-number priority that starts at 5 unless an existing account supplies its own
        // value.
        spinnerResourcePriority = new Spinner(topLevel,SWT.BORDER);
        spinnerResourcePriority.setLayoutData(GridDataFactory.copyData(textData));
        spinnerResourcePriority.setDigits(0);
        spinnerResourcePriority.setSelection(5);
        
        buttonAutoConnect = new Button(topLevel,SWT.CHECK);
        buttonAutoConnect.setText("AutoConnect to this account when starting GOIM");
        buttonAutoConnect.setLayoutData(new GridData(SWT.CENTER,SWT.CENTER,true,false,2,1));
        buttonAutoConnect.setSelection(true);
        
        System.out.println("WizardConfigureJabberAccount create control ... ");

        // An account being edited starts from its settings. This comes before the listeners,
        // which cannot validate before the page is shown.
        GOIMAccount account = ((FirstStartWizard) getWizard()).account;
        // A non-null jid marks an account being edited. Its password and resource are then written
        // into Text widgets, which SWT rejects if they are null. A null customHost unchecks the
        // custom-host box and leaves the host field empty, and the port is written as a decimal
        // string.
        if( account.jid != null ) {
            txtJabberId.setText(account.jid);
            txtPassword.setText(account.password);
            txtRePassword.setText(account.password);
            buttonUseSSL.setSelection(account.useSSL);
            useCustomHost.setSelection(account.customHost != null);
            txtCustomHost.setText(account.customHost == null ? "" : account.customHost);
            txtCustomPort.setText(Integer.toString(account.customPort));
            txtResource.setText(account.resource);
            spinnerResourcePriority.setSelection(account.priority);
            buttonAutoConnect.setSelection(account.autoconnect);
        }
        
        
        // A single listener is shared by the Jabber Id field and both checkboxes, since any of
        // them can change the derived host or port.
        Listener updateCustomHostListener = new Listener() {
            @Override public void handleEvent(Event event) {
                updateCustomHost();
            }
        };

        txtJabberId.addListener(SWT.Modify, updateCustomHostListener);
        buttonUseSSL.addListener(SWT.Selection, updateCustomHostListener);
        useCustomHost.addListener(SWT.Selection, updateCustomHostListener);
        
        // Feeds the result of isPageComplete into setPageComplete so the wizard can update its
        // buttons. The error message is set inside isPageComplete.
        Listener validateInputListener = new Listener() {
            @Override public void handleEvent(Event event) {
                setPageComplete(isPageComplete());
            }
            
        };
        
        txtJabberId.addListener(SWT.Modify, validateInputListener);
        txtPassword.addListener(SWT.Modify, validateInputListener);
        txtRePassword.addListener(SWT.Modify, validateInputListener);
        
        
        // Runs once after prefilling, so that the enabled state and the derived host and port
        // match the starting checkbox states before any event fires.
        updateCustomHost();
        
    }

    /**
     * With the custom-host box checked, this only enables the host and port fields and keeps what
     * the user typed. Unchecked, it disables them and overwrites both with values derived from the
     * other inputs.
     */
    protected void updateCustomHost() {
        boolean custom = useCustomHost.getSelection();
        
        txtCustomHost.setEnabled(custom);
        txtCustomPort.setEnabled(custom);

        if( !custom ) {
            
            if( buttonUseSSL.getSelection() ) {
                // The port comes from the SSL box: checked gives "5223", unchecked gives "5222".
                txtCustomPort.setText("5223");
            } else {
                txtCustomPort.setText("5222");
            }
            String host = "";
            // The server is parsed only when the id contains '@'. Otherwise the host becomes
            // empty. With Smack's parseServer, "user@server" yields "server".
            if( txtJabberId.getText().indexOf('@') > -1 )
                host = StringUtils.parseServer(txtJabberId.getText());
            
            txtCustomHost.setText(host);
        }
    }
}
