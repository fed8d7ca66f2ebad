/*
 * Sells snacks from the snack machine. It loads the machine's snacks, lets the user pick one that
 * is in stock and choose a quantity, then starts payment for price times quantity. _start installs
 * NtsSnackProcessingModule on the environment and runs GetSnacksTask, whose result feeds
 * toShowSnacks. SelectListener leads to toShowCount, and CountListener either reloads the list or
 * calls toPayment. The chosen Snack travels through screen data under "#snack", and currentScreen
 * and cancelListener hold what _restore needs to return to the last shown screen.
 */
package ru.torteza.module.input.ntssnack;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import i18n.B;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.task.Task;
import ru.torteza.application.ContentScreenAdapter;
import ru.torteza.cash.Sum;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.TransactionSum;
import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.numeric.NumericField;
import ru.torteza.input.model.field.numeric.Range;
import ru.torteza.input.model.field.selector.SelectorField;
import ru.torteza.input.model.field.selector.SelectorItem;
import ru.torteza.input.model.field.selector.StaticStore;
import ru.torteza.input.model.field.text.DigitalFilter;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardType;
import ru.torteza.input.model.field.text.NumericRangeValidator;
import ru.torteza.input.model.field.text.VoidFormatter;
import ru.torteza.input.model.field.text.VoidModificator;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.BaseInputModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.module.input.ModuleInitException;
import snack.machine.api.SnackMachine;
import snack.machine.model.Snack;

/**
 * Продажа снеков: список ячеек автомата (экран "selector-snack"), количество ("snack-count"),
 * оплата; выдачу после оплаты делает NtsSnackProcessingModule.
 */
public class NtsSnackInputModule extends BaseInputModule {

    private Environment environment;
    private Locale locale;
    private CommonScreen currentScreen;

    public NtsSnackInputModule(ApplicationContext context) {
        super(context);
    }

    protected void _start(Environment environment, Restorable parent)
            throws DescriptionException, ModuleInitException {
        log.info("Start snack sale");
        this.environment = environment;
        locale = environment.getLocale();
        // Set before any screen appears, so the payment later started by toPayment runs with this
        // environment's processing module already in place.
        environment.setProcessingModule(new NtsSnackProcessingModule(context));
        context.getTaskExecutor().execute(new GetSnacksTask());
    }

    protected void _restore() {
        // Invokes the cancel listener saved by the last action, then shows again the last screen
        // that initialised without error.
        ModuleHelper.invoke(cancelListener);
        context.showScreen(new ContentScreenAdapter(currentScreen));
    }

    private void toShowSnacks(Map<String, Snack> snacks) {
        List<SelectorItem> items = new LinkedList<SelectorItem>();
        for (Snack s : snacks.values()) {
            // Snacks with no stock or without snack info are left out. If none remain, the error
            // message is shown instead of the list.
            if (s.getCount() <= 0 || s.getSnackInfo() == null) {
                continue;
            }
            SelectorItem si = new SelectorItem(s.getSnackInfo().getName(), "" + s.getId());
            Map<String, Object> cd = new HashMap<String, Object>();
            // SelectListener reads the Snack back from the action data under this key.
            cd.put("#snack", s);
            si.setCustomData(cd);
            si.setData(new Data());
            // The item's sum is the unit price, converted to float for TransactionSum.
            si.getData().setSum(new TransactionSum((float) s.getSnackInfo().getPrice()));
            items.add(si);
        }
        if (items.isEmpty()) {
            showError(B.get("Module.input.snack.products.empty", locale));
            return;
        }
        SelectorField sf = new SelectorField();
        sf.setId("snack");
        sf.setStore(new StaticStore(items));
        ScreenDescription sd = new ScreenDescription("selector-snack");
        sd.setTitle(B.get("Module.input.snack.products.title", locale));
        sd.setSequence(new FieldSequence(Arrays.<IdentityField>asList(sf)));
        sd.setButtons(InitModuleHelper.createKeyMap());
        show(sd, new HashMap<String, Object>(), new SelectListener());
    }

