/*
 * Loads a service's form, preferring the file for the current language, and splits its screens
 * into input screens and one sum screen description. If the form has no sum screen, a default one
 * from InitModuleHelper is used. The input screens are shown one at a time, and one listener
 * handles each screen's actions. On next, the listener merges the screen's values into a shared
 * data map and records the position so prev can return to it. Once the index passes the last input
 * screen, the data is processed and handed to _startPayment with the sum description. _start must
 * run first, because it creates the map, history and sequence that showScreen and the listener
 * use.
 */
package ru.torteza.module.input.universal;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import i18n.B;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenHelper;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.ScreenSequence;
import ru.torteza.input.model.form.Form;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.Paths;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.BaseInputModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.module.input.ModuleInitException;

/**
 * Ввод по форме услуги: экраны формы (&lt;сценарии&gt;/form/&lt;код услуги&gt;[_&lt;язык&gt;].xml)
 * по порядку, затем оплата (экран суммы формы или обычный "sum").
 */
public class UniversalInputModule extends BaseInputModule {

    protected Environment environment;
    protected Locale locale;
    /**
     * Null when there is no calling module; showScreen then offers back on the first screen only
     * if this is set.
     */
    private Restorable parent;
    /**
     * Input screens only, in form order, with every SumScreenDescription taken out.
     */
    private ScreenSequence sequence;
    /**
     * The last SumScreenDescription in the form, if there are several.
     */
    private SumScreenDescription sumDescription;
    /**
     * Positions left by next, popped by prev; the last input screen is never pushed, because next
     * from it goes to payment.
     */
    private LinkedList<ScreenPos> history;
    private ScreenPos current;
    /**
     * The most recently shown screen, which _restore shows again.
     */
    private CommonScreen screen;
    /**
     * Seeded from the environment's init data; each next overwrites keys that are already present.
     */
    private Map<String, Object> data;

    public UniversalInputModule(ApplicationContext context) {
        super(context);
    }

    protected void _start(Environment environment, Restorable parent)
            throws DescriptionException, ModuleInitException {
        this.environment = environment;
        this.parent = parent;
        locale = environment.getLocale();
        // A fresh map on every start, so values from an earlier run do not carry over.
        data = new HashMap<String, Object>();
        ModuleHelper.fillStore(environment.getInitData(), data);
        history = new LinkedList<ScreenPos>();
        Form form;
        try {
            form = loadForm(environment);
        } catch (Exception ex) {
            throw new DescriptionException(ex);
        }
        sequence = new ScreenSequence(new LinkedList<ScreenDescription>());
        sumDescription = null;
        // For example, the form [A, Sum, B] gives the sequence [A, B] and uses Sum for payment.
        for (ScreenDescription sd : form.getScreenSequence().getScreens()) {
            if (sd instanceof SumScreenDescription) {
                sumDescription = (SumScreenDescription) sd;
            } else {
                sequence.getScreens().add(sd);
            }
        }
        if (sumDescription == null) {
            sumDescription = InitModuleHelper.createSumScreenDescription();
        }
        try {
            // A form with no input screens goes straight to payment here.
            showScreen(0);
        } catch (InitException ex) {
            throw new ModuleInitException(ex);
        }
    }

    /**
     * Форма услуги из файла: сначала для языка, затем общая.
     */
    protected Form loadForm(Environment environment) throws Exception {
        int code = environment.getMenuItem().getService().getCode();
        // For code 123 and language "ru" this tries form/123_ru.xml first, then falls back to
        // form/123.xml.
        File f = new File(Paths.getScenarioPath() + "/form/" + code + "_" + locale.getLanguage() + ".xml");
        if (!f.isFile()) {
            f = new File(Paths.getScenarioPath() + "/form/" + code + ".xml");
        }
        log.info("Load form: " + f);
        return FormHelper.parseCustom(f, locale);
    }

    protected void _restore() {
        // Calls the listener stored by the last onAction before showing the last screen again.
        ModuleHelper.invoke(cancelListener);
        context.showScreen(new ContentScreenAdapterKbr(screen));
    }

    private void showScreen(int index) throws InitException {
        // An index past the end means input is finished; current and screen keep the last input
        // screen.
        if (index >= sequence.getScreens().size()) {
            InitModuleHelper.processData(data);
            _startPayment(environment, sumDescription, data, null, null, null);
            return;
        }
        current = new ScreenPos(sequence, index);
        ScreenDescription sd = sequence.getScreens().get(index);
        if (sd.getButtons() == null) {
            // The default key map is written into the description itself, so later showings of it
            // reuse the same map.
            sd.setButtons(InitModuleHelper.createKeyMap());
        }
        screen = CommonScreenStore.getScreen(sd.getType(), sd.getDecor());
        if (screen == null) {
            throw new InitException("Unknown screen type: " + sd.getType());
        }
        // Back is offered on every screen after the first, and on the first only when there is a
        // parent to return to.
        screen.init(ScreenHelper.processBack(sd, true, index > 0 || parent != null),
                InitModuleHelper.buildScreenInit(environment, data));
        screen.setListener(new LocalScreenListener());
        context.showScreen(new ContentScreenAdapterKbr(screen));
    }

    private class LocalScreenListener extends ScreenAdapter {
        @Override
        public void onAction(String action, Map<String, Object> privData, Runnable cancelListener) {
            // Kept so that _restore can invoke it later.
            UniversalInputModule.this.cancelListener = cancelListener;
            try {
                if (ActionType.isExit(action)) {
                    cancel(null);
                } else if (ActionType.isPrev(action)) {
                    // An empty history means the first screen is showing, so prev leaves through
                    // back().
                    if (history.isEmpty()) {
                        back();
                    } else {
                        showScreen(history.removeLast().getIndex());
                    }
                } else if (ActionType.isNext(action)) {
                    // Values are merged before moving on, so the next screen's init already sees
                    // them.
                    data.putAll(privData);
                    // With 3 screens, next from 0 pushes 0, next from 1 pushes 1, and next from 2
                    // pushes nothing and starts payment.
                    if (current.getIndex() + 1 < sequence.getScreens().size()) {
                        history.add(current);
                    }
                    showScreen(current.getIndex() + 1);
                }
            } catch (InitException ex) {
                // A screen that fails to initialise is logged and reported as a localized error
                // instead of being thrown.
                log.error(ex, ex);
                showError(B.get("Module.entry.create.init", locale));
            }
        }

        @Override
        public void onRedirect(int serviceId) {
            _redirect(serviceId);
        }
    }
}
