package net.eltero.goim.rcp;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * A workbench window advisor is associated with each workbench window in a
 * workbench, and is present for the lifetime of its associated workbench
 * window. It is able to configure the workbench window prior to and
 * immediately after it is opened.
 */
public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {

    public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
        super(configurer);
    }

    public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
        return new ApplicationActionBarAdvisor(configurer);
    }

    public void preWindowOpen() {
        IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
        // No window is counted yet, so the first window opens narrow and tall (300x500). Every
        // later window opens at 500x400.
        if (PlatformUI.getWorkbench().getWorkbenchWindowCount() < 1)
          configurer.setInitialSize(new Point(300, 500));
        else
          configurer.setInitialSize(new Point(500, 400));
        // Windows show neither a cool bar nor a status line.
        configurer.setShowCoolBar(false);
        configurer.setShowStatusLine(false);
        configurer.setTitle("Gamers Own Instant Messenger");
        System.out.println("WorkbenchWindow.preWindowOpen");
    }
    
    @Override
    public void postWindowOpen() {
      super.postWindowOpen();
      System.out.println("WorkbenchWindow.postWindowOpen");
      // Minimizing hides the shell only when a tray item exists, which lets the window be restored
      // from the tray. Without one, the window minimizes as usual.
      getWindowConfigurer().getWindow().getShell()
      .addListener(SWT.Iconify, new Listener() {
        public void handleEvent(Event event) {
          if (GOIMPlugin.getDefault().getTrayItem() != null) {
            /* when minimized while a tray item exists, hide the window so it
               leaves the task bar */
            getWindowConfigurer().getWindow().getShell().setVisible(false);
          }
        }
      });
    }
    
    @Override
    public void postWindowRestore() throws WorkbenchException {
      super.postWindowRestore();
      System.out.println("WorkbenchWindow.postWindowRestore");
    }
    
    @Override
    public boolean preWindowShellClose() {
      System.out.println("WorkbenchWindow.preWindowShellClose");
      return super.preWindowShellClose();
    }
    
    @Override
    public IStatus saveState(IMemento memento) {
      System.out.println("WorkbenchWindow.saveState");
      return super.saveState(memento);
    }

}
