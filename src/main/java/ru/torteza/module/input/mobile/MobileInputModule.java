/*
 * Collects a mobile phone number, works out which service it belongs to, and leads the customer
 * through confirmation and verification to the payment screen. _start builds the input screen and
 * shows it. LocalScreenListener converts the entered number and resolves its service: first by
 * federal capacity, then by city numbers, and then by either an online check or a question to the
 * user. Operator switching, confirmation and verification follow, and toPayment is reached last.
 * The steps share mutable fields (data, currentService, currentCommission, realItem,
 * currentNumber), and each step reads the values the previous step left there. initCurrentScreen
 * records the last shown screen so that _restore can rebuild it.
 */
package ru.torteza.module.input.mobile;

import i18n.B;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.context.PaymentHelper;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.gui.utils.menu.MobileSearchVisitor;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenHelper;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.checkbox.CheckBoxField;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardType;
import ru.torteza.input.model.field.text.RegexFormatter;
import ru.torteza.input.model.field.text.RegexValidator;
import ru.torteza.input.model.field.text.TextField;
import ru.torteza.input.model.field.text.VoidFilter;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.ExtraButton;
import ru.torteza.input.model.screen.description.ConfirmScreenDescription;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.media.MediaPlayer;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.BaseInputModule;
import ru.torteza.module.input.ComplexScreenListener;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.provider.ForceVerifyListener;
import ru.torteza.provider.ProviderHelper;
import ru.torteza.provider.ProviderHelperListener;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;
import ru.torteza.srv.api.verify.ArgumentType;
import ru.torteza.srv.api.verify.VerifyDataItem;
import ru.torteza.srv.api.verify.VerifyResult;
import ru.torteza.srv.api.verify.VerifyResultType;

/**
 * Each step ends by showing a screen or dialog, or by calling the provider helper, and the next
 * step runs later from a listener callback. No step method returns a result, so the whole flow is
 * carried in the instance fields below.
 */
public class MobileInputModule extends BaseInputModule {

    /**
     * Used for three calls: verify before payment, forceVerify for numbers no table recognises,
     * and notifyUnknownNumber when the user accepts an unknown number.
     */
    private final ProviderHelper helper;
    private final LocalHelperListener helperListener;
    /**
     * Gets its capacity elements in _start. It is consulted only after FederalNumberValidator
     * finds no provider.
     */
    private final CityNumberValidator cnv = new CityNumberValidator();
    private final ComplexScreenListener screenListener;
    /**
     * menuItem is the item the module was started with. realItem is the item the payment will run
     * under. Each Next resets realItem to menuItem, and toAskAboutChange may replace it.
     */
    private MenuItem menuItem;
    private MenuItem realItem;
    /**
     * Reset from menuItem on every Next. They are later replaced by a child-service copy or by
     * realItem's values, and they are the values passed to confirmation, verification and payment.
     */
    private Service currentService;
    private Commission currentCommission;
    private Locale locale;
    private String cityCode;
    /**
     * Elements for the current city code. They are used for number conversion, city-number lookup
     * and the extra validator patterns and masks.
     */
    private LocalCapacityElement[] lces;
    /**
     * currentNumber is the number after convertNumber. currentView is the field's value title, and
     * it is the text placed into dialog messages.
     */
    private String currentNumber;
    private String currentView;
    private boolean verifyUnknownNumbers;
    private String actionOnError;
    private String confirmChange;
    private Environment environment;
    private Restorable parent;
    /**
     * Values shared with the screens. It is replaced by the input screen's map on Next, extended
     * by the confirm screen and by verification results, and finally handed to _startPayment.
     */
    private Map<String, Object> data;
    private ScreenDescription mobileScreenDescription;
    /**
     * The last screen, description and listener passed to initCurrentScreen. _restore uses them to
     * show that screen again.
     */
    private CommonScreen currentScreen;
    private ScreenDescription currentSd;
    private ScreenListener currentListener;
    /**
     * Screen type keys that are looked up in CommonScreenStore. They are read once per module
     * instance.
     */
    private final String inputType;
    private final String confirmType;
    private final String sumType;

