/*
 * Shows a non-resizable message dialog with a wrapped text label above a separator and a centred
 * close button. Either constructor builds the components, wires the Escape key and the close
 * button through DialogUtils, and packs the dialog. Callers then set the message with setText and
 * make the dialog visible, and they can reuse the same instance for later messages.
 */
package ru.torteza.configurator;

import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import org.jdesktop.application.ResourceMap;

import ru.torteza.configurator.utils.DialogUtils;

public class InfoDialog extends JDialog {
    
    private JButton closeButton;
    private JSeparator jSeparator1;
    private JLabel textLabel;       
    
    public InfoDialog(Dialog parent, boolean modal) {
        super(parent, modal);
        postInit();
    }
    
    public InfoDialog(Frame parent, boolean modal) {
        super(parent, modal);
        postInit();
    }
    
    /**
     * initComponents must run first because the DialogUtils calls need closeButton to exist; the
     * closing pack() sets the size from the layout's preferred sizes, after the 450 by 270 size
     * set just above.
     */
    private void postInit(){
        initComponents();
        this.setSize(450, 270);
        DialogUtils.setEscapeAction(this);
        DialogUtils.addCloseAction(closeButton, this);
        pack();
    }
    
    /**
     * The <html> prefix makes the label render text as HTML, so long messages wrap inside the
     * label width and characters such as < are read as markup.
     */
    public void setText(String text){
        textLabel.setText("<html>"+text);        
    }
    
    @SuppressWarnings("unchecked")
    private void initComponents(){
        textLabel = new JLabel();
        closeButton = new JButton();
        jSeparator1 = new JSeparator();
        
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);
        
        textLabel.setFont(new Font("Tahoma", Font.PLAIN, 17));
        textLabel.setText("jLabel1");
        textLabel.setVerticalAlignment(SwingConstants.TOP);
        
        closeButton.setFont(new Font("Tahoma", Font.PLAIN, 15));
        
        // The button text comes from InfoDialog's own resource map under the key
        // actions.closePortsButton.text.
        ResourceMap resourceMap = Application.getInstance(Application.class).getContext().getResourceMap(InfoDialog.class);
        closeButton.setText(resourceMap.getString("actions.closePortsButton.text", new Object[0]));
        
        // Horizontally, the label and separator stretch from a 439-pixel preferred width, while
        // the button stays 270 wide and centred; vertically, the label is fixed at 187 and the
        // flexible gap above the separator absorbs any extra height.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                    .addComponent(textLabel, GroupLayout.DEFAULT_SIZE, 439, Short.MAX_VALUE)
                    .addComponent(closeButton, GroupLayout.PREFERRED_SIZE, 270, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
            .addGroup(layout.createSequentialGroup()
                .addGap(10, 10, 10)
                .addComponent(jSeparator1, GroupLayout.DEFAULT_SIZE, 439, Short.MAX_VALUE)
                .addContainerGap(10, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(textLabel, GroupLayout.PREFERRED_SIZE, 187, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(closeButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        
        pack();
    }   
}
