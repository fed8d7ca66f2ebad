/*
 * Tops up an electronic transport card. It checks that the transport module exists, attaches an
 * ECardsProcessingModule to the environment and shows an info screen with Prev, Exit and Next
 * buttons. Next enters the inherited payment flow with a bare "sum" screen description, Prev goes
 * back, and any other action cancels. The cancel listener passed with each action is stored so
 * that a later restore can run it.
 */
package ru.torteza.module.input.ecards;

import i18n.B;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.application.ContentScreenAdapter;
import ru.torteza.application.tmm.Tmm;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.description.InfoScreenDescription;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.BaseInputModule;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.module.processing.ECardsProcessingModule;

/**
 * Пополнение электронной (транспортной) карты: экран-подсказка, внесение наличных, запись суммы
 * на карту делает модуль проведения ECardsProcessingModule через транспортный модуль.
 */
public class ECardsInputModule extends BaseInputModule {

    private Environment environment;

    public ECardsInputModule(ApplicationContext context) {
        super(context);
    }

    @Override
    protected void _start(final Environment environment, Restorable parent) {
        this.environment = environment;
        // Without the transport module no processing module or screen is set up; the module only
        // shows an error and stops.
        if (Tmm.getInstance() == null) {
            showError(B.get("Provider.ecard.not-available", environment.getLocale()));
            return;
        }
        // The processing module is set before the screen appears, so a payment started from Next
        // already writes through Tmm.
        environment.setProcessingModule(new ECardsProcessingModule(context, Tmm.getInstance()));
        try {
            CommonScreen cs = CommonScreenStore.getScreen("card/info");
            cs.setListener(new ScreenAdapter() {
                @Override
                public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
                    // Kept so that _restore can run the listener of the last action on this
                    // screen.
                    ECardsInputModule.this.cancelListener = cancelListener;
                    log.info("Action on e-card screen: " + action);
                    if (ActionType.isNext(action)) {
                        SumScreenDescription ssd = new SumScreenDescription();
                        ssd.setType("sum");
                        // The payment starts with empty data and null for the remaining arguments;
                        // the description gives only the type "sum".
                        _startPayment(environment, ssd, new HashMap<String, Object>(), null, null, null);
                    } else if (ActionType.isPrev(action)) {
                        back();
                    } else {
                        // Exit has no branch of its own and lands here, as does any other
                        // unrecognised action.
                        cancel(null);
                    }
                }
            });
            InfoScreenDescription isd = new InfoScreenDescription("info");
            isd.setTitle(B.get("Provider.ecard.title", environment.getLocale()));
            isd.setInfo(B.get("Provider.ecard.text", environment.getLocale()));
            Map<String, ButtonInit> buttons = new HashMap<String, ButtonInit>();
            buttons.put("Prev", new ButtonInit(null));
            buttons.put("Exit", new ButtonInit(null));
            buttons.put("Next", new ButtonInit(null));
            isd.setButtons(buttons);
            cs.init(isd, InitModuleHelper.buildScreenInit(environment, new HashMap<String, Object>()));
            context.showScreen(new ContentScreenAdapter(cs));
        } catch (InitException ex) {
            log.error(ex, ex);
            showError(B.get("Module.entry.create.init", environment.getLocale()));
        }
    }

    @Override
    protected void _restore() {
        ModuleHelper.invoke(cancelListener);
    }
}
