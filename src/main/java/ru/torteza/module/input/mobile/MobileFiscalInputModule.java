package ru.torteza.module.input.mobile;

import ru.torteza.app.context.ApplicationContext;

/**
 * Пополнение мобильного телефона по фискальной услуге: ввод номера, оператор по емкостям и
 * проверка - как в MobileInputModule; фискальный чек печатает цепочка по признаку услуги.
 */
public class MobileFiscalInputModule extends MobileInputModule {

    public MobileFiscalInputModule(ApplicationContext context) {
        super(context);
    }
}
