/*
 * Gives a customer a free drink against a bonus found by a ten-digit account number.
 * AccountListener stores the number and runs BonusTask, which fetches the drinks and calls
 * useBonus. For a positive promo id, BonusTask returns the drinks so its onResult can build the
 * drink selector. DrinkListener then runs PrepareTask, which prepares the drink, reports a bonus
 * operation with the stored account and promoId, and calls finish. The fields account, promoId and
 * screen carry state between these steps, and every end of the flow goes through finish, whose
 * dialog returns to the main menu.
 */
package ru.torteza.module.input.ntscoffee;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import coffee.machine.api.CoffeeMachine;
import coffee.machine.model.Drink;
import i18n.B;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Payment;
import ru.torteza.app.task.Task;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.selector.SelectorField;
import ru.torteza.input.model.field.selector.SelectorItem;
import ru.torteza.input.model.field.selector.StaticStore;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.BaseInputModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.module.input.universal.FormHelper;

/**
 * Бонусный напиток: по номеру телефона сервер списывает бонус клиента (номер акции), клиент
 * выбирает напиток, автомат готовит его без оплаты, серверу уходит бонусная операция.
 */
public class NtsCoffeeBonusInputModule extends BaseInputModule {

    private Environment environment;
    private Locale locale;
    private CommonScreen screen;
    private String account;
    private int promoId;

    public NtsCoffeeBonusInputModule(ApplicationContext context) {
        super(context);
    }

    protected void _start(Environment environment, Restorable parent)
            throws DescriptionException, ModuleInitException {
        this.environment = environment;
        locale = environment.getLocale();
        try {
            // The account field is required, has a length of 10 and must match exactly ten digits.
            show(FormHelper.screen("digital", B.get("Module.input.coffee.bonus.title", locale),
                    FormHelper.textField("id1", B.get("Module.input.coffee.bonus.account", locale), true, 10, "^\\d{10}$")),
                    new AccountListener());
        } catch (InitException ex) {
            throw new ModuleInitException(ex);
        }
    }

    /**
     * Invokes the cancel listener saved by the last screen action, then shows the screen that show
     * opened most recently.
     */
    protected void _restore() {
        ModuleHelper.invoke(cancelListener);
        context.showScreen(new ContentScreenAdapterKbr(screen));
    }

    /**
     * Replaces the stored screen, so _restore returns to the most recent one: the account screen
     * first, and the drink selector once a bonus was found.
     */
    private void show(ScreenDescription sd, ScreenAdapter listener) throws InitException {
        screen = CommonScreenStore.getScreen(sd.getType());
        screen.init(sd, InitModuleHelper.buildScreenInit(environment, new HashMap<String, Object>()));
        screen.setListener(listener);
        context.showScreen(new ContentScreenAdapterKbr(screen));
    }

    /**
     * The error flag selects an error dialog, otherwise an info one. Whichever case closes the
     * dialog, the flow goes to the main menu.
     */
    private void finish(String message, boolean error) {
        DialogScreen dialog = ComponentFactory.getInstance().createDialog(error ? DialogType.Error : DialogType.Info,
                message, 15, DC.cases(1, locale), UserCase.Ok);
        dialog.addListener(new DialogListener() {
            public void dialogClosed(UserCase userCase) {
                context.toMainMenu();
            }
        });
        context.showDialog(dialog);
    }

