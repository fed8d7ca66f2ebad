/*
 * Service-menu flow for loading coins into the coin box the hopper pays change from. A selector
 * screen lists the coins allowed in the environment, and a digital screen then asks how many of
 * the chosen coin were loaded. Each coin is added to the box one at a time. NominalListener and
 * CountListener handle the two steps and share the chosen unit, the current screen and the last
 * cancel listener through module fields. setCoinBox must be called before start, or the module
 * shows an error. Every exit goes through done.
 */
package ru.torteza.module.input.hopper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.text.MessageFormat;

import i18n.B;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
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
import ru.torteza.hardware.device.cashin.CashBox;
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
 * Загрузка монет в хоппер (из сервисного меню): номинал и число монет, монеты записываются в
 * монетный ящик, из которого хоппер выдает сдачу.
 */
public class CoinHopperInputModule extends BaseInputModule {

    /**
     * Box that the loaded coins are credited to; when it is null the module refuses to start.
     */
    private CashBox coinBox;
    private Environment environment;
    private Locale locale;
    private Restorable parent;
    /**
     * Last screen shown; _restore shows it again.
     */
    private CommonScreen screen;
    /**
     * Coin chosen on the first screen, read by CountListener when the count is confirmed.
     */
    private CashUnit unit;

    public CoinHopperInputModule(ApplicationContext context) {
        super(context);
    }

    public void setCoinBox(CashBox coinBox) {
        this.coinBox = coinBox;
    }

    protected void _start(Environment environment, Restorable parent)
            throws DescriptionException, ModuleInitException {
        this.environment = environment;
        this.parent = parent;
        locale = environment.getLocale();
        List<SelectorItem> items = new LinkedList<SelectorItem>();
        // Each allowed coin becomes a selector item labelled by its nominal, with the getBasicSum
        // value as the item value. The CashUnit itself goes under "#unit" in the custom data,
        // which is how NominalListener gets it back.
        if (environment.getAllowedCoins() != null) {
            for (CashUnit cu : environment.getAllowedCoins()) {
                SelectorItem si = new SelectorItem(cu.getNominal().toString(), "" + cu.getNominal().getBasicSum());
                Map<String, Object> cd = new HashMap<String, Object>();
                cd.put("#unit", cu);
                si.setCustomData(cd);
                items.add(si);
            }
        }
        // A missing box, or no allowed coins (including a null list), leads to an error screen
        // instead of the selector.
        if (coinBox == null || items.isEmpty()) {
            showError(B.get("Module.input.hopper.error", locale));
            return;
        }
        SelectorField sf = new SelectorField();
        sf.setId("nominal");
        sf.setStore(new StaticStore(items));
        ScreenDescription sd = new ScreenDescription("selector");
        sd.setDecor("button");
        sd.setTitle(B.get("Module.input.hopper.nominal", locale));
        sd.setSequence(new FieldSequence(Arrays.<IdentityField>asList(sf)));
        sd.setButtons(InitModuleHelper.createKeyMap());
        try {
            // Init errors on the first screen are rethrown as ModuleInitException, while on the
            // count screen they are only logged.
            show(sd, new NominalListener());
        } catch (InitException ex) {
            throw new ModuleInitException(ex);
        }
    }

    /**
     * Restore runs the saved cancel listener and shows the last screen again.
     */
    protected void _restore() {
        ModuleHelper.invoke(cancelListener);
        context.showScreen(new ContentScreenAdapterKbr(screen));
    }

    /**
     * Every screen change goes through here, which keeps the screen field pointing at what is
     * displayed. The listener is attached after init and before the screen is shown.
     */
    private void show(ScreenDescription sd, ScreenAdapter listener) throws InitException {
        screen = CommonScreenStore.getScreen(sd.getType(), sd.getDecor());
        screen.init(sd, InitModuleHelper.buildScreenInit(environment, new HashMap<String, Object>()));
        screen.setListener(listener);
        context.showScreen(new ContentScreenAdapterKbr(screen));
    }

    /**
     * Without a parent to restore, the main menu is shown.
     */
    private void done() {
        if (parent != null) {
            parent.restore();
        } else {
            context.toMainMenu();
        }
    }

    private class NominalListener extends ScreenAdapter {
        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            CoinHopperInputModule.this.cancelListener = cancelListener;
            if (ActionType.isPrev(action) || ActionType.isExit(action)) {
                done();
            } else if (ActionType.isNext(action) && data.get("#unit") instanceof CashUnit) {
                unit = (CashUnit) data.get("#unit");
                try {
                    // The count field is required, at most 4 characters long and must match 1 to 4
                    // digits, so the value parsed below lies between 0 and 9999.
                    show(FormHelper.screen("digital", unit.getNominal().toString(),
                            FormHelper.textField("count", B.get("Module.input.hopper.count", locale), true, 4, "^\\d{1,4}$")),
                            new CountListener());
                } catch (InitException ex) {
                    log.error(ex, ex);
                }
            }
        }
    }

    private class CountListener extends ScreenAdapter {
        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            CoinHopperInputModule.this.cancelListener = cancelListener;
            if (ActionType.isPrev(action) || ActionType.isExit(action)) {
                done();
            } else if (ActionType.isNext(action)) {
                // Example: count 25 adds the chosen unit to the box 25 times, and the dialog shows
                // the nominal multiplied by 25 as a Sum.
                int count = Integer.parseInt(((InputElement) data.get("count")).getValue());
                // A count of 0 adds nothing but still logs and shows the done dialog.
                for (int i = 0; i < count; i++) {
                    coinBox.addCash(unit);
                }
                log.info("Hopper filled: " + unit + " x " + count + ", box: " + coinBox.getKeeper());
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Info,
                        MessageFormat.format(B.get("Module.input.hopper.done", locale),
                                new Sum(unit.getNominal()).mul(count)), 15, DC.cases(1, locale), UserCase.Ok);
                // Closing the dialog, with whatever user case, finishes through done.
                dialog.addListener(new DialogListener() {
                    public void dialogClosed(UserCase userCase) {
                        done();
                    }
                });
                context.showDialog(dialog);
            }
        }
    }
}
