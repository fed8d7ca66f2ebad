/*
 * Renders a text receipt with light inline markup onto a single printed page as a Java AWT
 * Printable. The constructor picks the fonts once, init stores the text, and print lays it out:
 * line-break tags become newlines, the text is cut into chunks of at most 40 characters, and each
 * chunk may start with tags for bold and alignment. Every character is drawn separately on a fixed
 * grid, so columns line up whatever the font's own glyph widths.
 */
package ru.torteza.hardware.device.print.ipp;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.torteza.system.util.FontLoader;

/**
 * Распечаытка IPP
 */

public class KkmIppPrintable implements IppPrintable {

    private final Font normal;
    private final Font big;
    private String text;
    private int printWidth;
    /**
     * Characters per normal line; bold lines use half of it because their pitch is doubled.
     */
    private final int printCount = 40;
    private final Logger log;

    public KkmIppPrintable() {
        // A null result falls back to the logical Monospaced font at the same sizes.
        final Font base = FontLoader.fromBasePath("ktf.ttf");
        if (base != null) {
            normal = base.deriveFont(Font.PLAIN, 10);
            big = base.deriveFont(Font.BOLD, 15);
        } else {
            normal = new Font("Monospaced", Font.PLAIN, 10);
            big = new Font("Monospaced", Font.PLAIN, 15);
        }
        log = Logger.getLogger("print");
    }

    @Override
    public void init(final IppPrinterOptions options, final int printWidth, final String text) {
        this.text = text;
        this.printWidth = 75;
    }

    @Override
    public int print(final Graphics graphics, final PageFormat pageFormat, final int pageIndex) throws PrinterException {
        // Everything is drawn on page 0 and any other index ends the job, so all text goes onto
        // one page.
        if (text == null || text.isEmpty() || pageIndex != 0) {
            return Printable.NO_SUCH_PAGE;
        }
        final Graphics2D g2d = (Graphics2D) graphics;
        // Moves the origin to the printable area so the coordinates below start at its top-left
        // corner.
        g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
        g2d.setBackground(Color.white);
        g2d.setColor(Color.black);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        // Width in millimetres converted to points at 72 per inch: 75 mm gives about 212.6 points.
        double dotPerLine = printWidth * 72 / 25.4;

        log.info("Точек по горизонтали: " + dotPerLine);

        final FontMetrics nFm = graphics.getFontMetrics(normal);
        // Fixed horizontal pitch per character: (int)(212.6 / 40) = 5 points for normal text, 10
        // for bold.
        final int nBaseLen = (int) (dotPerLine / printCount);
        final FontMetrics bFm = graphics.getFontMetrics(big);
        final int bBaseLen = nBaseLen * 2;

        // Rewrites the stored text itself, so a later call sees the newlines already in place.
        text = text.replace("<br>", "\n").replace("<br/>", "\n");
        // Dot does not match a newline, so each match is up to 40 characters of one line; longer
        // lines wrap into several chunks, and empty lines produce no match and are not printed.
        final Matcher m = Pattern.compile(".{1," + printCount + "}").matcher(text + "\n");
        int i = 0;
        g2d.setFont(normal);
        float pos = 20;
        while (m.find()) {
            String line = m.group(0);
            log.info(">>" + line);
            // Tags are only recognised at the start of a chunk and in this order: <b>, then <left>
            // or <right>, then <center>; tag characters count toward the 40 of the chunk.
            boolean bold = line.startsWith("<b>");
            if (bold) {
                line = line.substring("<b>".length());
            }
            int hAlign = 0; //left
            if (line.startsWith("<left>")) {
                hAlign = 0;
                line = line.substring("<left>".length());
            } else if (line.startsWith("<right>")) {
                hAlign = 1;
                line = line.substring("<right>".length());
            }
            if (line.startsWith("<center>")) {
                hAlign = 2;
                line = line.substring("<center>".length());
            }
            if (bold) {
                // The baseline moves down before drawing, starting from 20 points, by three
                // quarters of the bold font height.
                pos += bFm.getHeight() * 0.75;
                g2d.setFont(big);
                int otstup = 0;
                switch (hAlign) {
                    case 1:
                        // Right alignment on a 20-cell bold row: a 5-character line gets (20 - 5)
                        // * 10 = 150 points of offset.
                        otstup = (printCount / 2 - line.length()) * bBaseLen;
                        break;
                    case 2:
                        // Centring: a 5-character bold line starts at (10 - 2) * 10 = 80 points.
                        otstup = (printCount / 4 - line.length() / 2) * bBaseLen;
                        break;
                }
                for (int j = 0; j < line.length() && j < printCount / 2; j++) {
                    g2d.drawString("" + line.charAt(j), otstup + bBaseLen * j, pos);
                }
            } else {
                pos += nFm.getHeight() * 0.87f;
                g2d.setFont(normal);
                int otstup = 0;
                switch (hAlign) {
                    case 1:
                        // Right alignment: a 10-character line gets (40 - 10) * 5 = 150 points, so
                        // it ends at the right edge of the 40-cell row.
                        otstup = (printCount - line.length()) * nBaseLen;
                        break;
                    case 2:
                        // Centring: a 10-character line starts at (20 - 5) * 5 = 75 points.
                        otstup = (printCount / 2 - line.length() / 2) * nBaseLen;
                        break;
                }
                for (int j = 0; j < line.length() && j < printCount; j++) {
                    g2d.drawString("" + line.charAt(j), nBaseLen * j + otstup, pos);
                }
            }
            i++;
        }

        return Printable.PAGE_EXISTS;
    }

    @Override
    public String toString() {
        return "KkmIppPrintable{" +
                '}';
    }
}