    private class AccountListener extends ScreenAdapter {
        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            // Saved so _restore can invoke it.
            NtsCoffeeBonusInputModule.this.cancelListener = cancelListener;
            if (ActionType.isPrev(action)) {
                back();
            } else if (ActionType.isExit(action)) {
                cancel(null);
            } else if (ActionType.isNext(action)) {
                // The field's value is kept in account for BonusTask and, later, for PrepareTask's
                // payment data.
                account = ((InputElement) data.get("id1")).getValue();
                context.getTaskExecutor().execute(new BonusTask());
            }
        }
    }

    private class DrinkListener extends ScreenAdapter {
        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            NtsCoffeeBonusInputModule.this.cancelListener = cancelListener;
            // On the drink screen Prev cancels just as Exit does, instead of going back to the
            // account screen.
            if (ActionType.isPrev(action) || ActionType.isExit(action)) {
                cancel(null);
            } else if (ActionType.isNext(action) && data.get("#coffee.drink") instanceof Drink) {
                context.getTaskExecutor().execute(new PrepareTask((Drink) data.get("#coffee.drink")));
            }
        }
    }

    /**
     * Бонус клиента и список напитков автомата.
     */
    private class BonusTask implements Task {

        public String getMessage() {
            return B.get("Module.input.coffee.request.wait", locale);
        }

        public Object execute() {
            try {
                // Returned, not thrown, so onResult shows the connection error.
                if (!CoffeeMachineUtil.isCoffeeMachinePresent()) {
                    return new IllegalStateException("Coffee machine is not present");
                }
                // Drinks are fetched before useBonus, so a machine failure here stops the flow
                // before the server is asked about the bonus.
                Object drinks = CoffeeMachine.getDefaultInstance().getDrinks();
                int promo = context.getServerConnector().useBonus(account);
                log.info("Bonus of " + account + ": " + promo);
                // Zero or a negative value means no bonus, and the Integer result leads to the
                // "none" info dialog instead of the selector. Only a positive value is stored in
                // promoId.
                if (promo <= 0) {
                    return Integer.valueOf(promo);
                }
                promoId = promo;
                return drinks;
            } catch (Exception ex) {
                log.error(ex, ex);
                return ex;
            }
        }

        @SuppressWarnings("unchecked")
        public void onResult(Object result) {
            // Integer, Map, and anything else (an exception or null) are the three outcomes
            // execute can produce.
            if (result instanceof Integer) {
                finish(B.get("Module.input.coffee.bonus.none", locale), false);
            } else if (result instanceof Map) {
                List<SelectorItem> items = new LinkedList<SelectorItem>();
                for (Drink d : ((Map<String, Drink>) result).values()) {
                    // Null and unavailable drinks are skipped and never reach the selector.
                    if (d == null || !d.isAvailable()) {
                        continue;
                    }
                    // The label is the drink name and the value is its id as text. The Drink
                    // itself goes into custom data under "#coffee.drink", the key DrinkListener
                    // reads.
                    SelectorItem si = new SelectorItem(d.getNameDrink(), "" + d.getId());
                    Map<String, Object> cd = new HashMap<String, Object>();
                    cd.put("#coffee.drink", d);
                    si.setCustomData(cd);
                    si.setData(new Data());
                    items.add(si);
                }
                SelectorField sf = new SelectorField();
                sf.setStore(new StaticStore(items));
                ScreenDescription sd = new ScreenDescription("selector-coffee");
                sd.setDecor("coffee-image");
                sd.setTitle(B.get("Module.input.coffee.products.title", locale));
                sd.setSequence(new FieldSequence(Arrays.<IdentityField>asList(sf)));
                sd.setButtons(InitModuleHelper.createKeyMap());
                try {
                    show(sd, new DrinkListener());
                } catch (InitException ex) {
                    log.error(ex, ex);
                    finish(B.get("Module.input.coffee.message.error", locale), true);
                }
            } else {
                finish(B.get("Module.input.coffee.message.error.connection", locale), true);
            }
        }
    }

    private class PrepareTask implements Task {

        private final Drink drink;

        private PrepareTask(Drink drink) {
            this.drink = drink;
        }

        public String getMessage() {
            return B.get("Module.input.coffee.prepare.wait", locale);
        }

        public Object execute() {
            try {
                CoffeeMachine.getDefaultInstance().prepareDrink(drink);
                // getStatus runs after prepareDrink, so the bonus operation is reported only once
                // that call returns.
                CoffeeMachine.getDefaultInstance().getStatus();
                Payment pm = new Payment();
                Map<String, Object> data = new HashMap<String, Object>();
                // The account goes into the payment data under id1, with the same key and label as
                // the account screen's field.
                data.put("id1", new InputElement("id1", B.get("Module.input.coffee.bonus.account", locale), account));
                pm.setData(data);
                CoffeeHelper.onBonusDrink(context, pm, drink.getNameDrink(), drink.getSugar(), promoId);
                return drink;
            } catch (Exception ex) {
                log.error(ex, ex);
                return ex;
            }
        }

        public void onResult(Object result) {
            if (result instanceof Drink) {
                // The drink name is the only argument of the localized "done" message.
                finish(MessageFormat.format(B.get("Module.input.coffee.bonus.done", locale), drink.getNameDrink()), false);
            } else {
                // Any exception from preparing or reporting ends with the connection error.
                finish(B.get("Module.input.coffee.message.error.connection", locale), true);
            }
        }
    }
}
