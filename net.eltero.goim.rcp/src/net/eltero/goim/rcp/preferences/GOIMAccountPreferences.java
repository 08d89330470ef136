package net.eltero.goim.rcp.preferences;

import net.eltero.goim.rcp.GOIMPlugin;
import net.eltero.goim.rcp.beans.GOIMAccount;
import net.eltero.goim.rcp.beans.GOIMAccountList;
import net.eltero.goim.rcp.ui.preferences.GOIMPreferencePageCreateUser;
import net.eltero.goim.rcp.ui.wizard.FirstStartWizardDialog;
import net.eltero.libs.ElteroEvent;
import net.eltero.libs.ElteroListener;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * The accounts preference page: lists the Jabber accounts; Add and Edit go through the account
 * wizard, Remove drops the selected account, and Create New User opens the form that registers a
 * new user on its server and adds it as an account.
 */
public class GOIMAccountPreferences extends PreferencePage implements IWorkbenchPreferencePage {

	private GOIMAccountList accountList;
	private Table accountsTable;
	private ElteroListener<ElteroEvent> changeListener;

	public void init(IWorkbench workbench) {
		accountList = GOIMPlugin.getAccountList();
		// Every change is stored at once, so there is nothing to apply or restore.
		noDefaultAndApplyButton();
	}

	@Override
	protected Control createContents(Composite parent) {
		Composite topLevel = new Composite(parent, SWT.NONE);
		topLevel.setLayout(new GridLayout(2, false));
		accountsTable = new Table(topLevel, SWT.BORDER | SWT.FULL_SELECTION);
		accountsTable.setHeaderVisible(true);
		accountsTable.setLinesVisible(true);
		accountsTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		new TableColumn(accountsTable, SWT.NONE).setText("Account");
		new TableColumn(accountsTable, SWT.NONE).setText("Jabber Id");

		Composite buttons = new Composite(topLevel, SWT.NONE);
		RowLayout rowLayout = new RowLayout(SWT.VERTICAL);
		rowLayout.fill = true;
		buttons.setLayout(rowLayout);
		buttons.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		createButton(buttons, "Add Account", new Listener() {
			public void handleEvent(Event event) {
				new FirstStartWizardDialog(getShell(), new GOIMAccount()).open();
			}
		});
		createButton(buttons, "Edit Account", new Listener() {
			public void handleEvent(Event event) {
				if (accountsTable.getSelectionCount() > 0)
					new FirstStartWizardDialog(getShell(), (GOIMAccount) accountsTable.getSelection()[0].getData()).open();
			}
		});
		createButton(buttons, "Remove Account", new Listener() {
			public void handleEvent(Event event) {
				if (accountsTable.getSelectionCount() > 0)
					accountList.remove(accountsTable.getSelection()[0].getData());
			}
		});
		createButton(buttons, "Create New User", new Listener() {
			public void handleEvent(Event event) {
				createUser();
			}
		});

		fillTable();
		// The table follows the shared list until the page is disposed.
		accountList.addChangeListener(changeListener = new ElteroListener<ElteroEvent>() {
			public void handleEvent(ElteroEvent event) {
				fillTable();
			}
		});
		topLevel.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				accountList.removeChangeListener(changeListener);
			}
		});
		return topLevel;
	}

	private void createButton(Composite parent, String text, Listener listener) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		button.addListener(SWT.Selection, listener);
	}

	private void fillTable() {
		accountsTable.removeAll();
		for (GOIMAccount account : accountList) {
			TableItem item = new TableItem(accountsTable, SWT.NONE);
			item.setText(new String[] { account.name, account.jid });
			item.setData(account);
		}
		for (TableColumn column : accountsTable.getColumns())
			column.pack();
	}

	/**
	 * Asks for the new account's name (refused, as in the wizard, when empty or taken), then opens
	 * the create-user form, which adds the account once the server has registered the user.
	 */
	private void createUser() {
		InputDialog nameDialog = new InputDialog(getShell(), "Create New User", "Account Name:", "",
				new IInputValidator() {
					public String isValid(String name) {
						if (name.equals(""))
							return "Enter a Valid Account Name";
						if (accountList.getByName(name) != null)
							return "Accountname already exists.";
						return null;
					}
				});
		if (nameDialog.open() != Window.OK)
			return;
		GOIMAccount account = new GOIMAccount();
		account.name = nameDialog.getValue();
		new GOIMPreferencePageCreateUser(getShell(), account);
	}
}
