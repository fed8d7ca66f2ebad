/*
 * Lock screen for this skin: a popup background with a top info panel above a message panel. init
 * switches the skin bundle to the given locale, fills the top panel from the dealer and point,
 * chooses the message text, and returns the inner lock screen. afterShow and afterHide do nothing.
 */
package ru.torteza.skin.ntspay.content.screen;

import i18n.B;

import info.clearthought.layout.TableLayout;

import java.text.MessageFormat;

import javax.swing.JPanel;

import ru.torteza.gui.component.ImagePanel;
import ru.torteza.gui.screen.popup.lock.LockScreen;
import ru.torteza.gui.utils.Scaler;
import ru.torteza.gui2.screen.custom.ComplexLockScreen;
import ru.torteza.gui2.screen.custom.LockScreenInit;
import ru.torteza.reference.point.Dealer;
import ru.torteza.skin.ntspay.BsImageStore;
import ru.torteza.skin.ntspay.bundle.bb;
import ru.torteza.skin.ntspay.content.panel.add.TopPanel;
import ru.torteza.skin.ntspay.content.universal.detail.DetailRender;
import ru.torteza.skin.ntspay.popup.panel.BsLockScreen;

public class BsComplexLockScreen implements ComplexLockScreen{

  private JPanel main = new ImagePanel(BsImageStore.getInstance().getImage("bg_popup.png"), true);
  private JPanel panel;

  private BsLockScreen lockScreen;
  private TopPanel top;

  public BsComplexLockScreen() {
    // Scaled margins of 75 on the left and right. The 205 top row holds the top panel, the message
    // panel fills the middle, and the 170 bottom row stays empty.
    main.setLayout(new TableLayout(new double[]{Scaler.x(75), TableLayout.FILL, Scaler.x(75)}, new double[]{Scaler.y(205), TableLayout.FILL, Scaler.y(170)}));

    top=new TopPanel();
    main.add(top.getPanel(), "1,0");

    lockScreen = new BsLockScreen();
    main.add(lockScreen.getPanel(), "1,1");
  }

  public LockScreen init(LockScreenInit init) {
    bb.setLocale(init.getLocale());

    Dealer d=init.getDealer();
    DetailRender.setTopInfo(top, d, init.getPoint());
    // With a non-empty support contact, the key "Gui.lock.support." plus the error is formatted
    // with that contact as argument {0}. Otherwise "Gui.lock." plus the error is used as is. Both
    // texts come from B, not the skin bundle.
    if(d!=null && d.getSupport()!=null && !d.getSupport().isEmpty()) {
      lockScreen.setText(MessageFormat.format(B.get("Gui.lock.support."+init.getError(), init.getLocale()),d.getSupport()));
    }
    else {
      lockScreen.setText(B.get("Gui.lock." + init.getError(), init.getLocale()));
    }

    return lockScreen;
  }

  public void afterShow() {
    //nop
  }

  public void afterHide() {
    //nop
  }

  public JPanel getPanel() {
    return main;
  }
}
