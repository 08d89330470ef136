/*
 * Builds a form that registers a new Jabber account on a server through Smack and, on success,
 * adds it to the plugin's account list. One constructor puts the form in a new modal shell and
 * opens it. The other builds it into a given composite; there sShell stays null, so nothing is
 * packed or closed. The host and port fields follow the Jabber Id's server part and the SSL box
 * (5223 with SSL, 5222 without) until Connect To Custom Host is checked. Register checks the form,
 * copies it into the GOIMAccount, calls its xmpp.tryRegister and reports the outcome in dialogs
 * and in the status label.
 */
package net.eltero.goim.rcp.ui.preferences;

import java.net.MalformedURLException;
import java.net.URL;

import net.eltero.goim.rcp.GOIMPlugin;
import net.eltero.goim.rcp.beans.GOIMAccount;
import net.eltero.goim.rcp.beans.GOIMAccountList;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;

public class GOIMPreferencePageCreateUser {

	/**
	 * Null when the form is built into a given composite; every pack and close checks it.
	 */
	private Shell sShell = null;
	private Shell parent = null;
	private Label labelAccountName = null;

	/**
	 * Filled in by Register; must not be null, since both constructors read its name.
	 */
	private GOIMAccount account = null;
	private Label lblJabberId = null;
	private Text jabberId = null;
	private Label lblJabberDescription = null;
	private Button lblJabberDescriptionURL = null;
	private Label lblPassword = null;
	private Text password = null;
	private Label lblRepassword = null;
	private Text repassword = null;
	private Composite composite = null;
	private Button buttonCancel = null;
	private Button buttonRegister = null;
	private Label lblStatus = null;
	private Button useCustomHost = null;
	private Text customHost = null;
	private Composite customComposite = null;
	private Text customPort = null;
	private Label labelCustomPort = null;
	private Button useSSL = null;
	/**
	 * Container for every row of the form: the shell itself, or the composite given to the
	 * constructor.
	 */
	private Composite compositeParent;

	/**
	 * Builds no widgets; every field stays null.
	 */
	public GOIMPreferencePageCreateUser() {
		super();
	}

	/**
	 * A null parent gives a top-level shell.
	 */
	public GOIMPreferencePageCreateUser(Shell parent, GOIMAccount account) {
		this.parent = parent;
		this.account = account;
		createSShell();

		labelAccountName.setText(account.name);
		// layout(true) re-measures the label after its placeholder text is replaced by the account
		// name.
		labelAccountName.getParent().layout(true);

		// The custom host box starts unchecked, so host and port are disabled and only show the
		// values derived from the Jabber Id.
		useCustomHost.setSelection(false);
		customHost.setEnabled(false);
		customPort.setEnabled(false);

		sShell.open();

		jabberId.setFocus();
	}

	public GOIMPreferencePageCreateUser(Composite parent, GOIMAccount account) {
		this.compositeParent = parent;
		this.account = account;
		createCreateUser();

		labelAccountName.setText(account.name);
		labelAccountName.getParent().layout(true);

		useCustomHost.setSelection(false);
		customHost.setEnabled(false);
		customPort.setEnabled(false);

		jabberId.setFocus();
	}

	/**
	 * This method initializes sShell
	 */
	private void createSShell() {
		// APPLICATION_MODAL blocks input to the application's other windows while the form is
		// open.
		if (parent == null) {
			sShell = new Shell(SWT.SHELL_TRIM | SWT.APPLICATION_MODAL);
		} else {
			sShell = new Shell(parent, SWT.SHELL_TRIM
					| SWT.APPLICATION_MODAL);
		}
		sShell.setText("GOIM - Create New User");
		// Must be set before createCreateUser, which adds every widget to compositeParent.
		compositeParent = sShell;
		createCreateUser();
	}