    private void toShowCount(Snack snack) {
        NumericField nf = new NumericField();
        nf.setId("count");
        nf.setTitle(B.get("Module.input.snack.count", locale));
        nf.setKeyboard(new Keyboard(KeyboardType.Digital));
        nf.setFilter(new DigitalFilter(false));
        nf.setFormatter(new VoidFormatter());
        nf.setDataFormatter(new VoidFormatter());
        nf.setModificator(new VoidModificator());
        // Valid counts run from 1 to the remaining stock: with 4 snacks left, 1 to 4 are accepted,
        // and the field starts at 1.
        nf.setValidator(new NumericRangeValidator(Collections.singletonList(
                new Range(1F, (float) snack.getCount()))));
        nf.setUnitCount(2);
        nf.setDecimalCount(1);
        nf.setDefaultValue("1");
        ScreenDescription sd = new ScreenDescription("snack-count");
        // The title uses snack info, which toShowSnacks already required to be non-null.
        sd.setTitle(snack.getSnackInfo().getName());
        sd.setSequence(new FieldSequence(Arrays.<IdentityField>asList(nf)));
        sd.setButtons(InitModuleHelper.createKeyMap());
        show(sd, new HashMap<String, Object>(), new CountListener(snack));
    }

    /**
     * Screen init failures are logged and shown as an error. currentScreen changes only after a
     * successful init, so _restore does not return to a screen that failed to initialise.
     */
    private void show(ScreenDescription sd, Map<String, Object> data, ScreenAdapter listener) {
        CommonScreen cs = CommonScreenStore.getScreen(sd.getType());
        try {
            cs.init(sd, InitModuleHelper.buildScreenInit(environment, data));
            cs.setListener(listener);
            currentScreen = cs;
            context.showScreen(new ContentScreenAdapter(cs));
        } catch (InitException ex) {
            log.error(ex, ex);
            showError(B.get("Module.input.snack.message.error", locale));
        }
    }

    private void toPayment(Snack snack, int count) {
        Map<String, Object> data = new HashMap<String, Object>();
        // Init data is copied first, so the keys put below replace any matching keys that came
        // from it.
        if (environment.getInitData() != null) {
            ModuleHelper.fillStore(environment.getInitData(), data);
        }
        data.put("id1", new InputElement("id1", B.get("Module.input.snack.name", locale),
                snack.getSnackInfo().getName()));
        data.put("id2", new InputElement("id2", B.get("Module.input.snack.count", locale), "" + count));
        data.put("#snack", snack);
        // The Snack and the count are also stored as objects, alongside the displayed id1 and id2
        // elements.
        data.put("#snack.count", count);
        SumScreenDescription ssd = new SumScreenDescription();
        ssd.setType("sum-coffee");
        // The total is the unit price times the count; for example, a price of 45 and a count of 3
        // give 135.
        _startPayment(environment, ssd, data, new Sum(snack.getSnackInfo().getPrice()).mul(count), null, null);
    }

    private class SelectListener extends ScreenAdapter {
        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            NtsSnackInputModule.this.cancelListener = cancelListener;
            // On the list screen, both Prev and Exit cancel the sale.
            if (ActionType.isPrev(action) || ActionType.isExit(action)) {
                cancel(null);
            } else if (ActionType.isNext(action)) {
                Object snack = data.get("#snack");
                // Next with no snack in the data does nothing, and the list stays on screen.
                if (snack instanceof Snack) {
                    toShowCount((Snack) snack);
                }
            }
        }
    }

    private class CountListener extends ScreenAdapter {
        private final Snack snack;

        private CountListener(Snack snack) {
            this.snack = snack;
        }

        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            NtsSnackInputModule.this.cancelListener = cancelListener;
            if (ActionType.isExit(action)) {
                cancel(null);
            } else if (ActionType.isPrev(action)) {
                // Prev fetches the snacks again, so the list is rebuilt from the machine's current
                // stock.
                context.getTaskExecutor().execute(new GetSnacksTask());
            } else if (ActionType.isNext(action)) {
                InputElement ie = (InputElement) data.get("count");
                // The count value is parsed as an int and passed to toPayment; a non-numeric value
                // throws NumberFormatException out of onAction.
                toPayment(snack, Integer.parseInt(ie.getValue()));
            }
        }
    }

    private class GetSnacksTask implements Task {

        public String getMessage() {
            return B.get("Request.wait", locale);
        }

        public Object execute() {
            try {
                // A missing machine is returned as an exception, so onResult shows the error
                // message.
                if (!SnackMachineUtil.isSnackMachinePresent()) {
                    return new IllegalStateException("Snack machine is not present");
                }
                return SnackMachine.getDefaultInstance().getSnacks();
            } catch (Exception ex) {
                log.error(ex, ex);
                return ex;
            }
        }

        @SuppressWarnings("unchecked")
        public void onResult(Object result) {
            // Any non-Map result, including an exception or null, ends in the error message.
            if (result instanceof Map) {
                toShowSnacks((Map<String, Snack>) result);
            } else {
                showError(B.get("Module.input.snack.message.error", locale));
            }
        }
    }
}
