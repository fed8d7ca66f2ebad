/*
 * Pairs each markup tag constant with the literal text it stands for, and getString returns that
 * text; for example, BoldBegin gives "<b>". Begin and End constants open and close a style, and
 * self-closing forms such as "<left/>" mark a single point. Euro holds the euro character itself,
 * and Br is "<br>" without a slash.
 */
package ru.torteza.hardware.device.print;

public enum Tags {
    BoldBegin("<b>"),
    BoldEnd("</b>"),
    UnderLineBegin("<u>"),
    UnderLineEnd("</u>"),
    UpsideDownBegin("<upside>"),
    UpsideDownEnd("</upside>"),
    ReverseBegin("<r>"),
    ReverseEnd("</r>"),    
    AlignLeft("<left/>"),
    AlignRight("<right/>"),
    AlignCenter("<center/>"),
    Line("<hr/>"),
    SmallBegin("<small>"),
    SmallEnd("</small>"),
    Br("<br>"),
    Eq("<eq>"),
    DoubleWidthBegin("<dw>"),
    DoubleWidthEnd("</dw>"),
    DoubleHeightBegin("<dh>"),
    DoubleHeightEnd("</dh>"),
    DoubleSizeBegin("<ds>"),
    DoubleSizeEnd("</ds>"),
    Euro("€"),
    Image("<image/>"),
    BarcodeItf("<bc-itf/>"),
    BarcodeCode39("<bc-code39/>"),
    BarcodeCode39Small("<bc-code39-small/>"),
    BarcodeCode128("<bc-code128/>"),
    BarcodeCodabar("<bc-codabar/>"),
    BarcodeCode93("<bc-code93/>"),
    BarcodeCodabarSmall("<bc-codabar-small/>"),
    Null("<null/>");

    private final String content;  
    
    Tags(String content) {
        this.content = content;
    }
    
    public String getString() {
        return content;
    }
}
