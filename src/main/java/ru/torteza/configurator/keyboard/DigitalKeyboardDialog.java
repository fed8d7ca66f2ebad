/*
 * A fixed-size on-screen keyboard dialog that hosts a KeyBoardPanel. The save button passes the
 * panel's text to the registered listener, or just hides the dialog when no listener is set. The
 * exit button always hides it. init forwards the initial value, length limit and title to the
 * panel.
 */
package ru.torteza.configurator.keyboard;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import ru.torteza.configurator.utils.DialogUtils;

public class DigitalKeyboardDialog extends ScreenKeyboard
{

    private KeyBoardPanel keyBoardPanel;
    private KeyBoardListener keyBoardListener;

    public DigitalKeyboardDialog(Dialog parent, boolean modal)
    {
        super(parent, modal);
        postInit();
    }

    public DigitalKeyboardDialog(Frame parent, boolean modal)
    {
        super(parent, modal);
        postInit();
    }

    private void postInit()
    {
        // 480x370 is used for both size and preferred size. initComponents adds a 480x339 minimum
        // and turns off resizing.
        Dimension size = new Dimension(480, 370);
        this.setSize(size);
        this.setPreferredSize(size);
        // Runs before the panel exists, so pack here only applies the window settings.
        initComponents();

        keyBoardPanel = new KeyBoardPanel();
        keyBoardPanel.getExitButton().addActionListener(new LocalExitListener());
        keyBoardPanel.getSaveButton().addActionListener(new LocalActionListener());
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(keyBoardPanel);

        DialogUtils.setEscapeAction(this);
    }


    @Override
    public void setKeyBoardListener(KeyBoardListener keyBoardListener)
    {
        this.keyBoardListener = keyBoardListener;
    }

    @Override
    public void init(String value, int maxLen, boolean showExtSymbols, String title)
    {
        // keyBoardPanel is never null here, because both constructors run postInit.
        keyBoardPanel.init(value, maxLen, showExtSymbols, title);
    }

    private void initComponents()
    {

        // The window's close button does nothing; the dialog is hidden only by the listeners
        // below.
        this.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        this.setMinimumSize(new java.awt.Dimension(480, 339));
        this.setResizable(false);

        this.pack();
    }

    private class LocalActionListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            if (keyBoardListener != null)
            {
                // With a listener set, the dialog stays visible, and hiding it is up to the
                // listener.
                keyBoardListener.onResult(keyBoardPanel.getValueTextField().getText());
            }
            else
            {
                setVisible(false);
            }
        }
    }

    private class LocalExitListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            setVisible(false);
        }
    }

}