    /**
     * Reads the three screen types from AppDefaults. The defaults are "digital", "confirm" and
     * "sum".
     */
    public MobileInputModule(ApplicationContext context) {
        super(context);
        helper = new ProviderHelper(context);
        helperListener = new LocalHelperListener();
        screenListener = new LocalScreenListener(context);
        inputType = AppDefaults.getInstance().getStringValue(
                "Provider.mobile.screen.number", "digital");
        confirmType = AppDefaults.getInstance().getStringValue(
                "Provider.mobile.screen.confirm", "confirm");
        sumType = AppDefaults.getInstance().getStringValue(
                "Provider.mobile.screen.sum", "sum");

    }

    /**
     * Resets all per-run state, builds the single-field number screen and shows it. An
     * InitException while showing the screen is rethrown as ModuleInitException.
     */
    @Override
    protected void _start(Environment environment, Restorable parent)
            throws DescriptionException, ModuleInitException {
        this.environment = environment;
        this.parent = parent;
        locale = environment.getLocale();
        menuItem = environment.getMenuItem();
        // flag 2 of the menu item enables online verification of unknown numbers
        verifyUnknownNumbers = (menuItem.getFlags() & 2) > 0;
        currentCommission = menuItem.getCommission();
        currentService = menuItem.getService();
        currentNumber = null;
        currentView = null;
        cityCode = null;
        // A fresh map, so values from an earlier run are not carried into this one.
        data = new HashMap<String, Object>();
        screenListener.setEnvironment(environment);

        // Seeds data from the environment's init data before buildScreenInit reads it in
        // toShowNumberPanel.
        ModuleHelper.fillStore(environment.getInitData(), data);

        // Without a point, cityCode stays null. The block at 172 is then skipped, so no local
        // patterns or masks are added.
        if (environment.getPoint() != null) {
            cityCode = environment.getPoint().getCityCode();
            log.info("City code: " + environment.getPoint().getCityCode());
        }
        lces = LocalNumberExtractor.getElements(cityCode);
        cnv.setLces(lces);

        // The field id "id1" is the key the Next handler reads back from the data map. Input is
        // capped at ten characters.
        Keyboard kbr = new Keyboard(KeyboardType.Digital);

        TextField tf = new TextField();
        tf.setId("id1");
        tf.setTitle(B.get("Provider.mobile.phone.number", locale));
        tf.setMaxLength(10);
        tf.setKeyboard(kbr);

        // MobileFilter is used only when the configured country is "ru", which is also the
        // default. Any other value gets VoidFilter.
        if ("ru".equals(AppDefaults.getInstance().getStringValue(
                "Provider.mobile.input.filter.country", "ru")))
            tf.setFilter(new MobileFilter());
        else
            tf.setFilter(new VoidFilter());

        tf.setHelp(B.get("Provider.mobile.phone.help", locale));

        // The default mask comes from configuration, falling back to "8(***)***-****", and short
        // input is padded with spaces. The mask map fm is passed in empty here and filled at 177.
        RegexFormatter formatter = new RegexFormatter();
        formatter.setDefaultMask(AppDefaults.getInstance().getStringValue(
                "Provider.mobile.input.mask", "8(***)***-****"));
        formatter.setPadding(' ');
        Map<String, String> fm = new HashMap<String, String>();
        formatter.setMasks(fm);
        tf.setFormatter(formatter);

        // The pattern list vr is given to the validator first and filled afterwards. The first
        // pattern accepts ten leading digits, for example "9161234567".
        List<String> vr = new LinkedList<String>();
        RegexValidator validator = new RegexValidator(vr, null);
        // Паттерн основной маски
        vr.add("^\\d{10}");
        tf.setValidator(validator);

        // Local numbers are accepted only when the city code, its local mask and lces are all
        // present. Each capacity element then adds its replace regex as another validator pattern,
        // and maps its validate regex to the local mask.
        if (cityCode != null && !cityCode.isEmpty()) {
            String localMask = LocalNumberExtractor.getLocalMask(cityCode);
            if (localMask != null && !localMask.isEmpty() && lces != null) {
                for (LocalCapacityElement lce : lces) {
                    vr.add(lce.getReplaceRegex());
                    fm.put(lce.getValidateRegex(), localMask);
                }
            }
        }
        FieldSequence fs = new FieldSequence();
        fs.setFields(Arrays.asList((IdentityField) tf));

        ScreenDescription sd = new ScreenDescription();
        sd.setTitle(B.get("Provider.mobile.phone.screen.title", locale));
        sd.setDecor(B.get("Provider.mobile.phone.screen.decor", locale));
        sd.setSequence(fs);
        sd.setId("input");
        // The four buttons carry null init values, so their setup is left to the ButtonInit
        // defaults.
        Map<String, ButtonInit> buttons = new HashMap<String, ButtonInit>();
        buttons.put("Commission",new ButtonInit(null)); // Commission button
        buttons.put("Prev", new ButtonInit(null)); // Back
        buttons.put("Exit", new ButtonInit(null));// Cancel
        buttons.put("Next", new ButtonInit(null)); // Next
        sd.setButtons(buttons);
        // Kept in a field because toShowNumberPanel is also reached from the confirm screen's Prev
        // action.
        mobileScreenDescription = sd;
        try {
            toShowNumberPanel();
        } catch (InitException ex) {
            throw new ModuleInitException(ex);
        }
    }
    /**
     * Runs the cancelListener stored by the last action. It then points the environment back at
     * the original menu item, which toPayment may have switched to realItem. The last recorded
     * screen is re-initialised with a ScreenInit built from the current data. If re-initialising
     * fails, the error is only logged and the screen is still shown.
     */
    @Override
    protected void _restore() {
        ModuleHelper.invoke(cancelListener);
        environment.setMenuItem(menuItem);
        try {
            initCurrentScreen(currentScreen, currentSd, InitModuleHelper
                    .buildScreenInit(environment, data), currentListener);
        } catch (InitException ex) {
            log.error(ex,ex);
        } 
        context.showScreen(new ContentScreenAdapterKbr(currentScreen));
    }

