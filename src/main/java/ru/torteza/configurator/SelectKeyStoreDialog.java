/*
 * Offers a choice of where the terminal key comes from: a file or the key server. Each of the two
 * choice buttons hides the dialog and then calls the matching method of the listener given to the
 * constructor. The cancel button is wired through DialogUtils.addCloseAction, and neither choice
 * returns a value to the code that showed the dialog.
 */
package ru.torteza.configurator;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.torteza.configurator.utils.DialogUtils;
import ru.torteza.configurator.resources.B;

/**
 * Откуда взять ключ терминала: из файла или получить с сервера ключей.
 */
public class SelectKeyStoreDialog extends JDialog {

    /**
     * Both choice buttons call this without a null check, so the constructor needs a non-null
     * listener.
     */
    private SelectKeyStoreDialogListener listener;

    public SelectKeyStoreDialog(Frame parent, boolean modal, SelectKeyStoreDialogListener listener) {
        super(parent, modal);
        this.listener = listener;
        initComponents();
        DialogUtils.setEscapeAction(this);
    }

    private void initComponents() {
        // Closing the window only hides it, so the same instance can be shown again.
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        setResizable(false);
        Font font = new Font("Tahoma", Font.PLAIN, 15);
        JLabel titleLabel = new JLabel(B.get("SelectKeyStoreDialog.title"));
        titleLabel.setFont(font);
        JButton fileButton = new JButton(B.get("SelectKeyStoreDialog.file"));
        fileButton.setFont(font);
        fileButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The dialog is hidden first, so it is already gone when the listener's work
                // starts.
                setVisible(false);
                listener.loadFromFile();
            }
        });
        JButton serverButton = new JButton(B.get("SelectKeyStoreDialog.server"));
        serverButton.setFont(font);
        serverButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                listener.generateAndUpload();
            }
        });
        JButton cancelButton = new JButton(B.get("dialog.cancel"));
        cancelButton.setFont(font);
        DialogUtils.addCloseAction(cancelButton, this);
        // Zero rows with one column makes the grid grow one row per button, which stacks the three
        // buttons vertically.
        JPanel buttons = new JPanel(new GridLayout(0, 1, 5, 5));
        buttons.add(fileButton);
        buttons.add(serverButton);
        buttons.add(cancelButton);
        JPanel panel = new JPanel(new BorderLayout(5, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(titleLabel, BorderLayout.NORTH);
        panel.add(buttons, BorderLayout.CENTER);
        getContentPane().add(panel);
        pack();
    }
}
