/*
 * A panel that paints an image at its natural size. setImage pins the preferred, minimum, maximum
 * and current size to the image's dimensions, and clears the size constraints when the image is
 * null.
 */
package ru.torteza.gui.component;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

import ru.torteza.gui.GuiOptions;
import ru.torteza.gui.Rendering;
import ru.torteza.gui.factory.ComponentFactory;

public class ImagePanel extends JPanel {
	
	private Image image;
	private boolean managed;
	
	public ImagePanel(){
		this(null, false);
	}
	
	public ImagePanel(Image image, boolean managed){
		setImage(image, managed);
		// This runs after setImage, so the panel's actual bounds start at zero while the preferred
		// size still comes from the image, and layout sets the real size.
		setBounds(0, 0, 0, 0);
	}
	
	public void setImage(Image image, boolean managed){
		this.image = image;
		this.managed = managed;

		if(image != null){
			// AWT returns -1 here if the image's dimensions are not yet known.
			int width = image.getWidth(null);
			int height = image.getHeight(null);
			Dimension size = new Dimension(width, height);
			setPreferredSize(size);
			setSize(size);
			setMinimumSize(size);
			setMaximumSize(size);
		}else{
			setPreferredSize(null);
			setMinimumSize(null);
			setMaximumSize(null);
		}
	}
	
	public Image getImage() {
		return image;
	}
	
	public void setManaged(boolean managed) {
		this.managed = managed;
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		
		// In Performance rendering, a managed panel fills itself with the skin's background colour
		// instead of drawing the image.
		if(managed && GuiOptions.rendering == Rendering.Performance && image != null){
			g.setColor(ComponentFactory.getInstance().getBackGroundColor());
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		else
			if(image != null)
				g.drawImage(image, 0, 0, null);
			else
				super.paintComponent(g);
	}
}
