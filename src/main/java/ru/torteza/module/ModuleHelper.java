package ru.torteza.module;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.manager.CashManager;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.gui2.screen.CommonDynamicScreen;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.fraud.FraudControlRule;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.PaymentSystem;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.service.ProcessingType;
import ru.torteza.reference.service.Service;

/**
 * Static helpers shared by the modules.
 */
public class ModuleHelper {

    /**
     * Stops the cash acceptors a module may have left enabled. The keeper they filled stays with
     * its owner (the session's pack); nothing is taken from it here.
     */
    public static void releaseDevices() {
        CashManager.getDefaultInstance().disable();
    }

    /**
     * Runs a screen's cancel task (it gives the screen's controls back to the user) on the event
     * thread; a module that has no such task yet passes null.
     */
    public static void invoke(Runnable task) {
        if (task != null) {
            SwingUtilities.invokeLater(task);
        }
    }

    /**
     * Язык по умолчанию (его выставляет приложение при старте из конфигурации терминала).
     */
    public static Locale getDefaultLocale() {
        return Locale.getDefault();
    }

    public static Dealer getDealer() {
        try {
            return ReferenceManager.getInstance().getDealer();
        } catch (Exception ex) {
            Logger.getLogger("pay").error("Can't get dealer", ex);
            return null;
        }
    }

    public static Point getPoint() {
        try {
            return ReferenceManager.getInstance().getPoint();
        } catch (Exception ex) {
            Logger.getLogger("pay").error("Can't get point", ex);
            return null;
        }
    }

    public static PaymentSystem getPaymentSystem() {
        try {
            return ReferenceManager.getInstance().getPaymentSystem();
        } catch (Exception ex) {
            Logger.getLogger("pay").error("Can't get payment system", ex);
            return null;
        }
    }

    /**
     * Правило контроля наброса для услуги из справочника правил; нет правила (null) - прием идет с
     * лимитами по умолчанию.
     */
    public static FraudControlRule getFraudControlRule(int serviceId) {
        try {
            FraudControlRule[] rules = ReferenceManager.getInstance().getFraudControlRules();
            for (int i = 0; rules != null && i < rules.length; i++) {
                if (rules[i] != null && rules[i].getServiceId() == serviceId) {
                    return rules[i];
                }
            }
        } catch (Exception ex) {
            Logger.getLogger("pay").error("Can't get fraud control rule", ex);
        }
        return null;
    }

