package net.eltero.goim.rcp.ui.actions;

import net.eltero.goim.rcp.beans.GOIMAccount;
import net.eltero.goim.rcp.beans.GOIMAccountList;
import net.eltero.goim.rcp.extensionpoints.IContactListView;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowPulldownDelegate2;
import org.eclipse.ui.PlatformUI;

/**
 * Pulldown delegate whose drop-down menu is rebuilt from the active contact list view each time it
 * opens. Only getMenu(Menu) builds anything; getMenu(Control) returns null.
 */
public class AccountAction implements IWorkbenchWindowPulldownDelegate2 {

	@Override
	public Menu getMenu(Control parent) {
		System.out.println("AccountAction getMenu");
		return null;
	}

	@Override
	public void dispose() {
		System.out.println("AccountAction dispose");
	}

	@Override
	public void init(IWorkbenchWindow window) {
		System.out.println("AccountAction init");
	}

	@Override
	public void run(IAction action) {
		System.out.println("AccountAction run");
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		System.out.println("AccountAction selectionChanged");		
	}

	@Override
	public Menu getMenu(final Menu parent) {
		System.out.println("AccountAction getMenu(Menu)");
		final Menu menu = new Menu(parent);
		// On show, add one cascade item per account, or copy the view's active-account context
		// menu straight in when the view has no account list.
		menu.addListener(SWT.Show, new Listener() {
			public void handleEvent(Event event) {
				System.out.println("Show Menu...");
				try {
					IWorkbenchPart part = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActivePart();
					if( part instanceof IContactListView ) {
						final IContactListView listView = (IContactListView) part;
						GOIMAccountList accountList = listView.getAccountList();
						if( accountList != null ) {
							for(final GOIMAccount acc: accountList) {
								MenuItem accountItem = new MenuItem(menu, SWT.CASCADE);
								accountItem.setText(acc.name+" ("+acc.jid+")");
								final Menu accountMenu = new Menu(accountItem);
								accountItem.setMenu(accountMenu);
								// Each account submenu is filled on its own show, so the context
								// menu is fetched for that account only when it is opened.
								accountMenu.addListener(SWT.Show, new Listener() {
									@Override
									public void handleEvent(Event e) {
										final Menu accMenu = listView.getActiveAccountContextMenu(acc);
										copyMenu(accMenu, accountMenu);
									}
								});
								accountMenu.addListener(SWT.Hide, disposeItemsWhenHidden);
							}
						} else {
							final Menu accMenu = listView.getActiveAccountContextMenu(null);
							copyMenu(accMenu, menu);
						}
					}
				} catch(NullPointerException ex)	{
					
				}
			}
		});
		// Clears every item so the next show starts from an empty menu. Without this, items from
		// each opening would pile up.
		menu.addListener(SWT.Hide, disposeItemsWhenHidden);
		return menu;
	}

	/**
	 * Removes the copied items of the hidden menu, deferred: GTK delivers the chosen item's
	 * Selection after the Hide. A copied cascade item owns its copied submenu, which goes with it;
	 * the original menu stays untouched.
	 */
	private final Listener disposeItemsWhenHidden = new Listener() {
		@Override
		public void handleEvent(Event e) {
			final MenuItem[] items = ((Menu) e.widget).getItems();
			e.display.asyncExec(new Runnable() {
				public void run() {
					for(final MenuItem item: items) {
						if (!item.isDisposed())
							item.dispose();
					}
				}
			});
		}
	};
	
	/**
	 * Shallow copy: only style, enabled state and text are copied. A submenu is copied each time
	 * it is shown (GTK attaches a menu to one item only, so it cannot be shared). The listed events
	 * are forwarded so the original item's listeners still do the work.
	 */
	protected void copyMenu(Menu source, Menu target) {
		final MenuItem[] items = source.getItems();
		for(MenuItem item: items) {
			MenuItem newItem = new MenuItem(target, item.getStyle());
			newItem.setEnabled(item.getEnabled());
			newItem.setText(item.getText());
			if (item.getMenu() != null)
				copySubMenu(item.getMenu(), newItem);
			copyMenuAddListener(newItem, SWT.Selection, item);
			copyMenuAddListener(newItem, SWT.MouseDown, item);
			copyMenuAddListener(newItem, SWT.MouseUp, item);
			copyMenuAddListener(newItem, SWT.MouseEnter, item);
			copyMenuAddListener(newItem, SWT.MouseExit, item);
			copyMenuAddListener(newItem, SWT.MouseMove, item);
		}
	}
	
	protected void copySubMenu(final Menu source, MenuItem newItem) {
		final Menu subMenu = new Menu(newItem);
		newItem.setMenu(subMenu);
		subMenu.addListener(SWT.Show, new Listener() {
			@Override
			public void handleEvent(Event e) {
				for(final MenuItem item: subMenu.getItems()) {
					item.dispose();
				}
				// The original fills itself on show (e.g. the launch game menu) before it is copied.
				source.notifyListeners(SWT.Show, new Event());
				copyMenu(source, subMenu);
			}
		});
	}

	protected void copyMenuAddListener(MenuItem newItem, final int eventType, final MenuItem originalItem) {
		newItem.addListener(eventType, new Listener() {
			@Override
			public void handleEvent(Event e) {
				// The same Event object is passed on, so changes made by the original's listeners
				// are visible to the caller.
				originalItem.notifyListeners(eventType, e);
			}
		});
	}


}
