/*
 * Fits text onto Swing buttons and labels by wrapping it into centred HTML lines no wider than 95%
 * of a given width. formatText does the wrapping and reports a line count. The setTextOnButton
 * overloads retry with a font two points smaller, at most three times, while the text needs more
 * than three lines. The other writers keep the font and cut the text to a fixed number of lines,
 * ending the last kept line with "...". Each writer then sets the chosen font and text on the
 * target component.
 */
package ru.torteza.gui.screen.menu;

import java.awt.Font;
import java.awt.FontMetrics;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;

import ru.torteza.gui.components.button.IconifiedClickButton;
import ru.torteza.gui.components.button.LabeledClickButton;

public class MenuButtonHelper {

    public static void setTextOnButton(JButton button, String text, int width, Font font) {
        TextFormatInfo tif = MenuButtonHelper.formatText(button.getFontMetrics(font), text, width);
        // The font shrinks at most three times, so a 20-point font ends no smaller than 14 points
        // even if the text still needs more than three lines; getSize truncates any fractional
        // size.
        for (int i = 0 ; i < 3 && tif.getLineCount() > 3; i++) {
            font = font.deriveFont((float) (font.getSize() - 2));
            tif = MenuButtonHelper.formatText(button.getFontMetrics(font), text, width);
        }
        button.setFont(font);
        button.setText(tif.getText());
    }
    
    public static void setTextOnButtonIn3Lines(JButton button, String text, int width, Font font) {
        TextFormatInfo tif = MenuButtonHelper.formatText(button.getFontMetrics(font), text, width);
        String result = tif.getText();
        // Both checks are needed because formatText's count can include empty entries that add no
        // "<br>" piece. Example: pieces "A", "B", "Crisp end", "D" become "A<br>B<br>Crisp...",
        // and the first piece still carries the HTML prefix.
        if (tif.getLineCount() > 3 && tif.getText().split("<br>").length > 3) {
            String[] ss = tif.getText().split("<br>");
            result = ss[0] + "<br>" + ss[1] + "<br>" +  ss[2].substring(0, Math.max(0, ss[2].length() - 4)) + "...";
        }        
        button.setFont(font);
        button.setText(result);
    }
    
    /**
     * Runs the same shrinking loop as the JButton overload, applied to a label.
     */
    public static void setTextOnButton(JLabel label, String text, int width, Font font) {
        TextFormatInfo tif = MenuButtonHelper.formatText(label.getFontMetrics(font), text, width);
        for (int i = 0 ; i < 3 && tif.getLineCount() > 3; i++) {
            font = font.deriveFont((float) (font.getSize() - 2));
            tif = MenuButtonHelper.formatText(label.getFontMetrics(font), text, width);
        }
        label.setFont(font);
        label.setText(tif.getText());
    }
    
    /* Formats text with the given line height and truncates it to the given number of lines */
    public static void setStyledTextOnButton(JLabel label, 
            String text, int width, Font font, int lines, String lineHeight) {
        TextFormatInfo tif = MenuButtonHelper.formatText(
                label.getFontMetrics(font), text, width, lineHeight);
        String result = tif.getText();

        // lines must be at least 1, because ss[lines - 1] is read; the first lines - 1 pieces are
        // kept whole.
        if (tif.getLineCount() > lines && tif.getText().split("<br>").length > lines) {
            String[] ss = tif.getText().split("<br>");
            result = "";
            for (int i=0; i < lines-1; i++) {
                result += ss[i] + "<br>";
            }
            // Math.max stops the substring end from going negative when the last kept piece is
            // shorter than four characters.
            result += ss[lines - 1].substring(0, Math.max(0, ss[lines - 1].length() - 4)) + "...";
        }
        label.setFont(font);
        label.setText(result);
    }
    
    public static void setTextOnButton(LabeledClickButton button, String text, int width, Font font) {
        TextFormatInfo tif = MenuButtonHelper.formatText(button.getFontMetrics(font), text, width);
        for (int i = 0 ; i < 3 && tif.getLineCount() > 3; i++) {
            font = font.deriveFont((float) (font.getSize() - 2));
            tif = MenuButtonHelper.formatText(button.getFontMetrics(font), text, width);
        }
        // The font and text go to the button's inner label, not to the button itself.
        button.getJLabel().setFont(font);
        button.getJLabel().setText(tif.getText());
    }

    public static void setTextOnButton(IconifiedClickButton button, String text, int width, Font font) {
        // Measures with the title label's metrics, because that label is the one that receives the
        // text.
        TextFormatInfo tif = MenuButtonHelper.formatText(button.getTitleLabel().getFontMetrics(font), text, width);
        for (int i = 0 ; i < 3 && tif.getLineCount() > 3; i++) {
            font = font.deriveFont((float) (font.getSize() - 2));
            tif = MenuButtonHelper.formatText(button.getTitleLabel().getFontMetrics(font), text, width);
        }
        button.getTitleLabel().setFont(font);
        button.getTitleLabel().setText(tif.getText());
    }

    public static TextFormatInfo formatText(FontMetrics fm, String text, int width, String lineHeight) {
        String current = "";
        // Text no wider than 95% of width is returned unchanged as one line with no HTML; for
        // example, a width of 200 gives a 190-pixel limit.
        if (fm.stringWidth(text) > width * 0.95) {                
            // Splits at each space and each hyphen; the hyphens do not appear in the output.
            String[] strs = text.split(" |-");
            List<String> list = new LinkedList<String>();
            for (String str : strs) {
                // A word that is too wide by itself becomes its own line, added after the pending
                // line, which may be empty.
                if (fm.stringWidth(str) > width * 0.95) {
                    list.add(current);
                    current = "";
                    list.add(str);
                } else {
                    // Measures current and str without the space that would join them.
                    if (fm.stringWidth(current + str) > width * 0.95) {
                        list.add(current);
                        current = str;
                    } else {
                        // Builds the line with a leading space, which the join loop below trims.
                        current =  current + " " + str;
                    }
                }
            }
            if (!current.isEmpty()) {
                list.add(current);
            }
            // Joins the non-empty lines with "<br>"; empty entries are skipped but still counted
            // in list.size(), which becomes the line count.
            current = "";
            for (String str : list) {
                str = str.trim();
                if (current.isEmpty()) {
                    current = str;
                } else {
                   if (!str.isEmpty()) current =  current + "<br>" + str.trim();
                }
            }
            String LineHStyle = "";
            if (!lineHeight.isEmpty()) {
                // A non-empty lineHeight goes into a style attribute on the paragraph tag.
                LineHStyle = " style='line-height:" + lineHeight + "'";
            }
            return new TextFormatInfo("<html><p align='center'" + LineHStyle + ">" + current, list.size());
        } else {
            return new TextFormatInfo(text, 1);
        }
    }
    
    /**
     * Wraps the same way, with no line-height style.
     */
    public static TextFormatInfo formatText(FontMetrics fm, String text, int width) {
        return MenuButtonHelper.formatText(fm, text, width, "");
    }
}