    /**
     * Handles the actions of the number input screen.
     */
    private class LocalScreenListener extends ComplexScreenListener {

        public LocalScreenListener(ApplicationContext context) {
            super(context);
        }
        /**
         * Stores the cancelListener first, so that dialogs and error paths reached later can
         * invoke it. Prev goes back, Exit cancels the module, and Next starts number resolution.
         */
        @Override
        public void _onAction(String action, Map<String, Object> data,
                Runnable cancelListener) {
            MobileInputModule.this.cancelListener = cancelListener;
            if (ActionType.isPrev(action)) {
                MobileInputModule.this.back();
            } else if (ActionType.isExit(action)) {
                MobileInputModule.this.cancel(null);
            } else if (ActionType.isNext(action)) {
                // Resetting here stops an operator switch chosen for an earlier number from
                // carrying over when the user goes back and enters a new one.
                currentService = menuItem.getService();
                currentCommission = menuItem.getCommission();
                // One timestamp is shared by the notes and coins lookups, so both are computed for
                // the same moment.
                Date now = new Date();
                MobileInputModule.this.environment.setAllowedNotes(PaymentHelper.getAllowedUnits(
                        menuItem, 3, now));
                MobileInputModule.this.environment.setAllowedCoins(PaymentHelper.getAllowedUnits(
                        menuItem, 4, now));
                MobileInputModule.this.data = data;
                InputElement ie = (InputElement) data.get("id1");
                log.info(ie);

                // If conversion changed the number, it is written back into the input element, so
                // later screens and the payment see the converted form.
                currentNumber = LocalNumberExtractor.convertNumber(ie
                        .getValue(), lces);
                if (!ie.getValue().equals(currentNumber)) {
                    log.info("Произведена замена номера на: " + currentNumber);
                    ie.setValue(currentNumber);

                }
                currentView = ie.getValueTitle();
                realItem = menuItem;
                // Resolution order: federal capacity first, then city numbers. If both return
                // null, the check depends on verifyUnknownNumbers.
                Integer serviceId = FederalNumberValidator.getInstance()
                        .getProvider(currentNumber);
                log.info("Номер сервиса по емкостям: " + serviceId);

                if (serviceId == null) {
                    log.info("Сервис не определен по федеральным емкостям, смотрим городские номера");
                    serviceId = cnv.getProvider(currentNumber);
                    if (serviceId == null) {
                        log.info("Сервис не определен по городским номерам");

                        // forceVerify answers asynchronously through LocalVefifyListener.
                        // Returning here keeps the null serviceId out of the comparison below.
                        if (verifyUnknownNumbers) {
                            log.info("Выполняю онлайн проверку");
                            helper.forceVerify(menuItem.getService(),
                                    currentNumber, new LocalVefifyListener(),
                                    locale, menuItem.isIgnoreMinMaxCommission());
                            return;
                        } else {
                            toAskAboutPayment();
                            return;
                        }

                    }
                }
                // Example with a selected service code of 100 and child services [101]. A
                // serviceId of 100 goes straight to confirmation. 101 keeps realItem as menuItem
                // but uses a service with id 101. 205 leads to the operator-change step.
                if (serviceId == menuItem.getService().getCode()) {
                    log.info("Введенный номер соответствует выбранному сервису");
                    toConfirm();
                } else if (menuItem.getService().getChildServices() != null
                        && menuItem.getService().getChildServices().contains(
                                serviceId)) {
                    log.info("Введенный номер принадлежит дочернему сервису выбранного пункта меню. Подменяю сервис");
                    // setId is applied to the new Service built from the menu item's service, not
                    // to the menu item's own service object.
                    currentService = new Service(menuItem.getService());
                    currentService.setId(serviceId);
                    toConfirm();
                } else {
                    log
                            .info("Введенный номер пренадлежит другому оператору. Перехожу на форму подтверждения правильности сервиса");
                    toAskAboutChange(serviceId);
                }
            }
        }

