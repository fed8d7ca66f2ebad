/*
 * Lets the user choose a directory in a file chooser centred on the owner frame and writes its
 * absolute path into the bound text field.
 */
package ru.torteza.configurator.app.listeners;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTextField;

public class FolderChooserListener implements ActionListener {

    private JFrame owner;
    private JTextField textField;

    public FolderChooserListener(JFrame owner, JTextField textField) {
        this.owner     = owner;
        this.textField = textField;
    }

    public void actionPerformed(ActionEvent e) {
        JFileChooser  fileChooser = new JFileChooser();
        fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
        // Only directories can be selected, so a plain file is never returned.
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        // Cancelling or closing the chooser leaves the field text as it was; only approval writes
        // the path.
        if (fileChooser.showOpenDialog(owner)==JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            textField.setText(file.getAbsolutePath());
        }
    }
}
