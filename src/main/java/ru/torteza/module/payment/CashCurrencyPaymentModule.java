package ru.torteza.module.payment;

import ru.torteza.app.context.ApplicationContext;

/**
 * Оплата наличными в валюте услуги, отличной от валюты терминала. Прием идет так же, как у
 * рублевого модуля: приемники принимают разрешенные для пункта меню номиналы.
 */
public class CashCurrencyPaymentModule extends CashPaymentModule {

    public CashCurrencyPaymentModule(ApplicationContext context) {
        super(context);
    }
}
