/*
 * Ends the application by calling exit on the Application instance supplied at construction each
 * time the bound action fires.
 */
package ru.torteza.configurator.app.listeners;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.jdesktop.application.Application;

public class ExitListener implements ActionListener {

    private Application application;

    public ExitListener(Application application) {
        this.application = application;
    }

    public void actionPerformed(ActionEvent e) {
        application.exit();
    }
}
