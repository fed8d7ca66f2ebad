/*
 * Mutable holder for print options: a font size, a retract flag and optional extra text, with
 * toString printing all three.
 */
package ru.torteza.hardware.device.print.kkm.tfa.answer;

public class PrintParams {

    private int fontSize;
    private boolean retract;
    /**
     * May be null; toString then prints the word null rather than failing, as string concatenation
     * does.
     */
    private String additionalText;

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public boolean isRetract() {
        return retract;
    }

    public void setRetract(boolean retract) {
        this.retract = retract;
    }

    public String getAdditionalText() {
        return additionalText;
    }

    public void setAdditionalText(String additionalText) {
        this.additionalText = additionalText;
    }

    @Override
    public String toString() {
        return "PrintParams{" +
                "fontSize=" + fontSize +
                ", retract=" + retract +
                ", additionalText=" + additionalText +
                '}';
    }
}
