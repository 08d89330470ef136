/*
 * Static helpers for actions: opening a URL in the external browser and finding the active
 * window's shell.
 */
package net.eltero.goim.rcp.ui.actions;

import java.net.URL;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class GOIMActionHelper {
	
	public static void openBrowser( String url ) {
		try {
		    PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser()
	        .openURL( new URL( url ) );
		} catch( Exception e ) {
			// Any failure, including a malformed URL, is rethrown as an unchecked exception.
			throw new RuntimeException( e );
		}
	}
	
    public static Shell getShell() {
    	return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();    	
    }
}
