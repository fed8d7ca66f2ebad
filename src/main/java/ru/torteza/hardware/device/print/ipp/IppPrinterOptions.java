package ru.torteza.hardware.device.print.ipp;

/**
 * Настройки печати через системный принтер: шрифт, его размер в пунктах и отступ после чека в мм.
 */
public class IppPrinterOptions {

  private String fontFamily;
  private int fontSize;
  private int scroll;

  public String getFontFamily() {
    return fontFamily;
  }

  public void setFontFamily(String fontFamily) {
    this.fontFamily = fontFamily;
  }

  public int getFontSize() {
    return fontSize;
  }

  public void setFontSize(int fontSize) {
    this.fontSize = fontSize;
  }

  public int getScroll() {
    return scroll;
  }

  public void setScroll(int scroll) {
    this.scroll = scroll;
  }
}
