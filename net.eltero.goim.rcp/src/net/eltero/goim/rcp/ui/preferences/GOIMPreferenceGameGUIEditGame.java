/*
 * Builds a three-column grid form in an application-modal shell and returns as soon as it is open.
 * The game combo is filled from the contributed game extensions, and the proxies list holds them
 * in the same order. Every combo selection and path edit reruns updateOk. OK calls save, which
 * writes the fields into a new or the given game item, tells the game list, and disposes the
 * shell.
 */
package net.eltero.goim.rcp.ui.preferences;

import java.util.ArrayList;
import java.util.List;

import net.eltero.goim.rcp.beans.GOIMGameItem;
import net.eltero.goim.rcp.beans.GOIMGameList;
import net.eltero.goim.rcp.extensionpoints.GameExtensionPoint;
import net.eltero.goim.rcp.extensionpoints.GameExtensionPoint.GameExtensionProxy;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Modal form to add a game to the game list or edit one: the game type (a contributed game), the
 * path of its executable and a version. OK is enabled once a game type and a path are given.
 */
public class GOIMPreferenceGameGUIEditGame {

	private Shell sShell = null;
	private GOIMGameItem gameItem;
	private GOIMGameList gameList;
	/**
	 * Parallel to the combo's items: combo index i is proxies.get(i), which both the preselection
	 * and save rely on.
	 */
	private List<GameExtensionProxy> proxies = new ArrayList<GameExtensionProxy>();
	private Combo comboGame = null;
	private Text textPath = null;
	private Text textVersion = null;
	private Button buttonOk = null;

	/**
	 * gameItem null: a new game is added to gameList on OK; otherwise that game is changed.
	 */
	public static GOIMPreferenceGameGUIEditGame createNewShell(Shell parent, GOIMGameItem gameItem,
			GOIMGameList gameList) {
		GOIMPreferenceGameGUIEditGame editGame = new GOIMPreferenceGameGUIEditGame(parent, gameItem, gameList);
		// Opening does not block, so this returns while the form is still shown; the result is
		// stored later by OK.
		editGame.sShell.open();
		return editGame;
	}

	private GOIMPreferenceGameGUIEditGame(Shell parent, GOIMGameItem gameItem, GOIMGameList gameList) {
		this.gameItem = gameItem;
		this.gameList = gameList;
		// The widgets are created here, so this must come before they are filled and before
		// updateOk reads them.
		createSShell(parent);
		if (gameItem != null) {
			GameExtensionProxy proxy = gameItem.retrieveExtensionProxy(true);
			// If the item's game is not among the contributed games, indexOf gives -1, and the
			// combo then shows no selection, so OK stays disabled until a game is picked.
			comboGame.select(proxies.indexOf(proxy));
			textPath.setText(gameItem.path);
			textVersion.setText(gameItem.version);
		}
		// For a new game no modify event has fired yet, so this call starts the form with OK
		// disabled.
		updateOk();
	}

	private void createSShell(Shell parent) {
		sShell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
		sShell.setText(gameItem == null ? "Add Game" : "Edit Game");
		GridLayout gridLayout = new GridLayout();
		// Columns are label, field and Browse button; the combo, version field and button row span
		// the remaining columns so every row fills the grid.
		gridLayout.numColumns = 3;
		sShell.setLayout(gridLayout);
		ModifyListener modifyListener = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				updateOk();
			}
		};

		new Label(sShell, SWT.NONE).setText("Game:");
		// Read-only, so the user can only pick a listed game, and a selection index of -1 means
		// none is chosen.
		comboGame = new Combo(sShell, SWT.READ_ONLY);
		comboGame.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		for (GameExtensionProxy proxy : GameExtensionPoint.getGameExtensions()) {
			proxies.add(proxy);
			comboGame.add(proxy.name);
		}
		// Picking a game is reported as a selection rather than through the shared modify
		// listener, so updateOk is hooked here separately.
		comboGame.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				updateOk();
			}
		});

		new Label(sShell, SWT.NONE).setText("Path:");
		textPath = new Text(sShell, SWT.BORDER);
		GridData pathData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		// Gives the path field a starting width when the shell is packed.
		pathData.widthHint = 300;
		textPath.setLayoutData(pathData);
		textPath.addModifyListener(modifyListener);
		Button buttonBrowse = new Button(sShell, SWT.NONE);
		buttonBrowse.setText("Browse...");
		buttonBrowse.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(sShell, SWT.OPEN);
				// The dialog starts at the current path; a cancelled dialog returns null and
				// leaves the text unchanged.
				dialog.setFileName(textPath.getText());
				String path = dialog.open();
				if (path != null)
					textPath.setText(path);
			}
		});

		new Label(sShell, SWT.NONE).setText("Version:");
		textVersion = new Text(sShell, SWT.BORDER);
		textVersion.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		Composite compositeButtons = new Composite(sShell, SWT.NONE);
		compositeButtons.setLayout(new RowLayout());
		compositeButtons.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 3, 1));
		buttonOk = new Button(compositeButtons, SWT.NONE);
		buttonOk.setText("OK");
		buttonOk.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				save();
			}
		});
		Button buttonCancel = new Button(compositeButtons, SWT.NONE);
		buttonCancel.setText("Cancel");
		buttonCancel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				sShell.dispose();
			}
		});
		sShell.setDefaultButton(buttonOk);
		sShell.pack();
	}

	private void updateOk() {
		// Only the game and the path count; a path of spaces trims to length 0 and keeps OK
		// disabled, while the version may stay empty.
		buttonOk.setEnabled(comboGame.getSelectionIndex() >= 0 && textPath.getText().trim().length() > 0);
	}

	/**
	 * Writes the form into the game (a new one is added to the list, an edited one reported as
	 * modified, so the list is stored) and closes the form.
	 */
	void save() {
		// This relies on a game being selected, since index -1 in the next line would make
		// proxies.get throw.
		GOIMGameItem game = gameItem == null ? new GOIMGameItem() : gameItem;
		game.gameid = proxies.get(comboGame.getSelectionIndex()).id;
		game.path = textPath.getText().trim();
		game.version = textVersion.getText().trim();
		if (gameItem == null)
			gameList.add(game);
		else
			gameList.modified(game);
		// Closes the form; Cancel does the same without writing anything.
		sShell.dispose();
	}
}
