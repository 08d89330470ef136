package net.eltero.goim.rcp.beans;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import net.eltero.goim.rcp.ui.WindowManager;
import net.eltero.goim.rcp.xmpp.XMPP;

import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * A Jabber account. The connection (xmpp) and the account's chat windows (windowManager) are not
 * stored; they are made again when the account is read back.
 */
public class GOIMAccount implements Serializable {

	private static final long serialVersionUID = 1L;

	public String name;
	public String jid;
	public String password;
	public boolean useSSL;
	/** null: the server named in the JID, on the default port */
	public String customHost;
	public int customPort;
	public String resource = "GOIM";
	public int priority = 0;
	public boolean autoconnect;

	public transient XMPP xmpp;
	public transient WindowManager windowManager;

	public GOIMAccount() {
		initTransient();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		initTransient();
	}

	private void initTransient() {
		xmpp = new XMPP(this);
		windowManager = new WindowManager(this);
	}

	/**
	 * The page of the active workbench window, where this account's chat views open in the same
	 * window; null when no window is active.
	 */
	public IWorkbenchPage getDefaultWorkbenchPage() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null && PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0)
			window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
		return window == null ? null : window.getActivePage();
	}

	@Override
	public String toString() {
		return name;
	}
}
