/*
 * Static values for this skin: two fixed border sizes, a set of mutable colors, a skin code string
 * and a mutable service id.
 */
package ru.torteza.skin.ntspay;

import java.awt.Color;

public class BsConstants {

  public static final int hBorder = 50;
  public static final int vBorder = 20;

  /**
   * The color fields are not final, so other code may replace them at runtime. A change shows only
   * where a field is read after it.
   */
  public static Color textColor = new Color(7, 76, 109);
  public static Color textColorBlack = new Color(0x333333);
  public static Color textBorderColor = Color.WHITE;
  public static Color textColorRed = new Color(218, 37, 28);
  public static Color textColorBlue = new Color(0xf60a1);
  public static Color textColorBlue1 = new Color(0x105fa2);
  public static Color textColorBlue2 = new Color(0x669acc);
  public static Color textBorderColorRed = Color.WHITE;
  public static Color dialogTextColor = Color.WHITE;
  public static Color backColor = new Color(0,172,236);
  public static Color panelColor = new Color(207,231,243);
  public static String SkinCode = "NTSPay";
  /**
   * Takes the Color that textColor holds at class initialization. Assigning a new Color to
   * textColor later leaves this field on the old one.
   */
  public static Color actionTextColor = textColor;
  public static Color textColorWhite = Color.WHITE;
  public static Color textColorOrange = new Color(0xfa9720);
  public static Color textColorOrangeDark = new Color(0xe88202);
  public static Color textColorGray = new Color(0x666666);
  public static Color textColorGray2 = new Color(0x555555);
  public static Color textColorGray3 = new Color(0x999999);
  public static Color textColorBrown = new Color(0x654a39);
  public static int infoServiceId = 0;

}
