/*
 * Tests the server browser against an HLSW master list served by a small local HTTP server.
 * `serveList` starts a thread that answers every connection with `LIST`, and `stop` closes the
 * socket, which ends that thread. The tests add a master through the wizard, fetch its list,
 * follow the selection into the details view, and read the saved preference back. They also call
 * the parser directly and check that an unreachable master leaves the browser usable. The helpers
 * `spin`, `find`, `click` and `retrieve` drive SWT on the UI thread.
 */
package net.eltero.goim.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import net.eltero.goim.serverbrowser.ServerBrowserPlugin;
import net.eltero.goim.serverbrowser.masterserverprovider.hlsw.HLSWMasterServerProvider;
import net.eltero.goim.serverbrowser.models.GameServer;
import net.eltero.goim.serverbrowser.models.MasterServer;
import net.eltero.goim.serverbrowser.models.MasterServerList;
import net.eltero.goim.serverbrowser.ui.browser.ServerBrowserGUI;
import net.eltero.goim.serverbrowser.ui.wizard.addmasterserver.AddMasterServerWizardDialog;
import net.eltero.goim.serverbrowser.views.ServerBrowserView;
import net.eltero.goim.serverbrowser.views.ServerDetailsView;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 18: the server browser with a master server list in the HLSW format served over http.
 */
public class ServerBrowserTest {

	/**
	 * Only the first two Server lines are valid entries; badLinesAreSkipped expects just those
	 * two. The `\32` in the UT line becomes a space, giving "UT Server" (see 376 and 409).
	 */
	static final String LIST = "# HLSW list\n// comment\nListServer=unused\n"
			+ "Server=aao 127.0.0.1:1716 \"\" \"Army Server\"\n"
			+ "Server=UT2004 127.0.0.1:7777 secret \"UT\\32Server\"\n"
			+ "Server=aao 127.0.0.1:port \"\" \"Bad Port\"\n"
			+ "Server=aao 127.0.0.1 \"\" \"No Port\"\n"
			+ "Server=aao 127.0.0.1:1717 \"\"\n"
			+ "Server=nosuchgame 127.0.0.1:1718 \"\" \"Unknown Game\"\n";

	static ServerSocket http;

	/** Answers every http request with LIST, as a plain web server would. */
	@BeforeClass
	public static void serveList() throws Exception {
		// Port 0 picks a free port; `url()` reads it back from this socket.
		http = new ServerSocket(0);
		new Thread() {
			public void run() {
				try {
					while (true) {
						Socket s = http.accept();
						InputStream in = s.getInputStream();
						int c, last4 = 0;
						while ((c = in.read()) >= 0 && (last4 = (last4 << 8) | c) != 0x0d0a0d0a);
						OutputStream out = s.getOutputStream();
						// An HTTP/1.0 reply with no Content-Length, so the client reads the body
						// until the socket closes.
						out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\n" + LIST).getBytes("UTF-8"));
						s.close();
					}
				} catch (Exception e) {
				}
			}
		}.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		// Closing the server socket makes the blocked `accept` throw, and the empty catch ends the
		// serving thread.
		http.close();
	}

	static String url() {
		return "http://127.0.0.1:" + http.getLocalPort() + "/servers.txt";
	}

