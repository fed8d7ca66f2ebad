/*
 * Builds the operator details text through DetailsUtils and writes it to header labels, adding the
 * point address and the support phone where they are set.
 */
package ru.torteza.skin.ntspay.content.universal.detail;

import javax.swing.JLabel;

import ru.torteza.gui.screen.menu.LayerData;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.Point;
import ru.torteza.skin.ntspay.bundle.bb;
import ru.torteza.skin.ntspay.content.panel.add.TopPanel;
import ru.torteza.skin.ntspay.utils.DetailsUtils;

/**
 * Вывод реквизитов оператора (дилера) и точки в верхнюю панель экранов.
 */
public class DetailRender {

    public static void setTopInfo(TopPanel top, Dealer dealer, Point point) {
        String details = DetailsUtils.getOperatorDetatis(dealer, null, bb.getLocale());
        if (point != null && point.getAddress() != null && !point.getAddress().isEmpty()) {
            // Empty details give the address alone; details X and address Y give "X, Y".
            details = details.isEmpty() ? point.getAddress() : details + ", " + point.getAddress();
        }
        top.getInfoLabel().setText(details);
        setSupport(top.getSupportLabel(), dealer);
    }

    public static void setDealer(JLabel label, LayerData data) {
        label.setText(DetailsUtils.getOperatorDetatis(data.getDealer(), null, data.getLocale()));
    }

    private static void setSupport(JLabel label, Dealer dealer) {
        // A null dealer, a missing phone, or an empty phone all fall to the blank branch.
        if (dealer != null && dealer.getSupport() != null && !dealer.getSupport().isEmpty()) {
            label.setText(bb.getString("phone") + ": " + dealer.getSupport());
        } else {
            // Cleared rather than left as it was, so a previous dealer's phone does not remain.
            label.setText("");
        }
    }
}
