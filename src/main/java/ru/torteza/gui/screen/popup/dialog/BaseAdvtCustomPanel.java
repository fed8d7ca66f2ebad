/*
 * Fills an AdvtDialogPanel with a message, a banner and one button per displayed user case, and
 * reports the chosen UserCase to the panel listener. The banner shows either a still image or,
 * when none is given, a label holding the gifImage icon. A mouse press on the banner reports
 * UserCase.Cancel through a hidden button that runs the same action listener as the visible
 * buttons. Every button disables itself before it reports.
 */
package ru.torteza.gui.screen.popup.dialog;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

import ru.torteza.gui.component.ImagePanel;
import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.screen.popup.dialog.custom.CustomPanel;
import ru.torteza.gui.screen.popup.dialog.custom.PanelListener;

public class BaseAdvtCustomPanel implements CustomPanel {
	private AdvtDialogPanel dialogPanel;
	private PanelListener listener;
    
    public BaseAdvtCustomPanel(AdvtDialogPanel panel) {
    	
        if (panel == null) throw new IllegalArgumentException("Нуждаюсь в PinCodePanel");
        dialogPanel = panel;

    }
    
    /**
     * type is checked for null but is not otherwise used here.
     */
    public void init(DialogType type, String message, DisplayedUserCase[] cases, Image image, ImageIcon gifImage) {
        if (type == null ) throw new IllegalArgumentException("Нуждаюсь в DialogType");
                   
        dialogPanel.setMessage(message);
        
        ImagePanel bannerPanel = dialogPanel.getBannerPanel();
        if(image != null) {
        	// The banner is hidden while its contents change and shown again afterwards; removeAll
        	// drops any label added by an earlier init.
        	bannerPanel.setVisible(false);
        	bannerPanel.removeAll();
        	bannerPanel.setImage(image, false);
        	bannerPanel.setVisible(true);
        }
        else {
        	bannerPanel.setVisible(false);
        	bannerPanel.removeAll();
        	// Clearing the image leaves only the new label; a null gifImage gives an empty label.
        	bannerPanel.setImage(null, false);
        	bannerPanel.add(new JLabel(gifImage));
        	bannerPanel.setVisible(true);
        }
        
        // Each init call adds another mouse listener, and each has its own hidden button.
        bannerPanel.addMouseListener(new LocalMouseListener());
        
        if (cases != null){
            for (DisplayedUserCase duc : cases) {
                ClickButton button = dialogPanel.createButton(duc.getText());
                
                // The case is stored under the client property "case", which LocalActionListener
                // reads back.
                button.putClientProperty("case", duc.getUserCase());
                button.addActionListener(new LocalActionListener());
            }
        }
    }

    public JPanel getPanel() {
        return dialogPanel.getPanel();
    }

    public void setListener(PanelListener listener) {
        this.listener = listener;
    }
    
    private class LocalMouseListener implements MouseListener
    {
    	/**
    	 * This button is never shown; it exists only so doClick can send a Cancel through
    	 * LocalActionListener.
    	 */
    	private ClickButton dataButton;
    	
    	public LocalMouseListener()
    	{
    		dataButton = new ClickButton();
    		dataButton.putClientProperty("case", UserCase.Cancel);
            dataButton.addActionListener(new LocalActionListener());
    	}
    	
		@Override
    	 public void mouseClicked(MouseEvent e) {
    		 // Clicks and releases are only logged; reporting happens on press.
    		 Logger startLogger = Logger.getLogger("start");
    		startLogger.info("mouseClicked");
        }

        @Override
        public void mousePressed(MouseEvent e) {      	
        	Logger startLogger = Logger.getLogger("start");

        	startLogger.info("mousePressed");
        	// Once LocalActionListener has disabled dataButton, later doClick calls fire no
        	// action, so each mouse listener reports Cancel at most once.
        	dataButton.doClick();
        }

        @Override
        public void mouseReleased(MouseEvent e) {
        	Logger startLogger = Logger.getLogger("start");
            startLogger.info("mouseReleased");
		}

        @Override
		public void mouseEntered(MouseEvent e) {}

        @Override
		public void mouseExited(MouseEvent e) {}
    }
    
    private class LocalActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() instanceof ClickButton) {
                ClickButton cb = (ClickButton) e.getSource();
                // Disabling before notifying keeps repeated presses of the same button from
                // reporting again.
                cb.setEnabled(false);
                if (listener != null) listener.onUserAction((UserCase) cb.getClientProperty("case"));
            }
        }
    }
}