	/**
	 * Runs the current display's event loop for about `millis` ms and sleeps 10 ms whenever no
	 * event is pending. It must be called on the UI thread, because `Display.getCurrent()` returns
	 * null elsewhere.
	 */
	static void spin(long millis) throws Exception {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end)
			if (!display.readAndDispatch())
				Thread.sleep(10);
	}

	/**
	 * Depth-first search that appends every matching descendant to `found`, in child order, and
	 * returns that same list.
	 */
	static <T extends Control> List<T> find(Composite c, Class<T> cls, List<T> found) {
		for (Control child : c.getChildren()) {
			if (cls.isInstance(child))
				found.add(cls.cast(child));
			if (child instanceof Composite)
				find((Composite) child, cls, found);
		}
		return found;
	}

	/**
	 * Compares the text exactly, mnemonic included, and fires Selection on every button that
	 * matches.
	 */
	static void click(Composite shell, String label) {
		for (Button b : find(shell, Button.class, new ArrayList<Button>()))
			if (label.equals(b.getText()))
				b.notifyListeners(SWT.Selection, null);
	}

	/** Retrieves the given master server's list in the view and waits until it is shown. */
	static void retrieve(ServerBrowserGUI gui, MasterServer master) throws Exception {
		// Waits up to 100 × 100 ms for the button to become enabled again. This assumes the button
		// is disabled while a retrieval runs; if it never is, the method returns at once, and a
		// timeout does not fail the test.
		gui.masterServerViewer.setSelection(new StructuredSelection(master));
		gui.btnRetrieve.notifyListeners(SWT.Selection, null);
		for (int i = 0; i < 100 && !gui.btnRetrieve.isEnabled(); i++)
			spin(100);
	}

	static ServerBrowserGUI openBrowser() throws Exception {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		ServerBrowserView view = (ServerBrowserView) page.showView(ServerBrowserView.VIEW_ID);
		return view.gui;
	}

	@Test
	public void addMasterServerRetrieveAndShowDetails() throws Exception {
		ServerBrowserGUI gui = openBrowser();
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		ServerDetailsView details = (ServerDetailsView) page.showView(ServerDetailsView.VIEW_ID);

		AddMasterServerWizardDialog dialog = new AddMasterServerWizardDialog(gui.main.getShell());
		dialog.setBlockOnOpen(false);
		// With blocking turned off, `open` returns at once, so the test can drive the wizard
		// itself.
		dialog.open();
		Combo protocols = find(dialog.getShell(), Combo.class, new ArrayList<Combo>()).get(0);
		// `select` alone fires no Selection event in SWT, so the event is sent explicitly to make
		// the wizard react to the protocol.
		protocols.select(protocols.indexOf("HLSW"));
		protocols.notifyListeners(SWT.Selection, null);
		click(dialog.getShell(), IDialogConstants.NEXT_LABEL);
		// On the second page, the first text field is taken as the name and the second as the
		// address.
		List<Text> fields = find((Composite) dialog.getCurrentPage().getControl(), Text.class, new ArrayList<Text>());
		fields.get(0).setText("Test Master");
		fields.get(1).setText(url());
		click(dialog.getShell(), IDialogConstants.FINISH_LABEL);
		spin(200);

		MasterServerList list = ServerBrowserPlugin.getPreferenceObject(MasterServerList.class);
		// The new master is expected to be the last entry in the list.
		MasterServer master = list.get(list.size() - 1);
		assertEquals("Test Master", master.name);
		assertEquals(url(), master.address);
		assertTrue(gui.masterServerViewer.getList().indexOf("Test Master") >= 0);

		retrieve(gui, master);
		// Two rows match the two valid lines of `LIST`.
		assertEquals(2, gui.serverViewer.getTable().getItemCount());
		assertEquals("Army Server", gui.serverViewer.getTable().getItem(0).getText(0));
		assertEquals("ut2k4", ((GameServer) gui.serverViewer.getElementAt(1)).gameid);

		gui.serverViewer.setSelection(new StructuredSelection(gui.serverViewer.getElementAt(1)), true);
		spin(200);
		// The details view's name field is reached by reflection with `setAccessible`.
		java.lang.reflect.Field field = ServerDetailsView.class.getDeclaredField("txtServerName");
		field.setAccessible(true);
		assertEquals("UT Server", ((Text) field.get(details)).getText());

		// closed, the details view no longer follows the selection
		page.hideView(details);
		// Anything logged while the selection changes is collected here; an empty list means that
		// changing the selection after the view was closed logged no error.
		List<IStatus> logged = new ArrayList<IStatus>();
		ILogListener log = (status, plugin) -> logged.add(status);
		Platform.addLogListener(log);
		gui.serverViewer.setSelection(new StructuredSelection(gui.serverViewer.getElementAt(0)), true);
		spin(200);
		Platform.removeLogListener(log);
		assertEquals(logged.toString(), 0, logged.size());

		// What a restart reads back from the preference store.
		String stored = ServerBrowserPlugin.getDefault().getPreferenceStore().getString(MasterServerList.class.getName());
		// The stored value is Base64 text of a serialized `MasterServerList`. `resolveClass` loads
		// classes through that class's own loader, without initializing them, instead of the
		// stream's default one.
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(
				org.jivesoftware.smack.util.StringUtils.decodeBase64(stored))) {
			protected Class<?> resolveClass(ObjectStreamClass desc) throws ClassNotFoundException {
				return Class.forName(desc.getName(), false, MasterServerList.class.getClassLoader());
			}
		};
		MasterServerList reloaded = (MasterServerList) in.readObject();
		MasterServer kept = reloaded.get(reloaded.size() - 1);
		assertEquals("Test Master", kept.name);
		assertEquals(url(), kept.address);
		assertEquals(master.protocolId, kept.protocolId);
	}

	@Test
	public void badLinesAreSkipped() {
		// Calls the provider directly, with no UI involved.
		GameServer[] servers = new HLSWMasterServerProvider()
				.retrieveServerList(new MasterServer("net.eltero.goim.serverbrowser.protocol.hlsw", url()));
		assertEquals(2, servers.length);
		assertEquals("Army Server", servers[0].name);
		assertEquals("UT Server", servers[1].name);
		assertEquals("secret", servers[1].password);
	}

	@Test
	public void unfetchableListLeavesBrowserUsable() throws Exception {
		ServerBrowserGUI gui = openBrowser();
		MasterServerList list = ServerBrowserPlugin.getPreferenceObject(MasterServerList.class);
		// Port 1 on loopback is expected to refuse the connection, so this list cannot be fetched.
		MasterServer dead = new MasterServer("net.eltero.goim.serverbrowser.protocol.hlsw", "http://127.0.0.1:1/none.txt");
		dead.name = "Dead Master";
		MasterServer good = new MasterServer("net.eltero.goim.serverbrowser.protocol.hlsw", url());
		good.name = "Good Master";
		list.add(dead);
		list.add(good);
		// Lets the viewer process the two additions before the test selects them.
		spin(200);

		retrieve(gui, dead);
		assertTrue(gui.btnRetrieve.isEnabled());
		assertEquals("Could not retrieve the server list of Dead Master", gui.lblStatus.getText());

		retrieve(gui, good);
		assertEquals(2, gui.serverViewer.getTable().getItemCount());
		// The masters are removed so later tests see the list without them.
		list.remove(dead);
		list.remove(good);
	}
}