	private void createCreateUser() {
		// Two equal-width columns, filled cell by cell in creation order: labels on the left and
		// inputs on the right, while rows with horizontalSpan 2 take the full width.
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.makeColumnsEqualWidth = true;
		compositeParent.setLayout(gridLayout);
		// Each control gets its own GridData, since SWT layout data must not be shared between
		// controls.
		GridData gridData12 = new GridData();
		gridData12.grabExcessHorizontalSpace = true;
		gridData12.verticalAlignment = GridData.CENTER;
		gridData12.horizontalAlignment = GridData.FILL;
		GridData gridData23 = new GridData();
		gridData23.horizontalSpan = 2;
		gridData23.verticalAlignment = GridData.CENTER;
		gridData23.horizontalAlignment = GridData.CENTER;
		GridData gridData11 = new GridData();
		gridData11.horizontalAlignment = GridData.FILL;
		gridData11.grabExcessHorizontalSpace = true;
		gridData11.verticalAlignment = GridData.CENTER;
		GridData gridData32 = new GridData();
		gridData32.horizontalAlignment = GridData.FILL;
		gridData32.grabExcessHorizontalSpace = true;
		gridData32.verticalAlignment = GridData.CENTER;
		GridData gridData22 = new GridData();
		gridData22.horizontalAlignment = GridData.CENTER;
		gridData22.grabExcessHorizontalSpace = true;
		gridData22.verticalAlignment = GridData.CENTER;
		GridData gridData61 = new GridData();
		gridData61.horizontalSpan = 2;
		gridData61.horizontalAlignment = GridData.FILL;
		gridData61.verticalAlignment = GridData.CENTER;
		gridData61.grabExcessHorizontalSpace = true;
		GridData gridData5 = new GridData();
		gridData5.horizontalAlignment = GridData.FILL;
		gridData5.grabExcessHorizontalSpace = true;
		gridData5.verticalAlignment = GridData.CENTER;
		GridData gridData41 = new GridData();
		gridData41.horizontalAlignment = GridData.CENTER;
		gridData41.grabExcessHorizontalSpace = true;
		gridData41.verticalAlignment = GridData.CENTER;
		GridData gridData31 = new GridData();
		gridData31.horizontalAlignment = GridData.FILL;
		gridData31.grabExcessHorizontalSpace = true;
		gridData31.verticalAlignment = GridData.CENTER;
		GridData gridData21 = new GridData();
		gridData21.horizontalAlignment = GridData.CENTER;
		gridData21.grabExcessHorizontalSpace = true;
		gridData21.verticalAlignment = GridData.CENTER;
		GridData gridData1 = new GridData();
		gridData1.horizontalSpan = 2;
		gridData1.horizontalAlignment = GridData.CENTER;
		gridData1.verticalAlignment = GridData.CENTER;
		gridData1.grabExcessHorizontalSpace = true;
		GridData gridData4 = new GridData();
		gridData4.horizontalSpan = 2;
		gridData4.horizontalAlignment = GridData.FILL;
		gridData4.verticalAlignment = GridData.CENTER;
		gridData4.grabExcessHorizontalSpace = true;
		GridData gridData3 = new GridData();
		gridData3.horizontalAlignment = GridData.FILL;
		gridData3.grabExcessHorizontalSpace = true;
		gridData3.verticalAlignment = GridData.CENTER;
		GridData gridData2 = new GridData();
		gridData2.horizontalAlignment = GridData.CENTER;
		gridData2.grabExcessHorizontalSpace = true;
		gridData2.verticalAlignment = GridData.CENTER;
		GridData gridData = new GridData();
		gridData.horizontalSpan = 2;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.CENTER;
		labelAccountName = new Label(compositeParent, SWT.NONE);
		labelAccountName.setText("Label");
		lblJabberDescription = new Label(compositeParent, SWT.NONE);
		lblJabberDescription
				.setText("Note: JabberId consists of username@server.com\nPublic servers include: jabber.org / amessage.info / etc.");
		lblJabberDescription.setLayoutData(gridData4);
		lblJabberDescriptionURL = new Button(compositeParent, SWT.FLAT);
		lblJabberDescriptionURL
				.setText("View list of public servers at http://www.jabber.org");
		lblJabberDescriptionURL.setLayoutData(gridData1);
		lblJabberId = new Label(compositeParent, SWT.NONE);
		lblJabberId.setText("Jabber Id");
		lblJabberId.setLayoutData(gridData2);
		jabberId = new Text(compositeParent, SWT.BORDER);
		jabberId.setLayoutData(gridData3);

		useSSL = new Button(compositeParent, SWT.CHECK);
		useSSL.setText("Use SSL Connection");
		useSSL.setLayoutData(gridData23);
		// Toggling SSL rewrites the port even when a custom host is checked, replacing any port
		// typed there: checked gives 5223, unchecked 5222.
		useSSL.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (useSSL.getSelection()) {
					customPort.setText(Integer
							.toString(5223));
				} else {
					customPort.setText(Integer
							.toString(5222));
				}
			}
		});

		jabberId.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (!useCustomHost.getSelection()) {
					customHost.setText(StringUtils
							.parseServer(jabberId.getText()));

					if (useSSL.getSelection()) {
						customPort.setText(Integer
								.toString(5223));
					} else {
						customPort.setText(Integer
								.toString(5222));
					}
				}
			}
		});

		// Takes the left cell of its row; the host and port composite fills the right cell.
		useCustomHost = new Button(compositeParent, SWT.CHECK);
		useCustomHost.setText("Connect To Custom Host");
		useCustomHost.setLayoutData(gridData22);
		useCustomHost.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Unchecking re-derives host and port from the Jabber Id, discarding what was
				// typed there.
				customHost.setEnabled(useCustomHost.getSelection());
				customPort.setEnabled(useCustomHost.getSelection());

				if (!useCustomHost.getSelection()) {
					customHost.setText(StringUtils
							.parseServer(jabberId.getText()));

					if (useSSL.getSelection()) {
						customPort.setText(Integer
								.toString(5223));
					} else {
						customPort.setText(Integer
								.toString(5222));
					}
				}
			}
		});

		// Three columns inside one cell (host text, a colon label and the port text); numColumns
		// overrides the 2 passed to the constructor.
		GridLayout gridLayout2 = new GridLayout(2, false);
		gridLayout2.numColumns = 3;
		gridLayout2.horizontalSpacing = 5;
		gridLayout2.marginHeight = 0;
		gridLayout2.marginWidth = 0;
		customComposite = new Composite(compositeParent, SWT.NONE);
		customComposite.setLayout(gridLayout2);
		customComposite.setLayoutData(gridData11);
		customHost = new Text(customComposite, SWT.BORDER);
		customHost.setLayoutData(gridData32);
		labelCustomPort = new Label(customComposite, SWT.NONE);
		labelCustomPort.setText(":");
		customPort = new Text(customComposite, SWT.BORDER);
		customPort.setLayoutData(gridData12);
		lblPassword = new Label(compositeParent, SWT.NONE);
		lblPassword.setText("Password");
		lblPassword.setLayoutData(gridData21);
		password = new Text(compositeParent, SWT.BORDER);
		// Both password boxes echo '*' instead of the typed characters.
		password.setEchoChar('*');
		password.setLayoutData(gridData31);
		lblRepassword = new Label(compositeParent, SWT.NONE);
		lblRepassword.setText("Retype Password");
		lblRepassword.setLayoutData(gridData41);
		repassword = new Text(compositeParent, SWT.BORDER);
		repassword.setEchoChar('*');
		repassword.setLayoutData(gridData5);
		// Opens the server list in the external browser; failures are only printed to standard
		// error.
		lblJabberDescriptionURL.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					PlatformUI.getWorkbench().getBrowserSupport()
							.getExternalBrowser()
							.openURL(new URL("http://www.jabber.org/network/"));
				} catch (PartInitException e1) {
					e1.printStackTrace();
				} catch (MalformedURLException e1) {
					e1.printStackTrace();
				}
			}
		});
		labelAccountName.setLayoutData(gridData);
		// A form in a given composite has no shell of its own to size and pack.
		if (sShell != null) sShell.setMinimumSize(new Point(380, 300));
		createComposite();
		lblStatus = new Label(compositeParent, SWT.NONE);
		lblStatus.setText("Enter all Fields and click Register");
		lblStatus.setLayoutData(gridData61);
		// Packed once every row exists, so the buttons and the status line are inside the shell.
		if (sShell != null) sShell.pack();
	}

	/**
	 * This method initializes composite
	 * 
	 */
	private void createComposite() {
		// Register and Cancel sit in one row that spans both columns, pushed to the right edge
		// with 14 pixels between them.
		RowLayout rowLayout = new RowLayout();
		rowLayout.spacing = 14;
		GridData gridData6 = new GridData();
		gridData6.horizontalSpan = 2;
		gridData6.verticalAlignment = GridData.CENTER;
		gridData6.horizontalAlignment = GridData.END;
		composite = new Composite(compositeParent, SWT.NONE);
		composite.setLayoutData(gridData6);
		composite.setLayout(rowLayout);
		buttonRegister = new Button(composite, SWT.NONE);
		buttonRegister.setText("Register");
		buttonRegister.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A mismatch stops before anything is written to the account.
				if (password.getText().equals(repassword.getText()) == false) {
					MessageDialog.openWarning(compositeParent.getShell(), "Passwords don't match",
							"The two entered passwords don't match.");
					return;
				}
				// These three fields are written before the port is checked, so an invalid port
				// leaves them changed on the account.
				account.jid = jabberId.getText();
				account.password = password.getText();
				account.useSSL = useSSL.getSelection();
				// The port text must be a decimal integer such as "5222". The listeners above fill
				// it once a Jabber Id is typed or SSL is toggled; anything else is refused.
				try {
					account.customPort = Integer.parseInt(customPort.getText());
				} catch (NumberFormatException ex) {
					MessageDialog.openWarning(compositeParent.getShell(), "Invalid port",
							"The port must be a number, such as 5222.");
					return;
				}
				// The typed host is kept only when the box is checked; otherwise it is null, and
				// the derived host shown in the form is not stored.
				if (useCustomHost.getSelection()) {
					account.customHost = customHost.getText();
				} else {
					account.customHost = null;
				}
				// Buttons are disabled and the label updated before tryRegister, which runs inside
				// this listener on the UI thread until it returns or throws.
				buttonRegister.setEnabled(false);
				buttonCancel.setEnabled(false);
				lblStatus.setText("Trying to register ...");
				try {
					account.xmpp.tryRegister();
					MessageDialog
							.openInformation(
									compositeParent.getShell(),
									"Successfully registered account.",
									"Successfully registered user account with specified server.");
					// The account joins the list only after the server accepted the registration.
					GOIMAccountList accountList = GOIMPlugin.getAccountList();
					accountList.add(account);
					// In a given composite the form stays in place after success.
					if (sShell != null) sShell.close();
				} catch (XMPPException e1) {
					e1.printStackTrace();
					ErrorDialog
							.openError(
									compositeParent.getShell(),
									"Error while trying to register",
									"An error occured while trying to create a user account on the specified server: "
											+ e1.getLocalizedMessage(),
									new Status(
											IStatus.ERROR,
											"net.eltero.goim.rcp",
											IStatus.OK,
											"Error while trying to register on server.",
											e1));
					// On failure the form stays open and the status label shows that registration
					// failed.
					lblStatus.setText("Error while trying to register.");
				}
			}
		});
		buttonCancel = new Button(composite, SWT.NONE);
		buttonCancel.setText("Cancel");
		buttonCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Cancel does nothing when the form lives in a given composite.
				if (sShell != null) sShell.close();
			}
		});
	}

}
