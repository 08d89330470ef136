package net.eltero.goim.rcp;

import net.eltero.goim.rcp.extensionpoints.IContactListView;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.model.application.ui.menu.MMenu;
import org.eclipse.e4.ui.workbench.IPresentationEngine;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.part.WorkbenchPart;

public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {

	private IPreferenceStore store;

	private IPropertyChangeListener propertyChangeListener;

	public ApplicationWorkbenchWindowAdvisor(
	    IWorkbenchWindowConfigurer configurer) {
		super(configurer);
	}

	public ActionBarAdvisor createActionBarAdvisor(
	    IActionBarConfigurer configurer) {
		return new ApplicationActionBarAdvisor(configurer);
	}

	@Override
	protected IWorkbenchWindowConfigurer getWindowConfigurer() {
		return super.getWindowConfigurer();
	}

	public void preWindowOpen() {
		IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
		// The window being opened is already counted, so a count below two means this is the first
		// window, which gets a narrow 300x500 size; later windows get 500x400.
		if (PlatformUI.getWorkbench().getWorkbenchWindowCount() < 2)
			configurer.setInitialSize(new Point(300, 500));
		else
			configurer.setInitialSize(new Point(500, 400));

		store = GOIMPlugin.getDefault().getPreferenceStore();

		String style = store.getString("main_window_style");
		// Any value other than "tool" or "noborder" leaves the shell style unchanged.
		if (!style.equals("osdefault")) {
			if (style.equals("tool")) {
				configurer.setShellStyle(configurer.getShellStyle() | SWT.TOOL);
			} else if (style.equals("noborder")) {
				// Unlike "tool", this replaces the whole shell style instead of adding to it, so
				// only the resize and tool flags remain.
				configurer.setShellStyle(SWT.RESIZE | SWT.TOOL);
			}
		}
		// Eclipse 4 makes the shell from the window's model before this runs, with the model's style
		// override: the style goes there for the next start. The first window, or one made from a
		// saved model, made with another style is made anew; the opener of a new window holds it.
		final MWindow model = configurer.getWindow().getService(MWindow.class);
		String saved = model.getPersistedState().put(IPresentationEngine.STYLE_OVERRIDE_KEY, Integer.toString(configurer.getShellStyle()));
		int bits = SWT.SHELL_TRIM | SWT.TOOL;
		if ((PlatformUI.getWorkbench().getWorkbenchWindowCount() < 2 || saved != null)
		    && (configurer.getWindow().getShell().getStyle() & bits) != (configurer.getShellStyle() & bits))
			configurer.getWindow().getShell().getDisplay().asyncExec(new Runnable() {
				public void run() {
					// a dialog open over the window, such as the welcome wizard, would go with it
					for (Shell dialog : ((Shell) model.getWidget()).getShells())
						if (dialog.isVisible()) {
							dialog.getDisplay().timerExec(500, this);
							return;
						}
					model.setToBeRendered(false);
					model.setToBeRendered(true);
				}
			});

		configurer.setShowMenuBar(store.getBoolean("main_window_display_menubar"));
		configurer.setShowCoolBar(false);
		configurer.setShowStatusLine(false);
		configurer.setTitle("Gamers Own Instant Messenger");

		System.out.println("WorkbenchWindow.preWindowOpen");
	}

	@Override
	public void postWindowOpen() {
		super.postWindowOpen();
		System.out.println("WorkbenchWindow.postWindowOpen");
		// Eclipse 4 makes the window's contents itself and never calls createWindowContents.
		createWindowContents(getWindowConfigurer().getWindow().getShell());

		// When the window is minimized and a tray item exists, hide the shell
		getWindowConfigurer().getWindow().getShell().addListener(SWT.Iconify,
		    new Listener() {

			    public void handleEvent(Event event) {
				    if (GOIMPlugin.getDefault().getTrayItem() != null) {
					    getWindowConfigurer().getWindow().getShell().setVisible(false);
				    }
			    }
		    });

		// check whether the menubar must be visible. If no view is open, the menu
		// must be always visible
		IWorkbenchPage[] pages = getWindowConfigurer().getWindow().getPages();
		for (final IWorkbenchPage page : pages) {

			// Eclipse 4 opens a window while it renders the window's views and puts the main menu on
			// the shell after them, so the decision reaches the shell once the rendering is done.
			getWindowConfigurer().getWindow().getShell().getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (getWindowConfigurer().getWindow().getShell() != null)
						setShowMenuBar(page.getViewReferences().length < 1 || store.getBoolean("main_window_display_menubar"));
				}
			});

			page.addPartListener(new IPartListener() {
				public void partActivated(IWorkbenchPart part) {
				}

				public void partBroughtToTop(IWorkbenchPart part) {
				}

				// Once the last view closes, the menu bar is forced on so views can be reopened.
				public void partClosed(IWorkbenchPart part) {
					if (page.getViewReferences().length < 1)
						setShowMenuBar(true);
				}

				public void partDeactivated(IWorkbenchPart part) {
				}

				// Any other opened part restores the menu bar to the user's preference.
				public void partOpened(IWorkbenchPart part) {
					if (part instanceof WorkbenchPart) {
						setShowMenuBar(store.getBoolean("main_window_display_menubar"));
					}
				}

			});
		}
	}

	@Override
	public void postWindowRestore() throws WorkbenchException {
		super.postWindowRestore();
		System.out.println("WorkbenchWindow.postWindowRestore");
	}

	@Override
	public boolean preWindowShellClose() {
		// If there is no TrayItem, we just do the default.
		if (GOIMPlugin.getDefault().getTrayItem() == null) {
			// With no tray item the hidden window could not be brought back, so the close goes
			// ahead.
			return true;
		}

		IWorkbenchWindow window = super.getWindowConfigurer().getWindow();
		// Check all pages
		for (IWorkbenchPage windowPage : window.getPages()) {

			// Check all views
			for (IViewReference viewRef : windowPage.getViewReferences()) {

				// If there is a ContactListView active we won't close the window
				if ((viewRef.getView(false) != null)
				    && (viewRef.getView(false) instanceof IContactListView)) {
					window.getShell().setVisible(false);
					// Returning false cancels the close, so the window is only hidden and the
					// contact list stays alive until it is restored.
					return false;
				}
			}
		}
		System.out.println("WorkbenchWindow.preWindowShellClose");
		return super.preWindowShellClose();
	}

	@Override
	public IStatus saveState(IMemento memento) {
		System.out.println("WorkbenchWindow.saveState");
		return super.saveState(memento);
	}

	@Override
	public Control createEmptyWindowContents(Composite parent) {
		// An empty window always shows the menu bar, whatever the preference says.
		setShowMenuBar(true);
		return super.createEmptyWindowContents(parent);
	}

	@Override
	public void createWindowContents(Shell shell) {
		System.out.println("createWindowContents");

		// This relies on preWindowOpen having set store. The listener is kept in a field so the
		// dispose handler can remove the same instance.
		store.addPropertyChangeListener(propertyChangeListener = new IPropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				if (event.getProperty().equals("main_window_display_menubar")) {
					// as at the start, a window without a view keeps its menu bar
					IWorkbenchPage page = getWindowConfigurer().getWindow().getActivePage();
					setShowMenuBar(store.getBoolean("main_window_display_menubar") || page == null
					    || page.getViewReferences().length < 1);
				}
			}
		});

		// Add the listener to the widget so we can destroy the property change
		// listener
		getWindowConfigurer().getWindow().getShell().addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				store.removePropertyChangeListener(propertyChangeListener);

				// The Listener is no longer active
				propertyChangeListener = null;
			}
		});

		super.createWindowContents(shell);
	}

	/**
	 * On Eclipse 4 the configurer's setShowMenuBar(true) takes the menu bar off as false does, so
	 * the window's main menu is put back here.
	 */
	private void setShowMenuBar(boolean show) {
		getWindowConfigurer().setShowMenuBar(show);
		MMenu menu = getWindowConfigurer().getWindow().getService(MWindow.class).getMainMenu();
		if (show && menu != null)
			getWindowConfigurer().getWindow().getShell().setMenuBar((Menu) menu.getWidget());
	}

}
