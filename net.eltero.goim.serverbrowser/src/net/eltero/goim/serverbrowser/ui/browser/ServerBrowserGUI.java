/*
 * Builds a two-pane browser: the left list shows the user's saved master servers and follows that
 * list's change events, and the right table shows the game servers last retrieved from one of
 * them. Pressing the button or double-clicking a master server looks up the provider registered
 * for its protocol id and runs its retrieval on a background thread. The result is posted back to
 * the UI thread, where the table input and the status label are replaced.
 */
package net.eltero.goim.serverbrowser.ui.browser;

import net.eltero.goim.rcp.extensionpoints.GameExtensionPoint;
import net.eltero.goim.rcp.extensionpoints.GameExtensionPoint.GameExtensionProxy;
import net.eltero.goim.serverbrowser.ServerBrowserPlugin;
import net.eltero.goim.serverbrowser.extensionpoints.MasterServerExtensionPoint;
import net.eltero.goim.serverbrowser.extensionpoints.MasterServerExtensionPoint.MasterServerExtensionProxy;
import net.eltero.goim.serverbrowser.models.GameServer;
import net.eltero.goim.serverbrowser.models.MasterServer;
import net.eltero.goim.serverbrowser.models.MasterServerList;
import net.eltero.libs.ElteroEvent;
import net.eltero.libs.ElteroListener;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * The server browser: the user's master servers on the left, the game servers retrieved from the
 * selected one (through its protocol's provider) on the right. The server table is the selection
 * provider the Server Details view follows.
 */
public class ServerBrowserGUI {

	public SashForm main;
	public ListViewer masterServerViewer;
	public TableViewer serverViewer;
	public Button btnRetrieve;
	public Label lblStatus;

	/**
	 * Taken from the plugin's preference object at construction; this instance is the viewer's
	 * input, and the change listener is added to it and later removed from it.
	 */
	private MasterServerList masterServerList;

	public ServerBrowserGUI(Composite parent) {
		main = new SashForm(parent, SWT.HORIZONTAL);

		Composite left = new Composite(main, SWT.NONE);
		left.setLayout(new GridLayout(1, false));
		// SINGLE keeps the selection to one master server, which retrieveServerList reads as the
		// first element; the plain LabelProvider shows each entry's toString, which is its name.
		masterServerViewer = new ListViewer(left, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		masterServerViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		masterServerViewer.setContentProvider(new ArrayContentProvider());
		masterServerViewer.setLabelProvider(new LabelProvider());
		btnRetrieve = new Button(left, SWT.PUSH);
		btnRetrieve.setText("Retrieve Server List");
		btnRetrieve.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		Composite right = new Composite(main, SWT.NONE);
		right.setLayout(new GridLayout(1, false));
		serverViewer = new TableViewer(right, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
		Table table = serverViewer.getTable();
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		table.setHeaderVisible(true);
		// Column order must match the indices in ServerLabelProvider.getColumnText: 0 is the name,
		// 1 the address, and any other index the game.
		String[] columns = { "Name", "Address", "Game" };
		int[] widths = { 200, 150, 80 };
		for (int i = 0; i < columns.length; i++) {
			TableColumn column = new TableColumn(table, SWT.LEFT);
			column.setText(columns[i]);
			column.setWidth(widths[i]);
		}
		serverViewer.setContentProvider(new ArrayContentProvider());
		serverViewer.setLabelProvider(new ServerLabelProvider());
		lblStatus = new Label(right, SWT.NONE);
		lblStatus.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		// The left pane gets a quarter of the width and the table three quarters.
		main.setWeights(new int[] { 1, 3 });

		masterServerList = ServerBrowserPlugin.getPreferenceObject(MasterServerList.class);
		masterServerViewer.setInput(masterServerList);
		// asyncExec moves the refresh onto the UI thread whichever thread fires the change, and it
		// runs later, so the viewer may already be disposed by then.
		final ElteroListener<ElteroEvent> listListener = new ElteroListener<ElteroEvent>() {
			public void handleEvent(ElteroEvent event) {
				main.getDisplay().asyncExec(new Runnable() {
					public void run() {
						if (!masterServerViewer.getControl().isDisposed())
							masterServerViewer.refresh();
					}
				});
			}
		};
		masterServerList.addChangeListener(listListener);
		// Without this the list would keep the listener, and with it this browser, after the
		// widgets are gone.
		main.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				masterServerList.removeChangeListener(listListener);
			}
		});

		btnRetrieve.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				retrieveServerList();
			}
		});
		masterServerViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				retrieveServerList();
			}
		});
	}

	public ISelectionProvider getSelectionProvider() {
		return serverViewer;
	}

	/**
	 * Retrieves the selected master server's list on a new thread and shows the servers found.
	 */
	public void retrieveServerList() {
		final MasterServer masterServer = (MasterServer) ((IStructuredSelection) masterServerViewer
				.getSelection()).getFirstElement();
		// An empty selection gives null, so the button press does nothing.
		if (masterServer == null)
			return;
		final MasterServerExtensionProxy proxy = MasterServerExtensionPoint
				.getMasterServerExtensionById(masterServer.protocolId);
		// The saved master server names a protocol id that no installed extension provides; only
		// the status label reports it, and the button stays enabled.
		if (proxy == null) {
			lblStatus.setText("Unknown master server protocol: " + masterServer.protocolId);
			return;
		}
		// Stays disabled until the result is posted back, so only one retrieval runs at a time
		// from this browser.
		btnRetrieve.setEnabled(false);
		lblStatus.setText("Retrieving server list of " + masterServer.name + " ...");
		// taken now: the view may be closed (main disposed) before the list arrives
		final Display display = main.getDisplay();
		new Thread() {
			public void run() {
				// Runs off the UI thread; a null result means the retrieval failed, while an empty
				// array shows an empty table and "0 servers".
				final GameServer[] servers = proxy.provider.retrieveServerList(masterServer);
				display.asyncExec(new Runnable() {
					public void run() {
						// The browser may have been disposed while the thread was working, and
						// touching its widgets then would throw.
						if (main.isDisposed())
							return;
						btnRetrieve.setEnabled(true);
						if (servers == null) {
							lblStatus.setText("Could not retrieve the server list of " + masterServer.name);
						} else {
							serverViewer.setInput(servers);
							lblStatus.setText(servers.length + " servers");
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Name, address and game name of a server in the table.
	 */
	class ServerLabelProvider extends LabelProvider implements ITableLabelProvider {
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			GameServer server = (GameServer) element;
			switch (columnIndex) {
			case 0:
				return server.name;
			case 1:
				// getHostString keeps the name or literal address as given, without a reverse
				// lookup, and joins it to the port, so a server on port 28960 shows as host:28960.
				return server.address.getHostString() + ":" + server.address.getPort();
			default:
				// Falls back to the raw game id when no installed game extension has that id.
				GameExtensionProxy game = GameExtensionPoint.getGameExtension(server.gameid);
				return game != null ? game.name : server.gameid;
			}
		}
	}
}
