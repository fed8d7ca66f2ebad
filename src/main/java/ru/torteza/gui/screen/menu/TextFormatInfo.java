/*
 * Pairs formatted text with the line count formatText reported for it; the count may exceed the
 * number of "<br>" pieces, because empty lines are counted too.
 */
package ru.torteza.gui.screen.menu;

public class TextFormatInfo {
    private String text;

    private int lineCount;

    public TextFormatInfo(String text, int lineCount) {
        this.text = text;
        this.lineCount = lineCount;
    }

    public int getLineCount() {
        return lineCount;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return "TextFormatInfo{" +
                "text=" + text +
                ", lineCount=" + lineCount +
                '}';
    }
}
