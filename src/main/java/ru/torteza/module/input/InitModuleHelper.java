package ru.torteza.module.input;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;

/**
 * Подготовка экранов модулей ввода: данные инициализации экрана из окружения платежа, кнопки
 * экрана по умолчанию, описание экрана внесения суммы.
 */
public class InitModuleHelper {

    private InitModuleHelper() {
    }

    /**
     * Данные экрана по услуге и комиссии пункта меню.
     */
    public static ScreenInit buildScreenInit(Environment environment, Map<String, Object> data) {
        return buildScreenInit(environment, data,
                environment.getMenuItem() == null ? null : environment.getMenuItem().getService(),
                environment.getMenuItem() == null ? null : environment.getMenuItem().getCommission());
    }

    public static ScreenInit buildScreenInit(Environment environment, Map<String, Object> data, Service service,
            Commission commission) {
        return new ScreenInit(service, commission, environment.getDealer(), environment.getPoint(),
                data == null ? new HashMap<String, Object>() : data, null, 0, 0, environment.getLocale(), null, null,
                environment.isPrinterError(), environment.getAllowedNotes(), environment.getAllowedCoins(),
                environment.getDateOfStartPayment(), null, environment.getMenuItem(), null);
    }

    /**
     * Кнопки "назад", "выход", "далее" с надписями оболочки.
     */
    public static Map<String, ButtonInit> createKeyMap() {
        Map<String, ButtonInit> buttons = new HashMap<String, ButtonInit>();
        buttons.put("Prev", new ButtonInit(null));
        buttons.put("Exit", new ButtonInit(null));
        buttons.put("Next", new ButtonInit(null));
        return buttons;
    }

    /**
     * Кнопки экрана суммы: кнопки оболочки и ввод PIN-кода карты сдачи ("Cbc"; доступна, когда
     * модуль оплаты принимает карту сдачи).
     */
    public static Map<String, ButtonInit> createSumKeyMap() {
        Map<String, ButtonInit> buttons = createKeyMap();
        buttons.put(ActionType.CBC, new ButtonInit(null));
        return buttons;
    }

    public static SumScreenDescription createSumScreenDescription() {
        SumScreenDescription ssd = new SumScreenDescription();
        ssd.setButtons(createSumKeyMap());
        return ssd;
    }

    /**
     * Перед платежом: у полей без отображаемого значения оно равно самому значению (так поле
     * попадает в чек и на сервер).
     */
    public static void processData(Map<String, Object> data) {
        if (data == null) {
            return;
        }
        for (Object obj : data.values()) {
            if (obj instanceof InputElement) {
                InputElement ie = (InputElement) obj;
                if (ie.getValueTitle() == null) {
                    ie.setValueTitle(ie.getValue());
                }
            }
        }
    }
}
