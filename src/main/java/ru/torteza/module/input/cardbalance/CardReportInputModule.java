package ru.torteza.module.input.cardbalance;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.cards.v2.connector.model.OperationBalanceResult;
import ru.torteza.cards.v2.module.CardModuleResultListener;

/**
 * Выписка по карте: подтверждение, карта и ПИН в модуле карт, выписку показывает модуль карт
 * (диалог модуля), затем выход.
 */
public class CardReportInputModule extends CardBalanceInputModule {

    public CardReportInputModule(ApplicationContext context) {
        super(context);
    }

    @Override
    protected void request(CardModuleResultListener<OperationBalanceResult> listener) {
        cm.statement(listener);
    }

    @Override
    protected void showResult(OperationBalanceResult result) {
        cancel(null);
    }
}