    /**
     * Копирует начальные данные (переадресация, шаблон) в хранилище модуля ввода. Уже
     * заполненные ключи не перетираются.
     */
    public static void fillStore(Map<String, Object> initData, Map<String, Object> data) {
        if (initData == null || data == null) {
            return;
        }
        for (Map.Entry<String, Object> e : initData.entrySet()) {
            if (!data.containsKey(e.getKey())) {
                data.put(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Предзаполнение полей сценария (ключи prefill): значения из последнего платежа той же услуги.
     */
    public static void prefillStore(List<String> keys, Environment environment, Map<String, Object> data) {
        Pack last = Session.getInstance().getLastPack();
        if (keys == null || keys.isEmpty() || last == null || last.getService() == null || last.getPayments().isEmpty()
                || environment.getMenuItem() == null
                || last.getService().getId() != environment.getMenuItem().getService().getId()) {
            return;
        }
        Map<String, Object> lastData = last.getPayments().get(0).getData();
        for (String key : keys) {
            Object value = lastData.get(key);
            if (value != null) {
                data.put(key, value);
            }
        }
    }

    /**
     * Параметры для платежа по следующей услуге: данные первого платежа предыдущего пакета.
     */
    public static Map<String, Object> getPaymentParams(Pack pack, String serviceId) {
        if (pack == null || pack.getPayments().isEmpty()) {
            return null;
        }
        Map<String, Object> params = new HashMap<String, Object>(pack.getPayments().get(0).getData());
        Logger.getLogger("pay").info("Payment params for service " + serviceId + ": " + params.keySet());
        return params;
    }

    /**
     * Поля, которые не печатаются в чеке: служебные переменные сценария (ключ с '#').
     */
    public static Map<String, InputElement> clearNotPrinted(Map<String, InputElement> elements) {
        Map<String, InputElement> result = new LinkedHashMap<String, InputElement>();
        if (elements != null) {
            for (Map.Entry<String, InputElement> e : elements.entrySet()) {
                if (e.getKey() != null && !e.getKey().startsWith("#")) {
                    result.put(e.getKey(), e.getValue());
                }
            }
        }
        return result;
    }

    /**
     * Убирает из данных платежа сведения о карте (номер, держатель).
     */
    public static void clearCardData(Payment payment) {
        if (payment != null) {
            payment.getData().remove("card");
        }
    }

    /**
     * Отменяет пакет: все принятое уходит в сдачу (и в пин-код сдачи, если он уже выписан), к
     * зачислению ничего.
     */
    public static void cancelPack(Pack pack) {
        if (pack.getSumResult() != null) {
            pack.getSumResult().setChange(pack.getSumResult().getIncome());
            if (pack.getCbc() != null) {
                pack.getCbc().setNominal(pack.getSumResult().getChange());
            }
            pack.getSumResult().setCommission(new Sum());
            pack.getSumResult().setOut(new Sum());
            pack.getSumResult().setOutProv(new Sum());
        }
        for (Payment p : pack.getPayments()) {
            p.setSumOut(new Sum());
            p.setSumСomm(new Sum());
        }
        pack.setCancel(true);
    }

    /**
     * Платеж проводится на сервере сразу (Online, HalfOnline).
     */
    public static boolean isOnlineProcessing(Pack pack) {
        ProcessingType pt = pack.getService() == null ? null : pack.getService().getProcessingType();
        return pt == ProcessingType.Online || pt == ProcessingType.HalfOnline;
    }

    /**
     * Полуонлайн: итог проведения не ждут, сдача выдается в модуле повторной инициализации.
     */
    public static boolean isOnlineProcessingIgnoreOutcome(Pack pack) {
        return pack.getService() != null && pack.getService().getProcessingType() == ProcessingType.HalfOnline;
    }

    /**
     * Сдача выдается только пин-кодом (маска типов сдачи услуги 1 или 0).
     */
    public static boolean isPINPayoutOnly(Pack pack) {
        return pack.getService() != null && (pack.getService().getChangeType() & 0x1E) == 0;
    }

    /**
     * Сдача онлайн-платежа выдается после проведения (сначала итог сервера, потом выдача).
     * Пакет выдачи сдачи (тип 2) не откладывается.
     */
    public static boolean isDeferredPayout(Pack pack) {
        return pack.getPaymentType() != 2 && isOnlineProcessing(pack);
    }

    /**
     * Сдача сохраняется на терминале (бит 0x10 маски типов сдачи).
     */
    public static boolean toSavePayout(Service service) {
        return service != null && (service.getChangeType() & 0x10) > 0;
    }

    public static boolean toSavePayout(Pack pack) {
        return pack != null && toSavePayout(pack.getService());
    }

    /**
     * Платеж картой отменяется (reverse) при ошибке проведения: настройка
     * Module.processing.card-revert.
     */
    public static boolean isCardRevert() {
        return AppDefaults.getInstance().getBooleanProperty("Module.processing.card-revert", false);
    }

    /**
     * Содержимое хранителя строкой: "номинал x количество" через запятую.
     */
    public static String formatKeeper(Keeper keeper) {
        StringBuilder sb = new StringBuilder();
        if (keeper != null) {
            for (Map.Entry<CashUnit, Integer> e : keeper.getCashUnits().entrySet()) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(e.getKey().getNominal()).append(" x ").append(e.getValue());
            }
        }
        return sb.toString();
    }

    /**
     * Экран изменения суммы к зачислению (тип "digital-diff"): принятая сумма ("income") и
     * сумма к внесению ("require-diff-sum") в данных экрана; введенное значение экран отдает
     * слушателю под ключом "diff-sum".
     */
    public static void showDiffSumScreen(ScreenListener listener, CommonDynamicScreen screen, Environment environment,
            ApplicationContext context, Sum income, Sum requireDiffSum, Module module) throws InitException {
        ScreenDescription sd = new ScreenDescription("digital-diff");
        sd.setButtons(InitModuleHelper.createKeyMap());
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("income", income);
        data.put("require-diff-sum", requireDiffSum);
        screen.init(sd, InitModuleHelper.buildScreenInit(environment, data,
                Session.getInstance().getPack().getService(), Session.getInstance().getPack().getCommission()));
        screen.setListener(listener);
        context.showScreen(new ContentScreenAdapterKbr(screen));
        context.setModule(module);
    }
}
