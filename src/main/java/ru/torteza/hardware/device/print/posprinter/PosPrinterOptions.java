/*
 * A mutable holder of printer settings, handed whole to the equipment API's init and read by
 * PosPrinter for width, margin, scroll and dispense. The no-argument constructor sets margin 0,
 * width 57, scroll 4 and font size 10, and leaves span at 0 and encoding and dispense at null.
 */
package ru.torteza.hardware.device.print.posprinter;

public class PosPrinterOptions {

    private int leftMargin;
    private int width;
    private int scroll;
    private int fontSize;
    private int span;
    // Кодировка в которой печатаем
    private String encoding;
    /**
     * Null means no dispense step after cutting; otherwise it is the step count passed to
     * dispense().
     */
    private Integer dispense;

    public PosPrinterOptions() {
        leftMargin = 0;
        width = 57;
        scroll = 4;
        fontSize = 10;
    }

    /**
     * Takes no font size, so fontSize stays 0 here, unlike the 10 set by the default constructor.
     */
    public PosPrinterOptions(int leftMargin, int width, int scroll, int span, String encoding, Integer dispense) {
        this.leftMargin = leftMargin;
        this.width = width;
        this.scroll = scroll;
        this.span = span;
        this.encoding = encoding;
        this.dispense = dispense;
    }

    public void setLeftMargin(int leftMargin) {
        this.leftMargin = leftMargin;
    }

    public int getLeftMargin() {
        return leftMargin;
    }

    public void setScroll(int scroll) {
        this.scroll = scroll;
    }

    public int getScroll() {
        return scroll;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public int getSpan() {
        return span;
    }

    public void setSpan(int span) {
        this.span = span;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public Integer getDispense() {
        return dispense;
    }

    public void setDispense(Integer dispense) {
        this.dispense = dispense;
    }

    @Override
    public String toString() {
        return "PosPrinterOptions{" +
                "leftMargin=" + leftMargin +
                ", width=" + width +
                ", scroll=" + scroll +
                ", fontSize=" + fontSize +
                ", span=" + span +
                ", encoding=" + encoding +
                ", dispense=" + dispense +
                '}';
    }
}