        /**
         * Forwards a redirect request to the base module's _redirect.
         */
        public void onRedirect(int serviceId) {
            MobileInputModule.this._redirect(serviceId);
        }

    }

    /**
     * Also reached from the confirm screen's Prev action. At that point currentService may already
     * be a child copy or realItem's service, so the extra button is looked up by that code. With
     * no extra-button map, the button is cleared. Throws InitException if the screen cannot be
     * initialised.
     */
    private void toShowNumberPanel() throws InitException {
        MediaPlayer.getInstance().play("input_mobile.mp3");
        log.debug("toShowNumberPanel");
        CommonScreen cs = CommonScreenStore.getScreen(inputType);
        currentScreen = cs;
            Map<Integer, ExtraButton> extraButtons = FederalNumberValidator.getInstance().getExtraButtons();
            if (extraButtons == null) {
                mobileScreenDescription.setExtraButton(null);
            } else {
                mobileScreenDescription.setExtraButton(extraButtons.get(currentService.getCode()));
            }
            // processBack gets true for this screen, and the second flag says whether a parent
            // module exists.
            initCurrentScreen(cs, ScreenHelper.processBack(mobileScreenDescription, true, parent != null),
                    InitModuleHelper.buildScreenInit(environment, data), screenListener);
            context.showScreen(new ContentScreenAdapterKbr(cs));
    }

