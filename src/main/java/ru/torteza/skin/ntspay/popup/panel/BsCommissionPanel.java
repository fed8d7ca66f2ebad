package ru.torteza.skin.ntspay.popup.panel;

import java.text.MessageFormat;

import ru.torteza.cash.Sum;
import ru.torteza.gui.screen.popup.dialog.custom.CompleteInit;
import ru.torteza.gui.bundle.RefsHelper;
import ru.torteza.service.comission.SumResult;
import ru.torteza.skin.ntspay.bundle.bb;

/**
 * Расчёт комиссии ("commission", окно над экраном суммы): услуга, внесено ("keeper-sum"), комиссия
 * и сумма к зачислению по расчёту ("sr"). Закрыть отвечает null - пин-кода нет.
 */
public class BsCommissionPanel extends BsCompletePanel {

    public BsCommissionPanel() {
        super(false);
    }

    @Override
    public void init(CompleteInit init) {
        bb.setLocale(init.getLocale());
        String name = RefsHelper.get(init.getService(), init.getLocale()).getName();
        Object sr = init.getData() == null ? null : init.getData().get("sr");
        Object amount = init.getData() == null ? null : init.getData().get("keeper-sum");
        show(MessageFormat.format(bb.getString("commission.text"), name)
                + sums(sr instanceof SumResult ? (SumResult) sr : null, amount instanceof Sum ? (Sum) amount : null));
        addButton(bb.getString("pin.button.close"), null);
    }
}
