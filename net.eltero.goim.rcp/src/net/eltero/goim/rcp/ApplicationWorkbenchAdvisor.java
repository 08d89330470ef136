package net.eltero.goim.rcp;

import net.eltero.goim.rcp.ui.dialogs.GOIMErrorDialog;
import net.eltero.goim.rcp.ui.wizard.FirstStartWizardDialog;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * This workbench advisor creates the window advisor, and specifies
 * the perspective id for the initial window.
 */
public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {

    private static final String PERSPECTIVE_ID = "net.eltero.goim.rcp.perspective";

    public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
        return new ApplicationWorkbenchWindowAdvisor(configurer);
    }

    public String getInitialWindowPerspectiveId() {
        return PERSPECTIVE_ID;
    }
    
    
    @Override
    public void preStartup() {
      super.preStartup();
      // Set before startup, so the workbench saves the window layout on exit and restores it on
      // the next start.
      getWorkbenchConfigurer().setSaveAndRestore(true);
      System.out.println("WorkbenchAdvisor.preStartup");
    }
    
    @Override
    public void postStartup() {
      super.postStartup();
      System.out.println("WorkbenchAdvisor.postStartup");
      // A start with no account opens the welcome wizard once the event loop runs, over the main
      // window.
      if (GOIMPlugin.getAccountList().isEmpty()) {
        final IWorkbench workbench = getWorkbenchConfigurer().getWorkbench();
        workbench.getDisplay().asyncExec(new Runnable() {
          public void run() {
            new FirstStartWizardDialog(workbench.getWorkbenchWindows()[0].getShell()).open();
          }
        });
      }
    }
    
    @Override
    public boolean preShutdown() {
      System.out.println("WorkbenchAdvisor.preShutdown");
      // Runs before state is saved, so the cleanup here decides what is restored on the next
      // start.
      IWorkbenchWindow windows[] = PlatformUI.getWorkbench().getWorkbenchWindows();
      for (IWorkbenchWindow window : windows) {
        // hide chat views, then close pages and extra windows left empty
        IWorkbenchPage pages[] = window.getPages();
        for (IWorkbenchPage page : pages) {
          IViewReference viewRef[] = page.getViewReferences();
          for (IViewReference ref : viewRef) {
            // Chat views are hidden so they do not reopen on the next start.
            if (ref.getId().equals("net.eltero.goim.rcp.views.chat")) {
              page.hideView(ref);
            }
          }
          // The view references are queried again, because hiding views has changed them.
          if (page.getViewReferences().length < 1)
            page.close();
        }
        // The window count is read on each pass, so closing stops while one window remains. Only a
        // window with no pages left is closed.
        if (window.getPages().length < 1 && PlatformUI.getWorkbench().getWorkbenchWindowCount() > 1) {
          window.close();
        }
      }
      return super.preShutdown();
    }
    
    @Override
    public IStatus saveState(IMemento memento) {
      System.out.println("WorkbenchAdvisor.saveState");
      return super.saveState(memento);
    }

    @Override
    public void eventLoopException(Throwable exception) {
      super.eventLoopException(exception);
      // super has already handled the exception. The dialog then shows its localized message on
      // the active window's shell, or on none while no window is active.
      IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
      Shell shell = window == null ? null : window.getShell();
      new GOIMErrorDialog(shell, "Error in Event Loop",
          "An error occurred during processing event: " + exception.getLocalizedMessage(),
          new Status(IStatus.ERROR,
              "net.eltero.goim.rcp",
              0,
              "Error occurred during event: " + exception.getLocalizedMessage(),
              exception), IStatus.ERROR).open();
    }
    
}
