/*
 * Copies the values entered in the fiscal printer and POS printer panels into new option objects.
 * A numeric text field counts only when its text is made of ASCII digits alone. Combo boxes supply
 * their values through the selected ComboBoxItem's object, which is cast to Integer or String.
 */
package ru.torteza.configurator.app;

import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.configurator.panels.print.FiscalPrinterPanel;
import ru.torteza.configurator.panels.print.PosPrinterPanel;
import ru.torteza.hardware.device.print.kkm.KkmOptions;
import ru.torteza.hardware.device.print.posprinter.PosPrinterOptions;

public class Helper {

    public static KkmOptions extractOption(FiscalPrinterPanel fpp) {
        KkmOptions opt = new KkmOptions();
        ComboBoxItem cbi = (ComboBoxItem) fpp.getPresenterComboBox().getSelectedItem();
        opt.setPresenterMode((Integer)cbi.getObject());
        String scroll = fpp.getScrollTextField().getText();
        // For example, "40" gives 40, while "", " 40" and "-1" fail the pattern and store an
        // explicit null scroll value.
        if (scroll!=null && scroll.matches("^\\d+$"))
            opt.setScroll(Integer.parseInt(scroll));
        else opt.setScroll(null);
        String width = fpp.getPrintWidthTextField().getText();
        if (width!=null && width.matches("^\\d+$"))
            opt.setWidth(Integer.parseInt(width));
        else opt.setWidth(null);
        // An empty password field leaves the option unset instead of storing an empty string.
        if (!fpp.getAdminPasswordTextField().getText().isEmpty()) {
            opt.setAdminPassword(fpp.getAdminPasswordTextField().getText());
        }
        if (!fpp.getOperPasswordTextField().getText().isEmpty()) {
            opt.setOperatorPassword(fpp.getOperPasswordTextField().getText());
        }
        return opt;
    }

    public static PosPrinterOptions extractPosPrinterOptions(PosPrinterPanel ppp) {
        PosPrinterOptions ppo = new PosPrinterOptions();
        // Unlike extractOption, text that fails the pattern skips the setter, so whatever
        // PosPrinterOptions holds by default stays in place rather than becoming null.
        if (ppp.getLeftMarginField().getText().matches("^\\d+$"))
            ppo.setLeftMargin(Integer.parseInt(ppp.getLeftMarginField().getText()));
        if (ppp.getPrintWidthTextField().getText().matches("^\\d+$"))
            ppo.setWidth(Integer.parseInt(ppp.getPrintWidthTextField().getText()));
        if (ppp.getScrollTextField().getText().matches("^\\d+$"))
            ppo.setScroll(Integer.parseInt(ppp.getScrollTextField().getText()));
        if (ppp.getDispenseTextField().getText().matches("^\\d+$"))
            ppo.setDispense(Integer.parseInt(ppp.getDispenseTextField().getText()));
        // Each combo must have a ComboBoxItem selected whose object fits the cast; a different
        // payload type ends in a ClassCastException.
        ppo.setSpan((Integer)((ComboBoxItem)ppp.getLineSpanComboBox().getSelectedItem()).getObject());
        ppo.setFontSize((Integer)((ComboBoxItem)ppp.getFontSizeComboBox().getSelectedItem()).getObject());
        ppo.setEncoding((String)((ComboBoxItem)ppp.getEncodingComboBox().getSelectedItem()).getObject());
        return ppo;
    }


}
