/*
 * Shows the games held in the GOIMGameList preference object as a table with icon, game, version
 * and path columns, and keeps the table in step with that list. The constructor fetches the list
 * and builds the group, the table and the button column. Then fillWithData adds a row per game and
 * registers a change listener that adds, removes or refreshes rows as the list reports changes;
 * that listener is unregistered when this composite is disposed. The buttons change the list, not
 * the table, so later table changes arrive only through list events. Each row keeps its
 * GOIMGameItem as data, which is how events and selection find it.
 */
package net.eltero.goim.rcp.ui.preferences;

import net.eltero.goim.rcp.GOIMPlugin;
import net.eltero.goim.rcp.beans.GOIMAbstractListEvent;
import net.eltero.goim.rcp.beans.GOIMGameItem;
import net.eltero.goim.rcp.beans.GOIMGameList;
import net.eltero.goim.rcp.extensionpoints.GameExtensionPoint;
import net.eltero.goim.rcp.extensionpoints.game.GameUtils;
import net.eltero.libs.ElteroEvent;
import net.eltero.libs.ElteroListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class GOIMPreferenceGameGUI extends Composite {

	private Group groupGames = null;
	private Table gamesTable = null;
	/**
	 * Shared with the edit shells and autodetection; after the first fill, its events are what
	 * change the table.
	 */
	private GOIMGameList gameList;
	/**
	 * Kept so the dispose listener can unregister exactly this listener from the list.
	 */
	private ElteroListener<ElteroEvent> changeListener;
	private Composite compositeButtons = null;
	private Button buttonCreate = null;
	private Button buttonEdit = null;
	private Button buttonRemove = null;
	private Button buttonAutoDetect = null;

	public GOIMPreferenceGameGUI(Composite parent, int style) {
		super(parent, style);
		// The list is fetched first, and initialize must run before fillWithData, which needs
		// gamesTable to exist.
		gameList = GOIMPlugin.getPreferenceObject(GOIMGameList.class);
		initialize();
		fillWithData();
	}

	/**
	 * Call once: each call appends another row per game and registers another list listener, and
	 * changeListener keeps only the latest one.
	 */
	public void fillWithData() {
		for (GOIMGameItem item : gameList) {
			createTableItem(item);
		}
		packGameTableCols();
		gameList.addChangeListener(changeListener = new ElteroListener<ElteroEvent>() {
			public void handleEvent(ElteroEvent sevent) {
				// Every event from the list is cast to GOIMAbstractListEvent; its source is the
				// game that changed.
				GOIMAbstractListEvent event = (GOIMAbstractListEvent) sevent;
				if (event.type == GOIMAbstractListEvent.ADDED) {
					createTableItem((GOIMGameItem) event.source);
					// New rows are appended at the end, so index count - 1 selects the game just
					// added, unless it got no row.
					if (gamesTable.getItemCount() > 0 && gamesTable.getItem(gamesTable.getItemCount() - 1).getData() == event.source)
						gamesTable.setSelection(gamesTable.getItemCount() - 1);
					packGameTableCols();
				} else {
					// Rows are matched to the game by identity of their data; a game with no row,
					// such as one whose proxy was null, is ignored.
					TableItem item = null;
					for (TableItem tmpitem : gamesTable.getItems()) {
						if (tmpitem.getData() == event.source) {
							item = tmpitem;
						}
					}
					if (item == null) {
						return;
					}
					if (event.type == GOIMAbstractListEvent.REMOVED) {
						item.dispose();
					} else if (event.type == GOIMAbstractListEvent.MODIFIED) {
						// Refreshes text and icon in place; this can dispose the row if the game
						// no longer has a proxy.
						updateTableItem((GOIMGameItem) item.getData(), item);
						packGameTableCols();
					}
				}
			}
		});
		this.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				gameList.removeChangeListener(changeListener);
			}
		});
	}

	/**
	 * Appends the row at the end of the table; updateTableItem may dispose it straight away, so
	 * callers must not assume it exists.
	 */
	private void createTableItem(GOIMGameItem item) {
		final TableItem tableItem = new TableItem(gamesTable, SWT.NONE);
		// The row's icon goes with the row.
		tableItem.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				if (tableItem.getImage() != null)
					tableItem.getImage().dispose();
			}
		});
		updateTableItem(item, tableItem);
	}

	private void updateTableItem(GOIMGameItem item, TableItem tableItem) {
		// A game without an extension proxy gets no row: a new row is disposed, and an existing
		// row vanishes on MODIFIED while the game stays in the list.
		GameExtensionPoint.GameExtensionProxy proxy = item.retrieveExtensionProxy(true);
		if (proxy == null) {
			tableItem.dispose();
			return;
		}
		// The new icon is set before the old one is disposed, so the row never holds a disposed
		// image; the dispose listener in createTableItem frees the last one.
		Image previous = tableItem.getImage();
		tableItem.setImage(proxy.getIcon().createImage());
		if (previous != null)
			previous.dispose();
		// Column 0 shows only the icon, so its text is empty.
		tableItem.setText(new String[] { "", proxy.name, item.version,
				item.path });
		tableItem.setData(item);
	}

	/**
	 * Indexes assume the four columns from createGamesTable; the icon column keeps its fixed width
	 * of 20.
	 */
	private void packGameTableCols() {
		TableColumn[] cols = gamesTable.getColumns();
		cols[1].pack(); // game
		cols[2].pack(); // version
		cols[3].pack(); // path
	}

	/**
	 * This method initializes this
	 * 
	 */
	private void initialize() {
		GridLayout gridLayout = new GridLayout();
		this.setLayout(gridLayout);
		createGroupGames();
		this.setSize(new Point(300, 321));
	}

	/**
	 * This method initializes groupGames
	 * 
	 */
	private void createGroupGames() {
		GridLayout gridLayout = new GridLayout();
		// Two columns: the table on the left and the button column on the right.
		gridLayout.numColumns = 2;
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessVerticalSpace = true;
		groupGames = new Group(this, SWT.NONE);
		groupGames.setText("Games");
		groupGames.setLayoutData(gridData);
		groupGames.setLayout(gridLayout);
		createGamesTable();
		createCompositeButtons();
	}

	/**
	 * This method initializes gamesTable
	 * 
	 */
	private void createGamesTable() {
		GridData gridData1 = new GridData();
		gridData1.grabExcessHorizontalSpace = true;
		gridData1.horizontalAlignment = GridData.FILL;
		gridData1.verticalAlignment = GridData.FILL;
		gridData1.grabExcessVerticalSpace = true;
		// Without SWT.MULTI at most one row is selected, and getCurrentSelectedGameItem reads only
		// the first.
		gamesTable = new Table(groupGames, SWT.FULL_SELECTION);
		gamesTable.setHeaderVisible(true);
		gamesTable.setLayoutData(gridData1);
		gamesTable.setLinesVisible(true);
		TableColumn tableColumnGameIcon = new TableColumn(gamesTable, SWT.NONE);
		tableColumnGameIcon.setWidth(20);
		TableColumn tableColumnGame = new TableColumn(gamesTable, SWT.NONE);
		tableColumnGame.setWidth(60);
		tableColumnGame.setText("Game");
		TableColumn tableColumnVersion = new TableColumn(gamesTable, SWT.NONE);
		tableColumnVersion.setWidth(60);
		tableColumnVersion.setText("Version");
		TableColumn tableColumnPath = new TableColumn(gamesTable, SWT.NONE);
		tableColumnPath.setWidth(60);
		tableColumnPath.setText("Path");
	}

	/**
	 * This method initializes compositeButtons
	 * 
	 */
	private void createCompositeButtons() {
		GridData gridData2 = new GridData();
		gridData2.verticalAlignment = GridData.BEGINNING;
		RowLayout rowLayout = new RowLayout();
		rowLayout.type = SWT.VERTICAL;
		rowLayout.fill = true;
		compositeButtons = new Composite(groupGames, SWT.NONE);
		compositeButtons.setLayout(rowLayout);
		compositeButtons.setLayoutData(gridData2);
		buttonCreate = new Button(compositeButtons, SWT.NONE);
		buttonCreate.setText("Add Game");
		buttonCreate.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// A null item asks for a new game; a row for it appears only when the list reports
				// ADDED.
				GOIMPreferenceGameGUIEditGame.createNewShell(getShell(), null,
						gameList);
			}
		});
		buttonEdit = new Button(compositeButtons, SWT.NONE);
		buttonEdit.setText("Edit Game");
		buttonEdit.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				GOIMGameItem gameItem = getCurrentSelectedGameItem();
				if (gameItem == null) {
					return;
				}
				GOIMPreferenceGameGUIEditGame.createNewShell(getShell(),
						gameItem, gameList);
			}
		});
		buttonRemove = new Button(compositeButtons, SWT.NONE);
		buttonRemove.setText("Remove Game");
		buttonAutoDetect = new Button(compositeButtons, SWT.NONE);
		buttonAutoDetect.setText("Autodetect");
		buttonAutoDetect.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Any games this adds to the list reach the table through ADDED events.
				GameUtils.autodetectGames(gameList);
			}
		});
		buttonRemove.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				GOIMGameItem gameItem = getCurrentSelectedGameItem();
				if (gameItem == null) {
					return;
				}
				// Only the list is changed; the row is disposed by the REMOVED branch of the list
				// listener.
				gameList.remove(gameItem);
			}
		});
	}

	/**
	 * Returns the game of the first selected row, or null when nothing is selected.
	 */
	public GOIMGameItem getCurrentSelectedGameItem() {
		TableItem[] items = gamesTable.getSelection();
		if ((items == null) || (items.length < 1)) {
			return null;
		}
		TableItem tableItem = items[0];
		return (GOIMGameItem) tableItem.getData();
	}

}
