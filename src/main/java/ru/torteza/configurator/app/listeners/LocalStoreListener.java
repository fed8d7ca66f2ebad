/*
 * Handles the two choices of the key store selection dialog: loading a terminal key from a file,
 * or opening the key load dialog. A chosen file is read by KeyLoader, and the resulting
 * TerminalKey is passed to the LazyInitializator. Any exception from reading or applying the key
 * is shown as an error message over the owner frame.
 */
package ru.torteza.configurator.app.listeners;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import ru.torteza.configurator.SelectKeyStoreDialogListener;
import ru.torteza.configurator.TerminalKey;
import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.resources.B;
import ru.torteza.configurator.utils.KeyLoader;

public class LocalStoreListener implements SelectKeyStoreDialogListener {

    private JFrame owner;
    private LazyInitializator initializator;

    public LocalStoreListener(JFrame owner, LazyInitializator initializator) {
        this.owner = owner;
        this.initializator = initializator;
    }

    public void loadFromFile() {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
        FileNameExtensionFilter filter = new FileNameExtensionFilter(B.get("listener.loadkey.filter"),
                "tkey", "xml");
        // The filter is added next to the chooser's default accept-all filter, so files with other
        // extensions can still be chosen.
        fileChooser.addChoosableFileFilter(filter);
        if (fileChooser.showOpenDialog(owner)==JFileChooser.APPROVE_OPTION) {
            File file= fileChooser.getSelectedFile();
            try {
                TerminalKey tk = KeyLoader.loadKey(file);
                initializator.loadTerminalKey(tk);
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(owner, ex.getMessage(), B.get("dialog.error"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    public void generateAndUpload() {
        // init is called before setVisible so the dialog is prepared before it appears.
        initializator.getLoadKeyDialog().init();
        initializator.getLoadKeyDialog().setVisible(true);
    }
}