    /**
     * Finds the menu item that owns serviceId and either asks the user or switches operator
     * directly. The config key "provider.mobile.operator.ask-change" defaults to asking.
     */
    private void toAskAboutChange(int serviceId) {
        log.debug("toAskAboutChange");
        MobileSearchVisitor mbcv = new MobileSearchVisitor(serviceId);
        MenuUtils.processMenu(mbcv);
        // realItem holds the item found for serviceId, and goes back to the selected menu item if
        // the dialog closes other than Ok. toVerify and toPayment read their flags and menu item from it.
        realItem = mbcv.getMenuItem();
        log.info("Пункт для замены: " + realItem);
        if (AppDefaults.getInstance().getBooleanProperty("provider.mobile.operator.ask-change", true)) {
            log.info("Задаем вопрос о смене оператора");
            // The message is filled with the selected service name, the entered number's view and
            // the found service name. UserCase.Ok is passed as the dialog's default case.
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                    DialogType.Question, MessageFormat.format(B.get(
                            "Provider.mobile.operator.change", locale),
                            menuItem.getService().getName(), currentView,
                            realItem.getService().getName()), 20, DC
                            .cases(14), UserCase.Ok);
            dialog.addListener(new DialogListener() {

                @Override
                public void dialogClosed(UserCase userCase) {
                    log.info("Пользователь выбрал " + userCase);
                    // Only Ok adopts the found item's service, commission and allowed units. Every
                    // outcome still continues to toConfirm, whichever item realItem ends on.
                    if (userCase == UserCase.Ok) {
                        currentService = realItem.getService();
                        currentCommission = realItem.getCommission();
                        Date now = new Date();
                        environment.setAllowedNotes(PaymentHelper
                                .getAllowedUnits(realItem, 3, now));
                        environment.setAllowedCoins(PaymentHelper
                                .getAllowedUnits(realItem, 4, now));

                    } else {
                        realItem = menuItem;
                    }
                    toConfirm();
                }
            });
            context.showDialog(dialog);
        } else {
            log.info("Меняем оператора не задавая вопрос");
            currentService = realItem.getService();
            currentCommission = realItem.getCommission();
            Date now = new Date();
            environment.setAllowedNotes(PaymentHelper.getAllowedUnits(realItem,
                    3, now));
            environment.setAllowedCoins(PaymentHelper.getAllowedUnits(realItem,
                    4, now));
            toConfirm();
        }
    }

    /**
     * Chooses one of three paths. The SMS-agreement screen is shown when a confirm screen exists,
     * the service is used in ad sending and implicit confirmation is not suppressed. Otherwise a
     * plain confirm screen is shown if the service asks for one. In every other case, including a
     * missing confirm screen, it goes straight to verification.
     */
    private void toConfirm() {
        log
                .debug("toConfirm, is-show: "
                        + currentService.isShowConfirm());
        CommonScreen cs = CommonScreenStore.getScreen(confirmType);
        if (cs != null && currentService.isUseInAdSending() && 
            !AppDefaults.getInstance().isSuppressImplictConfirm()) {
            log.debug("Show confirm SMS screen");
            ConfirmScreenDescription sd = new ConfirmScreenDescription();
            currentScreen = cs;
            sd.setId("confirm");
            sd.setTitle(B.get("Provider.mobile.confirmsms.title", locale));
            sd.setDecor("single");

            // The agreement checkbox starts ticked ("1"). The same value is put into data before
            // buildScreenInit, so the value exists before the user touches the screen.
            CheckBoxField sf = new CheckBoxField();
            sf.setId("sms-agree");
            sf.setTitle(B.get("Provider.mobile.confirmsms.field.title",
                    locale));
            sf.setValue("1");
            sf.setText(B.get("Provider.mobile.confirmsms.field.value-title",
                    locale));
            List<IdentityField> fields = new ArrayList<IdentityField>();
            fields.add(sf);
            sd.setSequence(new FieldSequence(fields));
            data.put(sf.getId(), new InputElement(sf.getId(), sf.getTitle(),
                    "1"));
            // An init failure is only logged, and no new screen is shown.
            try {
                initCurrentScreen(cs, ScreenHelper.processBack(sd, false, parent != null),
                        InitModuleHelper.buildScreenInit(environment, data, currentService, currentCommission),
                        new LocalConfirmListener());
                context.showScreen(new ContentScreenAdapterKbr(cs));
            } catch (InitException ex) {
                log.error(ex,ex);
            }
        } else if (cs != null && currentService.isShowConfirm()) {
                MediaPlayer.getInstance().play("confirm_mobile.mp3");
                log.debug("Show confirm screen");
                currentScreen = cs;
                ConfirmScreenDescription sd = new ConfirmScreenDescription();
                sd.setId("confirm");
                sd.setTitle(B.get("Provider.mobile.confirm.title", locale));
                // The decor comes from configuration, and it is null when the key is not set.
                sd.setDecor(AppDefaults.getInstance().getStringValue("Provider.mobile.screen.confirm.decor", null));

            try {
                initCurrentScreen(cs, ScreenHelper.processBack(sd, false, parent != null),
                        InitModuleHelper.buildScreenInit(environment, data, currentService, currentCommission),
                        new LocalConfirmListener());
                context.showScreen(new ContentScreenAdapterKbr(cs));
            } catch (InitException ex) {
                log.error(ex,ex);
            }
        } else {
            toVerify();
        }
    }

    /**
     * Uses realItem's verify and min/max-commission flags with the current service and commission.
     * The outcome arrives in helperListener.
     */
    private void toVerify() {
        log.debug("toVerify " + currentService);
        helper.verify(currentService, currentCommission,
                realItem.isVerify(), currentNumber, helperListener, locale, 
                realItem.isIgnoreMinMaxCommission());
    }

    /**
     * The environment is switched to realItem so the payment runs under the chosen operator's
     * item, and the sum comes from the session pack. _restore switches it back to menuItem.
     */
    private void toPayment() {
        SumScreenDescription ssd = InitModuleHelper.createSumScreenDescription();
        ssd.setType(sumType);
        Pack pack = Session.getInstance().getPack();
        environment.setMenuItem(realItem);
        _startPayment(environment, ssd, data, pack.getOperationSum(),
                currentService, currentCommission);

    }
    
    /**
     * Handles the confirm screen. Next merges the screen's values (such as "sms-agree") into the
     * module data before verifying. Prev returns to the number panel without clearing data.
     */
    private class LocalConfirmListener extends ScreenAdapter {

        @Override
        public void onAction(String action, Map<String, Object> data,
                Runnable cancelListener) {
            log.info("Confirm action: " + action);
            MobileInputModule.this.cancelListener = cancelListener;
            if (ActionType.isNext(action)) {
                MobileInputModule.this.data.putAll(data);
                toVerify();
            } else if (ActionType.isExit(action)) {
                MobileInputModule.this.cancel(null);
            } else if (ActionType.isPrev(action)) {
                try {
                    toShowNumberPanel();
                } catch (InitException ex) {
                    log.error(ex, ex);
                }
            }

        }

    }

    /**
     * Receives the outcome of helper.verify started in toVerify.
     */
    private class LocalHelperListener implements ProviderHelperListener {

        @Override
        public void onVerifyComplete(VerifyResult result) {
            log.info("Результат проверки номера: " + result);
            if (result.getDataItems() != null
                    && result.getDataItems().length > 0) {
                for (VerifyDataItem vdi : result.getDataItems()) {
                    if (ArgumentType.In.equals(vdi.getType())
                            || ArgumentType.InOut.equals(vdi.getType()))
                        data.put(vdi.getKey(), new InputElement(vdi.getKey(), vdi.getKeyTitle(), vdi.getValue(), vdi.getValueTitle(), vdi.getFlags() !=null ? vdi.getFlags(): 0));
                }
            }
            MobileInputModule.this.toPayment();
        }

        @Override
        public void toPayment() {
            log.debug("Онлайн проверка не требуется, перехожу к оплате");
            MobileInputModule.this.toPayment();
        }

        /**
         * A verification error does not show a dialog here. It only runs the stored
         * cancelListener.
         */
        @Override
        public void onVerifyError() {
            log.info("Erron on verify");
            ModuleHelper.invoke(cancelListener);
        }

    }
    
    /**
     * Receives the outcome of forceVerify for numbers no capacity table recognised.
     */
    private class LocalVefifyListener implements ForceVerifyListener {

        @Override
        public void onResult(VerifyResult verifyResult) {
            log.info("Результат проверки номера: " + verifyResult);
            if (verifyResult.getResultType() == VerifyResultType.Ok)
                toConfirm();
            else if (verifyResult.getResultType() == VerifyResultType.NotFound) {
                ModuleHelper.invoke(cancelListener);
                toShowInvalidNumberDialog();
            } else if ("allow".equals(actionOnError)) {
                log.info("Перехожу на конфирм");
                toConfirm();
            } else if ("disallow".equals(actionOnError)) {
                log.info("Показываю диалог ошибки");
                toShowNetworkErrorDialog();
            } else {
                log.info("Показываю диалог выбора действия");
                ModuleHelper.invoke(cancelListener);
                toAskOnNetworkError();
            }

        }

        @Override
        public void onException(Exception e) {
            log.error("Ошибка при проверке данных", e);
            if ("allow".equals(actionOnError)) {
                log.info("Переходу на конфирм");
                toConfirm();
            } else if ("disallow".equals(actionOnError)) {
                log.info("Показываю диалог ошибки");
                toShowNetworkErrorDialog();
            } else {
                log.info("Показываю диалог выбора действия");
                toAskOnNetworkError();
            }
        }

    }

    /**
     * Asks whether to pay to a number no table recognised. The key
     * "Provider.mobile.screen.capacity" is read with no default, and any value other than
     * "cancel", null included, takes the second branch.
     */
    private void toAskAboutPayment() {
        log.debug("toAskAboutPayment");
        log.info("Спрашиваю пользователя о возможности оплаты");
        boolean defaultOk = AppDefaults.getInstance().getBooleanProperty("Provider.mobile.phone.unknown.default-ok", true);

        DialogScreen dialog;

        // With "cancel" configured, Cancel is the dialog's default case. Otherwise the default is
        // Ok or Timeout, depending on "Provider.mobile.phone.unknown.default-ok", which defaults
        // to true.
        if ("cancel".equals(AppDefaults.getInstance().getStringValue("Provider.mobile.screen.capacity"))){
            dialog = ComponentFactory.getInstance().createDialog(
                DialogType.Question, MessageFormat.format(B.get(
                        "Provider.mobile.phone.unknown", locale), currentView),
                        30, DC.cases(23),
                        UserCase.Cancel);
        } else {
            dialog = ComponentFactory.getInstance().createDialog(
                DialogType.Question, MessageFormat.format(B.get(
                        "Provider.mobile.phone.unknown", locale), currentView),
                        30, DC.cases(6),
                        defaultOk ? UserCase.Ok : UserCase.Timeout);
        }

        dialog.addListener(new DialogListener() {
            @Override
            public void dialogClosed(UserCase userCase) {
                log.info("Пользователь выбрал " + userCase);
                // Ok reports the unknown number and continues to confirmation. Cancel runs the
                // stored cancelListener. Any other case, such as Timeout, cancels the whole
                // module.
                if (userCase == UserCase.Ok) {
                    helper.notifyUnknownNumber(menuItem, currentNumber);
                    toConfirm();
                } else if (userCase == UserCase.Cancel) {
                    ModuleHelper.invoke(cancelListener);
                }  else {
                    cancel(null);
                }
            }
        });

        context.showDialog(dialog);
    }

    /**
     * No listener is attached, so closing this dialog triggers nothing further here. The caller
     * has already run the cancelListener.
     */
    private void toShowInvalidNumberDialog() {
        DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                DialogType.Error,
                MessageFormat.format(B.get("Provider.mobile.phone.invalid",
                        locale), currentView), 10,
                DC.cases(8, locale), UserCase.Ok);
        context.showDialog(dialog);
    }

    /**
     * Shows the failure message and runs the cancelListener straight away, without waiting for the
     * dialog to close.
     */
    private void toShowNetworkErrorDialog() {
        DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                DialogType.Error,
                B.get("Provider.mobile.phone.verify.failure",
                        locale), 10, DC.cases(8, locale),
                        UserCase.Ok);
        context.showDialog(dialog);
        ModuleHelper.invoke(cancelListener);
    }

    /**
     * Lets the user continue to confirmation even though the online check failed. Any case other
     * than Ok runs the cancelListener.
     */
    private void toAskOnNetworkError() {
        DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                DialogType.Question,
                MessageFormat.format(B.get("Provider.mobile.phone.unknown.verify.failure",
                        locale), currentView), 10, DC.cases(6, locale),
                UserCase.Ok);
        dialog.addListener(new DialogListener() {

            @Override
            public void dialogClosed(UserCase userCase) {
                log.info("Пользователь выбрал " + userCase);
                if (userCase == UserCase.Ok) {
                    log.info("Перехожу к блоку подтверждения");
                    toConfirm();
                } else {
                    ModuleHelper.invoke(cancelListener);
                }
            }

        });
        context.showDialog(dialog);
    }



    /**
     * Returns the live data map itself, so changes made by the caller reach this module's state.
     */
    @Override
    public Map<String, Object> getDataContext() {
        return data;
    }

    /**
     * Records the description and listener before cs.init. If init throws, they are still
     * recorded, and _restore later retries with them.
     */
    protected void initCurrentScreen(CommonScreen cs, ScreenDescription sd, ScreenInit si, ScreenListener listener) throws InitException {
        currentSd = sd;
        currentListener = listener;
        cs.init(sd, si);
        cs.setListener(listener);
    }

    @Override
    public String toString() {
        return "MobileProvider";
    }

}
