/*
 * Collects a numeric point value and a password and hands them to a background LoadKeyTask. Each
 * text field has a button that opens a modal on-screen keyboard, whose listener writes the typed
 * result back into the field and hides the keyboard. The process button checks that both fields
 * are filled and shows a shared InfoDialog if one is empty. Otherwise it hides this dialog and
 * queues the task on the TaskExecutor along with the LazyInitializator. Keyboards and the info
 * dialog are built on first use and reused, and init resets the fields before each showing.
 */
package ru.torteza.configurator;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

import org.jdesktop.application.ResourceMap;

import ru.torteza.app.configuration.SystemProp;
import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.app.tasks.LoadKeyTask;
import ru.torteza.configurator.elements.DigitalDocument;
import ru.torteza.configurator.elements.LetterDocument;
import ru.torteza.configurator.keyboard.DigitalKeyboardDialog;
import ru.torteza.configurator.keyboard.KeyBoardListener;
import ru.torteza.configurator.keyboard.LetterKeyboardDialog;
import ru.torteza.configurator.keyboard.ScreenKeyboard;
import ru.torteza.configurator.resources.B;
import ru.torteza.configurator.task.TaskExecutor;
import ru.torteza.configurator.utils.DialogUtils;
import ru.torteza.system.util.ResourceLoader;

public class LoadKeyDialog extends JDialog {

    /**
     * Passed unchanged to every LoadKeyTask this dialog creates.
     */
    private LazyInitializator initializator;
    private TaskExecutor taskExecutor;
    /**
     * Both keyboards stay null until their button is first pressed, and are then cached for the
     * dialog's lifetime.
     */
    private ScreenKeyboard passwordKeyboard;
    private ScreenKeyboard pointKeyboard;    
    private InfoDialog infoDialog;
    private List<LoadKeyDialogListener> listeners;
    private JButton cancelButton;
    private JButton passwordButton;
    private JLabel passwordLabel;
    private JTextField passwordTextField;
    private JButton pointButton;
    private JLabel pointLabel;
    private JTextField pointTextField;
    private JButton processButton;
    private JLabel titleLabel;

    public LoadKeyDialog(Frame parent, boolean modal,
            LazyInitializator initializator, TaskExecutor taskExecutor) {
        // initComponents must come before the lines below, which use the buttons and fields it
        // creates.
        super(parent, modal);
        this.initializator = initializator;
        this.taskExecutor = taskExecutor;
        this.initComponents();
        DialogUtils.setEscapeAction(this);
        DialogUtils.addCloseAction(cancelButton, this);
        // One icon instance is shared by both keyboard buttons.
        Icon kbd32 = ResourceLoader.getIcon("/icon/x32/keyboard.png");
        pointButton.setIcon(kbd32);
        passwordButton.setIcon(kbd32);
        // The numbers 5 and 25 given to the documents are the same ones later passed to each
        // keyboard's init, so change them together.
        pointTextField.setDocument(new DigitalDocument(5));
        passwordTextField.setDocument(new LetterDocument(25));
        listeners= new LinkedList<LoadKeyDialogListener>();
    }

