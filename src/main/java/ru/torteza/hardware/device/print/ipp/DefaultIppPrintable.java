/*
 * Renders receipt text, treated as HTML, onto one page of a Java print job. init stores the
 * options, the width in millimetres and the text. print then wraps the text in a one-cell table
 * with the chosen font and size, optionally adds blank space after it, and paints it through an
 * off-screen JTextPane. Only page index 0 is reported as existing, so every job has exactly one
 * page.
 */
package ru.torteza.hardware.device.print.ipp;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;

import javax.swing.JTextPane;
import javax.swing.plaf.basic.BasicTextPaneUI;

import org.apache.log4j.Logger;

import ru.torteza.system.util.ThreadUtil;

public class DefaultIppPrintable implements IppPrintable {

  private String text;
  private IppPrinterOptions options;
  private int printWidth;
  private Logger log = Logger.getLogger("print");

  @Override
  public void init(IppPrinterOptions options, int printWidth, String text) {
    this.text = text;
    this.options = options;
    this.printWidth = printWidth;
  }

  @Override
  public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {

    String fontFamily = null;
    int fontSize = 9;
    if (options != null) {
      fontFamily = options.getFontFamily();
      fontSize = options.getFontSize();
      // Sizes outside 4..20 points fall back to 9, the same value used when there are no options.
      if (fontSize < 4 || fontSize > 20)
        fontSize = 9;
    }

    // print() may be called several times per page, so the source text is wrapped into a local copy
    String html = "<table style=\"" +
        ((fontFamily != null && !fontFamily.isEmpty()) ? "font-family:" + fontFamily + ";" : "font-family:Arial;") +
        "font-size:" + fontSize + "pt;\"" + "><tr><td width=\"" + printWidth + "mm\" >" +
        text + "</td></tr></table>";

    // A positive scroll value adds that many millimetres of padding plus a dot line after the
    // text.
    if (options != null && options.getScroll() > 0) {
      html += "<div style=\"padding-top:" + options.getScroll() + "mm\">.</div>";
    }

    log.info("Текст для печати: " + html);

    // Returning NO_SUCH_PAGE for any later index ends the job after the first page.
    if (pageIndex == 0) {
      Graphics2D g2d = (Graphics2D) graphics;
      // Moves the origin into the imageable area so drawing respects the page margins.
      g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
      g2d.setColor(Color.black);

      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
      g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
      // The HTML styles decide the font actually used; without a family from options they name
      // Arial.
      g2d.setFont(new Font(fontFamily, Font.PLAIN, fontSize));

      JTextPane pane = new JTextPane();
      pane.setBackground(Color.WHITE);
      pane.setUI(new BasicTextPaneUI());
      pane.setContentType("text/html");
      pane.setBorder(null);
      pane.setBounds(0, 0, 0, 0);
      pane.setText(html);
      pane.setDoubleBuffered(false);
      // Gives the pane a fixed layout size without showing any window.
      pane.setSize(1000, 2000);

      // The same pane is painted twice onto the same graphics, half a second apart.
      pane.print(g2d);
      ThreadUtil.sleep(500);
      pane.print(g2d);
      return PAGE_EXISTS;
    } else {
      return NO_SUCH_PAGE;
    }
  }

  @Override
  public String toString() {
    return "DefaultIppPrintable{" +
        '}';
  }
}
