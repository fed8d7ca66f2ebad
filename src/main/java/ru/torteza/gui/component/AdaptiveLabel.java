package ru.torteza.gui.component;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;

import javax.swing.JLabel;

/**
 * A label that uses the largest size of its base font, no larger than the base size, at which the
 * text fits within fractions of the label's current bounds.
 */
public class AdaptiveLabel extends JLabel {
	private Font baseFont;
	/**
	 * The share of the label's width the text may use; hHeight, the share of its height.
	 */
	private double hWidth = 0.9;
	private double hHeight = 0.75;

	private Dimension lastSize;
	
	public AdaptiveLabel(Font baseFont){
		if(baseFont == null)
			throw new IllegalArgumentException("Нуждаюсь в эталонном шрифте");
		this.baseFont = baseFont;
	}
	
	public AdaptiveLabel(Font baseFont, double hWidth){
		if(baseFont == null)
			throw new IllegalArgumentException("Нуждаюсь в эталонном шрифте");
		this.baseFont = baseFont;
		this.hWidth = hWidth;
	}
	
	public AdaptiveLabel(Font baseFont, double hWidth, double hHeight){
		if(baseFont == null)
			throw new IllegalArgumentException("Нуждаюсь в эталонном шрифте");
		this.baseFont = baseFont;
		this.hWidth = hWidth;
		this.hHeight = hHeight;
	}

	public void setBaseFont(Font baseFont) {
		this.baseFont = baseFont;
	}

	public Font getBaseFont() {
		return baseFont;
	}
	
	@Override
	public void setText(String text) {
		super.setText(text);
		processFont();
	}
	
	/**
	 * The font is refitted only when the label has a non-zero height and its size has changed
	 * since the last fit, so resizing shrinks or restores the text.
	 */
	@Override
	public void repaint() {

		Dimension size = getSize();
		if(size.height != 0 && !size.equals(lastSize)){
			lastSize = size;
			processFont();
		}
		
		super.repaint();
	}
	
	// Shrinks the base font until the text fits the label's scaled bounds
	private void processFont(){
		
		String t = getText();
		
		if(t == null)
			return;
		
		int width = (int) (getSize().width * hWidth);
		int height = (int) (getSize().height * hHeight);
		
		Font newFont;
		
		if(baseFont != null){
			
			int fontSize = baseFont.getSize();
			
			for(;;){
				
				newFont = baseFont.deriveFont((float)fontSize);
				
				FontMetrics fm = getFontMetrics(newFont);
				
				// A width or height of zero removes that limit, and the loop stops at size 1.
				// Example: a 200x40 label allows 180x30, so a 24pt base font steps down until the
				// string is at most 180 wide and its line height is at most 30.
				if(fontSize > 1 && ((fm.stringWidth(t) > width && width != 0) || (fm.getHeight() > height && height != 0)))
					fontSize--;
				else
					break;
			}
			
			setFont(newFont);
		}
	}
}