    /**
     * Clears both fields and asks for focus on the point field. The request is posted to the event
     * queue so it runs after the current event, for example once a following setVisible(true) has
     * displayed the dialog, since a hidden field cannot take focus.
     */
    public void init(){
        pointTextField.setText("");
        passwordTextField.setText("");
        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                pointTextField.requestFocus();
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        titleLabel = new JLabel();
        pointLabel = new JLabel();
        pointTextField = new JTextField();
        pointButton = new JButton();
        passwordLabel = new JLabel();
        passwordTextField = new JTextField();
        passwordButton = new JButton();
        cancelButton = new JButton();
        processButton = new JButton();

        // The window's close box disposes the dialog, whereas the cancel and process buttons only
        // hide it, so a hidden instance can be shown again after init.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setResizable(false);

        titleLabel.setFont(new Font("Tahoma", Font.PLAIN, 15)); // NOI18N
        titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        // Texts for the title, labels and buttons come from LoadKeyDialog's resource map.
        ResourceMap resourceMap = Application.getInstance(Application.class).getContext().getResourceMap(LoadKeyDialog.class);
        titleLabel.setText(resourceMap.getString("LoadKeyDialog.titleLabel.text", new Object[0])); // NOI18N

        pointLabel.setFont(new Font("Tahoma", Font.PLAIN, 15)); 
        pointLabel.setText(resourceMap.getString("LoadKeyDialog.pointLabel.text", new Object[0])); // NOI18N

        pointTextField.setFont(new Font("Tahoma", Font.PLAIN, 15)); // NOI18N

        pointButton.setFont(new Font("Tahoma", Font.PLAIN, 15)); 
        // A non-focusable keyboard button leaves keyboard focus in the text field when clicked;
        // the password button is set the same way.
        pointButton.setFocusable(false);
        pointButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                pointButtonActionPerformed(evt);
            }
        });

        passwordLabel.setFont(new Font("Tahoma", Font.PLAIN, 15)); 
        passwordLabel.setText(resourceMap.getString("LoadKeyDialog.passwordLabel.text", new Object[0])); // NOI18N

        passwordTextField.setFont(new Font("Tahoma", Font.PLAIN, 15));

        passwordButton.setFont(new Font("Tahoma", Font.PLAIN, 15)); 
        passwordButton.setFocusable(false);
        passwordButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                passwordButtonActionPerformed(evt);
            }
        });

        cancelButton.setFont(new Font("Tahoma", Font.PLAIN, 15)); // NOI18N
        cancelButton.setText(resourceMap.getString("LoadKeyDialog.cancelButton.text", new Object[0])); // NOI18N
        cancelButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        processButton.setFont(new Font("Tahoma", Font.PLAIN, 15)); // NOI18N
        processButton.setText(resourceMap.getString("LoadKeyDialog.processButton.text", new Object[0])); // NOI18N
        processButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                processButtonActionPerformed(evt);
            }
        });

        // Text fields stretch from 404 pixels with 40-pixel keyboard buttons beside them;
        // vertically, each field, keyboard button and the cancel and process buttons are 35 pixels
        // high.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(titleLabel, GroupLayout.DEFAULT_SIZE, 450, Short.MAX_VALUE)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(pointLabel, GroupLayout.DEFAULT_SIZE, 404, Short.MAX_VALUE)
                .addGap(46, 46, 46))
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addComponent(passwordLabel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 404, Short.MAX_VALUE)
                .addComponent(pointTextField, GroupLayout.DEFAULT_SIZE, 404, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pointButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE))
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(passwordTextField, GroupLayout.DEFAULT_SIZE, 404, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(passwordButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE))
                .addGroup(layout.createSequentialGroup()
                .addComponent(cancelButton)
                .addGap(18, 18, 18)
                .addComponent(processButton)))
                .addContainerGap())
                );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(titleLabel)
                .addGap(18, 18, 18)
                .addComponent(pointLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(pointTextField, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                .addComponent(pointButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(passwordLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(passwordTextField, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                .addComponent(passwordButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(cancelButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                .addComponent(processButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                );

        pack();
    }

    /**
     * Only hides the dialog; the entered text stays until init clears it.
     */
    private void cancelButtonActionPerformed(ActionEvent evt) {
        setVisible(false);
    }

    /**
     * Point is checked before password, so with both fields empty only the point error is shown;
     * for example, point 12 with an empty password shows the password error and keeps this dialog
     * open. Only when both fields are non-empty is the dialog hidden and the task queued with the
     * current field texts.
     */
    private void processButtonActionPerformed(ActionEvent evt) {
        if (pointTextField.getText().isEmpty()) {
            getInfoDialog().setText(B.get("LoadKeyDialog.error.point"));
            getInfoDialog().setVisible(true);
            return;
        }        
        if (passwordTextField.getText().isEmpty()) {
            getInfoDialog().setText(B.get("LoadKeyDialog.error.password"));
            getInfoDialog().setVisible(true);
            return;
        }
        setVisible(false);
        taskExecutor.execute(new LoadKeyTask(pointTextField.getText(), passwordTextField.getText(), initializator));
    }        
    
    /**
     * On first press the digital keyboard is created modal, centred on the screen and bound to the
     * point field's listener; each press re-inits it with the field's current text, 5, false and
     * the label text before showing it.
     */
    private void pointButtonActionPerformed(ActionEvent evt) {
        if (pointKeyboard == null) {            
            pointKeyboard = new DigitalKeyboardDialog(this, true);
            pointKeyboard.setLocationRelativeTo(null);
            pointKeyboard.setKeyBoardListener(new LocalDigitalKeyBoardListener());
        }
        pointKeyboard.init(pointTextField.getText(), 5, false, pointLabel.getText());
        pointKeyboard.setVisible(true);
    }
        
    private void passwordButtonActionPerformed(ActionEvent evt) {
        if (passwordKeyboard == null) {
            // The password keyboard type is read from SystemProp only on first press. The value
            // digital picks the digital pad, and any other value, including null, picks the letter
            // keyboard; the choice then sticks because the instance is cached.
            if("digital".equals(SystemProp.getLoadKeyDialogKBType())) {
                passwordKeyboard = new DigitalKeyboardDialog(this, true);
            } else {
                passwordKeyboard = new LetterKeyboardDialog(this, true);
            }
            passwordKeyboard.setLocationRelativeTo(null);
            // Whichever keyboard type was built, its results go to the password field.
            passwordKeyboard.setKeyBoardListener(new LocalLetterKeyBoardListener());
        }
        passwordKeyboard.init(passwordTextField.getText(), 25, true, passwordLabel.getText());
        passwordKeyboard.setVisible(true);
    }    
    
    /**
     * Writes the keyboard's result into the point field, replacing its text, and hides the
     * keyboard.
     */
    private class LocalDigitalKeyBoardListener implements KeyBoardListener {
        
        @Override
        public void onResult(String data) {
            pointTextField.setText(data);
            pointKeyboard.setVisible(false);
        }        
    }
    
    private class LocalLetterKeyBoardListener implements KeyBoardListener {
        
        @Override
        public void onResult(String data) {
            passwordTextField.setText(data);
            passwordKeyboard.setVisible(false);
        }        
    }
    
    /**
     * Builds the message dialog once, centred on the screen, and reuses it for both validation
     * errors.
     */
    private InfoDialog getInfoDialog(){
        if (infoDialog == null) {
            infoDialog = new InfoDialog(this, rootPaneCheckingEnabled);
            infoDialog.setLocationRelativeTo(null);
        }        
        return infoDialog;
    }
}
