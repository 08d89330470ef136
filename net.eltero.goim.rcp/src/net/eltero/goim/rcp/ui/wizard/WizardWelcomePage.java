/*
 * Shows a static welcome page: one column holding a single wrapping label with the introduction
 * text, and nothing to validate.
 */
package net.eltero.goim.rcp.ui.wizard;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class WizardWelcomePage extends WizardPage {
    
    FirstStartWizard wizard;

    public WizardWelcomePage(FirstStartWizard wizard) {
        super("welcomePage");
        this.wizard = wizard;
        this.setTitle("Welcome To GOIM !");
        this.setDescription("This Wizard will guide you through your first steps.");
    }
    
    public void createControl(Composite parent) {
        Composite topLevel = new Composite(parent,SWT.NONE);
        setControl(topLevel);
        topLevel.setLayout(new GridLayout(1,true));
        
        Label label = new Label(topLevel,SWT.WRAP);
        GridData labelData = new GridData(SWT.FILL,SWT.FILL,true,true);
        // The width hint of 250 makes the long text wrap at that width, so it does not size the
        // dialog to its longest line.
        labelData.widthHint = 250;
        label.setLayoutData(labelData);
        label.setText("Welcome To GOIM !\n\n" +
        		"This Wizard will guide you through the process of setting up a Jabber account as well as " +
        		"configuring your games so they are recognized by GOIM when you join a server.\n\n" +
        		"Please consider posting feedback on the GOIM website, or visiting the GOIM chatroom to let " +
        		"us know how your expierence with GOIM was.\n\n\n" +
        		"Have Fun\n" +
        		"  Alex Sample\n" +
        		"  GOIM Author\n\n" +
        		"     Email: author@mail.example\n" +
        		"     JabberId: author@chat.example\n" +
        		"  http://project.example");
        
    }
}
