/*
 * Builds the menu bar of each workbench window. makeActions stores the window and creates and
 * registers the window-bound actions. fillMenuBar then arranges them into File, Window, Tools and
 * Help menus, fills the Launch Game submenu from the shared game list, and subscribes a listener
 * that rebuilds that submenu whenever the list changes; dispose unsubscribes it. The
 * workbenchWindow field is read by fillMenuBar and openBrowser, so makeActions must run before
 * either of them.
 */
package net.eltero.goim.rcp;

import java.net.MalformedURLException;
import java.net.URL;

import net.eltero.goim.rcp.beans.GOIMGameItem;
import net.eltero.goim.rcp.beans.GOIMGameList;
import net.eltero.goim.rcp.extensionpoints.ContactListExtensionPoint;
import net.eltero.goim.rcp.ui.GOIMIcons;
import net.eltero.goim.rcp.ui.dialogs.GOIMAboutDialog;
import net.eltero.goim.rcp.ui.dialogs.GOIMCreditDialog;
import net.eltero.libs.ElteroEvent;
import net.eltero.libs.ElteroListener;

import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;
import org.eclipse.ui.actions.ContributionItemFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.update.ui.UpdateManagerUI;

/**
 * An action bar advisor is responsible for creating, adding, and disposing of
 * the actions added to a workbench window. Each window will be populated with
 * new actions.
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor {

    // Actions - important to allocate these only in makeActions, and then use
    // them
    // in the fill methods. This ensures that the actions aren't recreated
    // when fillActionBars is called with FILL_PROXY.
    private IWorkbenchAction exitAction;
    private IWorkbenchAction preferencesAction;
    private MenuManager toolMenu;
    private IWorkbenchAction aboutAction;
    private IWorkbenchAction creditAction;
    private UpdateConfigurationManagerAction updateManagerAction;
    private UpdateInstallAction updateInstallerAction;
    private IWorkbenchAction helpContents;
    /**
     * Kept as a field because createLaunchMenu and the game-list listener fill this submenu after
     * fillMenuBar has returned.
     */
    private MenuManager launchMenu;
    /**
     * Stays null until makeActions runs; fillMenuBar and openBrowser take no window parameter and
     * read it from here.
     */
    private IWorkbenchWindow workbenchWindow;
    /**
     * Holds the exact listener instance added in fillMenuBar, so that dispose can remove that same
     * object from the game list.
     */
    private ElteroListener<ElteroEvent> gameListListener;


    public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
	super(configurer);
    }

    /**
     * The game list outlives the window; its listener goes with the window's menus.
     */
    @Override
    public void dispose() {
        // Removing the listener before super.dispose stops the shared list from rebuilding a
        // launch menu that belongs to this closing window.
        GOIMPlugin.getPreferenceObject(GOIMGameList.class).changeListenerList.removeListener(gameListListener);
        super.dispose();
    }

    protected void makeActions(IWorkbenchWindow window) {
      workbenchWindow = window;
        // Creates the actions and registers them.
        // Registering is needed to ensure that key bindings work.
        // Registering also provides automatic disposal of the actions when
        // the window is closed.

        exitAction = ActionFactory.QUIT.create(window);
        // The custom actions are built here, once per window, and each keeps its own reference to
        // the window until it is disposed.
        preferencesAction = new OpenPreferencesAction(window);
        creditAction = new OpenCreditDialog(window);
        aboutAction = new OpenAboutDialog(window);
        helpContents = new OpenHelpContents(window);
        updateManagerAction = new UpdateConfigurationManagerAction(window);
        updateInstallerAction = new UpdateInstallAction(window);
        
        register(exitAction);
        register(preferencesAction);
        
        register(aboutAction);
        register(creditAction);
        register(helpContents);

        register(updateManagerAction);
        register(updateInstallerAction);
    }
    
    /**
     * Inner action that opens the about dialog on the window's shell. Its action definition id
     * ties it to the standard about command, so key bindings for that command reach it once it is
     * registered.
     */
    public class OpenAboutDialog extends Action implements IWorkbenchAction {
      private IWorkbenchWindow workbenchWindow;
      public OpenAboutDialog(IWorkbenchWindow window) {
          super("About Gamers Own Instant Messenger");
          this.workbenchWindow = window;
          setId("aboutdialog");
          setActionDefinitionId("org.eclipse.ui.help.aboutAction");
      }
      /**
       * After dispose has cleared the window, run does nothing instead of opening a dialog with no
       * parent shell.
       */
      public void run() {
        if (workbenchWindow == null)
          return;
        new GOIMAboutDialog(workbenchWindow.getShell()).open();
      }
      public void dispose() {
        workbenchWindow = null;
      }
    }
    
    public class OpenCreditDialog extends Action implements IWorkbenchAction {
      private IWorkbenchWindow workbenchWindow;
      public OpenCreditDialog(IWorkbenchWindow window) {
          super("Credits");
          this.workbenchWindow = window;
          setId("creditdialog");
      }
      public void run() {
        if (workbenchWindow == null)
          return;
        new GOIMCreditDialog(workbenchWindow.getShell()).open();
      }
      public void dispose() {
        workbenchWindow = null;
      }
    }
    
    /**
     * Non-static because run calls the outer openBrowser, which uses the advisor's window; this
     * class's own field only serves to stop run after disposal.
     */
    public class OpenHelpContents extends Action implements IWorkbenchAction {
      private IWorkbenchWindow workbenchWindow;
      public OpenHelpContents(IWorkbenchWindow window) {
          super("Help Contents");
          this.workbenchWindow = window;
          setId("helpcontents");
          setActionDefinitionId("org.eclipse.ui.help.helpContents");
      }
      public void run() {
        if (workbenchWindow == null)
          return;
        openBrowser("http://messenger.example/wiki/show/HelpContents");
      }
      public void dispose() {
        workbenchWindow = null;
      }
    }
    
    /**
     * Unlike the inner actions, this one rejects a null window when it is constructed, so the null
     * check in run only matters after dispose.
     */
    public static class OpenPreferencesAction extends Action implements IWorkbenchAction  {
      private IWorkbenchWindow workbenchWindow;
      public OpenPreferencesAction(IWorkbenchWindow window) {
        super("Preferences...");
        if (window == null) {
            throw new IllegalArgumentException();
        }
        this.workbenchWindow = window;
        setActionDefinitionId("org.eclipse.ui.window.preferences");
        setId("preferences");
      }
      public void run() {
        if (workbenchWindow == null)
          return;
        // Opens the preference dialog with the page of this id selected; the first null leaves
        // every page listed and the second passes no data to the page.
        PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(workbenchWindow.getShell(), "net.eltero.goim.rcp.preferences.GOIMAccountPreferences", null, null);
        dialog.open();
      }
      public void dispose() {
        workbenchWindow = null;
      }

    }
    
    /**
     * Opens the update configuration manager. The null check in the constructor means a missing
     * window fails at creation time, not later when the action is run.
     */
    public static class UpdateConfigurationManagerAction extends Action implements IWorkbenchAction {
      IWorkbenchWindow workbenchWindow;
      public UpdateConfigurationManagerAction(IWorkbenchWindow window) {
        super("Manage Configuration",
               GOIMIcons.getImageDescriptor("eclipse_ui_ide/icons/full/elcl16/configs.gif"));
          if (window == null) {
              throw new IllegalArgumentException();
          }
          this.workbenchWindow = window;
          setId("manageconfiguration");
      }

      /**
       * @see Action#run()
       */
      public void run() {
        if (workbenchWindow == null) return;
        // BusyIndicator.showWhile runs the runnable on the calling UI thread and shows the busy
        // cursor on that display until the runnable returns.
        BusyIndicator.showWhile(workbenchWindow.getShell().getDisplay(),
          new Runnable() {
            public void run() {
              UpdateManagerUI.openConfigurationManager(workbenchWindow.getShell());
            }
          }
        );
      }

      public void dispose() {
        workbenchWindow = null;
      }
    }
    
    /**
     * Same pattern as the configuration manager action, but opens the update installer instead.
     */
    public static class UpdateInstallAction extends Action implements IWorkbenchAction  {
      IWorkbenchWindow workbenchWindow;
      public UpdateInstallAction(IWorkbenchWindow window) {
        super("Find and Install Updates ...", 
               GOIMIcons.getImageDescriptor("eclipse_ui_ide/icons/full/elcl16/usearch_obj.gif"));
          if (window == null) {
              throw new IllegalArgumentException();
          }
          workbenchWindow = window;
          setId("updateinstall");
      }

      /**
       * @see Action#run()
       */
      public void run() {
        if (workbenchWindow == null) return;
        BusyIndicator.showWhile(workbenchWindow.getShell().getDisplay(),
          new Runnable() {
            public void run() {
              UpdateManagerUI.openInstaller(workbenchWindow.getShell());
            }
          }
        );
      }
      public void dispose() {
        workbenchWindow = null;
      }

    }
    
    protected void fillMenuBar(IMenuManager menuBar) {
        // The second argument is the menu id; the Tools submenus below use paths under it, such as
        // "tools/launch".
        MenuManager fileMenu = new MenuManager("&File","file");
        menuBar.add(fileMenu);
        fileMenu.add(exitAction);

        MenuManager windowMenu = new MenuManager("Window","window");
        menuBar.add(windowMenu);
        windowMenu.add(preferencesAction);

        MenuManager viewMenu = new MenuManager("Show View");
        // The view shortlist is built for a specific window, which is why workbenchWindow must
        // already be set by makeActions.
        IContributionItem viewList = ContributionItemFactory.VIEWS_SHORTLIST.create(workbenchWindow);
        viewMenu.add(viewList);
        windowMenu.add(viewMenu);

        toolMenu = new MenuManager("Tools","tools");
        menuBar.add(toolMenu);
        
        launchMenu = new MenuManager("Launch Game", "tools/launch");
        toolMenu.add(launchMenu);
        // The submenu is filled once here before the listener is added, so it already has entries
        // before the game list fires its first change.
        createLaunchMenu();
        GOIMGameList gameList = GOIMPlugin.getPreferenceObject(GOIMGameList.class);
        // On every change event the listener clears the submenu and then rebuilds it from the
        // current list. Calling removeAll first keeps each game from appearing twice, for example
        // a list of two games that gains a third gives three entries, not five.
        gameList.changeListenerList.addListener(gameListListener = new ElteroListener<ElteroEvent>() {
          public void handleEvent(ElteroEvent event) {
            launchMenu.removeAll();
            createLaunchMenu();
          }
        });

        MenuManager openContactList = new MenuManager("Open ContactList","tools/contactlist");
        toolMenu.add(openContactList);
        // One action per contact-list extension, labelled with the extension's name. The extension
        // list is read only once here, so extensions that appear later are not added to this menu.
        for (final ContactListExtensionPoint.ContactListExtension extension : ContactListExtensionPoint.getContactListExtensions()) {
          // Declaring the loop variable final lets the anonymous action capture the extension and
          // open its view id when the action runs.
          Action action = new Action(extension.name) {
            public void run() {
              GOIMPlugin.getDefault().openContactList(extension.viewid);
            }
          };
          openContactList.add(action);
        }
        
        MenuManager helpMenu = new MenuManager("&Help","help");
        menuBar.add(helpMenu);
        helpMenu.add(helpContents);
        
        // Update Menu
        MenuManager updateMenu = new MenuManager("Updates", "updates");
        helpMenu.add(updateMenu);
        updateMenu.add(updateInstallerAction);
        updateMenu.add(updateManagerAction);
        
        // Bug Reporting Menu
        helpMenu.add(new Separator());
        // These help actions are created inline and never registered, unlike the actions built in
        // makeActions.
        helpMenu.add(new Action("Report a Bug") {
          public void run() {
            openBrowser("http://messenger.example/tracker/post");
          }
        });
        helpMenu.add(new Action("Request a Feature") {
          public void run() {
            openBrowser("http://messenger.example/tracker/post");
          }
        });
        
        helpMenu.add(new Separator());
        helpMenu.add(aboutAction);
        helpMenu.add(creditAction);

    }
    
    /**
     * Opens the URL in the external browser through the workbench's browser support. A
     * PartInitException is printed and also shown in an error dialog on the window's shell, with
     * the exception wrapped in an ERROR status. A MalformedURLException is only printed, so the
     * user sees no message.
     */
    protected void openBrowser(String url) {
      try {
        workbenchWindow.getWorkbench().getBrowserSupport()
          .getExternalBrowser().openURL(new URL(url));
      } catch (PartInitException e) {
        e.printStackTrace();
        ErrorDialog.openError(workbenchWindow.getShell(),
            "Could not open Browser",
            "Could not open browser to display help.",
            new Status(Status.ERROR,
                "net.eltero.goim.rcp",
                0, "Error while opening browser.",
                e));
      } catch (MalformedURLException e) {
        e.printStackTrace();
      }
    }
    
    /**
     * Adds one action per game in the shared list, labelled with the name from the game's
     * extension proxy. It requires launchMenu to be set already; both of its callers run only
     * after fillMenuBar has assigned it.
     */
    protected void createLaunchMenu() {
      GOIMGameList gameList = GOIMPlugin.getPreferenceObject(GOIMGameList.class);
      for (final GOIMGameItem game : gameList) {
        Action action = new Action(game.retrieveExtensionProxy().name) {
          public void run() {
            // The proxy is fetched again when the action runs rather than captured at build time,
            // so execute is called on whatever proxy the game returns at that moment.
            game.retrieveExtensionProxy().execute(game, null);
          }
        };
        ImageDescriptor icon = game.retrieveExtensionProxy().getIcon();
        // The icon is set only when the proxy supplies one, so games without an icon get a
        // text-only entry.
        if (icon != null)
          action.setImageDescriptor(icon);
        launchMenu.add(action);
      }
    }
}
