/*
 * Provides a passive progress window whose parts are driven from outside. Getters hand out the
 * cancel and close buttons, the info and mode labels and the progress bar. Only the close button
 * has behaviour here: it hides the dialog. The window's close box does nothing, so closing goes
 * through the close button or through code holding the dialog. The cancel button starts disabled
 * with no listener attached, so whoever obtains it must enable it and give it an action.
 */
package ru.torteza.configurator;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;

public class ScanHardwareDialog extends JDialog {

    private JButton cancelButton;
    private JButton closeButton;
    private JLabel infoLabel;
    private JSeparator jSeparator1;
    private JSeparator jSeparator2;
    private JLabel modeLabel;
    private JProgressBar progressBar;
    /**
     * searchModeLabel has no getter, so its resource text stays fixed, while modeLabel beside it
     * is set through getModeLabel.
     */
    private JLabel searchModeLabel;

    public ScanHardwareDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    public JButton getCancelButton() {
        return cancelButton;
    }

    public JLabel getInfoLabel() {
        return infoLabel;
    }

    public JLabel getModeLabel() {
        return modeLabel;
    }

    public JProgressBar getProgressBar() {
        return progressBar;
    }

    public JButton getCloseButton() {
        return closeButton;
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        infoLabel = new JLabel();
        searchModeLabel = new JLabel();
        modeLabel = new JLabel();
        progressBar = new JProgressBar();
        jSeparator1 = new JSeparator();
        jSeparator2 = new JSeparator();
        cancelButton = new JButton();
        closeButton = new JButton();

        // Ignoring the close box means the dialog can be left only through closeButton or by code
        // calling setVisible or dispose.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        // The component names set in this method let name-based lookups, such as the framework's
        // resource injection, match them; this class never reads them itself.
        setName("Form"); // NOI18N
        setResizable(false);

        infoLabel.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 15)); // NOI18N
        // Placeholder text remains until a caller sets the label through getInfoLabel; the top
        // vertical alignment keeps short messages at the top of the 247-pixel-high area.
        infoLabel.setText("jLabel1");
        infoLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        infoLabel.setName("infoLabel"); // NOI18N

        searchModeLabel.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 15)); // NOI18N
        // The resource map is looked up through the framework's base Application class and keyed
        // on ScanHardwareDialog, unlike the other dialogs, which go through the configurator's
        // Application.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(org.jdesktop.application.Application.class).
                getContext().getResourceMap(ScanHardwareDialog.class);
        searchModeLabel.setText(resourceMap.getString("ScanHardwareDialog.searchModeLabel.text", new Object[0])); // NOI18N
        searchModeLabel.setName("searchModeLabel"); // NOI18N

        modeLabel.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 15)); // NOI18N
        modeLabel.setText("jLabel2");
        modeLabel.setName("modeLabel"); // NOI18N

        progressBar.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 15)); // NOI18N
        progressBar.setName("progressBar"); // NOI18N

        jSeparator1.setName("jSeparator1"); // NOI18N

        jSeparator2.setName("jSeparator2"); // NOI18N

        cancelButton.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 15)); // NOI18N
        // The button keys share their names with InfoDialog's close key but are read from this
        // class's resource map.
        cancelButton.setText(resourceMap.getString("actions.cancelPortsButton.text", new Object[0])); // NOI18N
        // Starts disabled; no code here enables it.
        cancelButton.setEnabled(false);
        cancelButton.setName("cancelButton"); // NOI18N

        closeButton.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 15)); // NOI18N
        closeButton.setText(resourceMap.getString("actions.closePortsButton.text", new Object[0])); // NOI18N
        closeButton.setName("closeButton"); // NOI18N
        closeButton.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeButtonActionPerformed(evt);
            }
        });

        // Horizontally, the labels, separators and progress bar share a column from 387 pixels
        // wide, and the two buttons sit in a 111-pixel column to the right, 18 pixels away.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addComponent(searchModeLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(modeLabel, GroupLayout.DEFAULT_SIZE, 279, Short.MAX_VALUE))
                .addComponent(infoLabel, GroupLayout.DEFAULT_SIZE, 387, Short.MAX_VALUE)
                .addComponent(jSeparator1, GroupLayout.DEFAULT_SIZE, 387, Short.MAX_VALUE)
                .addComponent(progressBar, GroupLayout.DEFAULT_SIZE, 387, Short.MAX_VALUE)
                .addComponent(jSeparator2, GroupLayout.DEFAULT_SIZE, 387, Short.MAX_VALUE))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(cancelButton, GroupLayout.PREFERRED_SIZE, 111, GroupLayout.PREFERRED_SIZE)
                .addComponent(closeButton, GroupLayout.DEFAULT_SIZE, 111, Short.MAX_VALUE))
                .addContainerGap())
                );
        // Vertically, the cancel button and the 35-pixel progress bar share the top row. Below
        // them, the close button is top-aligned with the first separator, while the info label,
        // fixed at 247 pixels, is followed by the second separator and a gap that can grow before
        // the search-mode row.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addComponent(cancelButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 35, Short.MAX_VALUE)
                .addComponent(progressBar, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(infoLabel, GroupLayout.PREFERRED_SIZE, 247, GroupLayout.PREFERRED_SIZE)
                .addGap(11, 11, 11)
                .addComponent(jSeparator2, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(searchModeLabel)
                .addComponent(modeLabel)))
                .addComponent(closeButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
                );

        pack();
    }

    /**
     * Hides rather than disposes, so the same instance and its components can be shown again.
     */
    private void closeButtonActionPerformed(ActionEvent evt) {
        setVisible(false);
    }
}
