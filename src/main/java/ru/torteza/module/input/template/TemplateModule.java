/*
 * Runs two multi-screen flows for payment templates: loading a saved template after a login, and
 * saving a new one. Loading starts in start(), which shows either a question dialog or a
 * choose-template screen, then login and password screens, then an online "login" request whose
 * nested data feeds a templates screen; that screen's Next result goes to listener. Saving starts
 * in save(), which picks the login-save-complex, login-save or name-save screen and reports to
 * finalListener. Every screen shares the data map, which gathers entered fields and is passed to
 * each screen's init. lastScreen records the last screen shown so restore() can show it again.
 * init must run before start or save, because both rely on context, env and data.
 */
package ru.torteza.module.input.template;

import i18n.B;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Session;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.manager.CashManager;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.utils.menu.MenuByServiceIdVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenHelper;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.NestedData;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.input.model.advanced.AdvancedScreenDescription;
import ru.torteza.input.model.advanced.Scenario;
import ru.torteza.input.model.advanced.actions.Action;
import ru.torteza.input.model.advanced.actions.ActionMap;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.ComplexScreenListener;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.reference.menu.MenuItem;

/**
 * Implements Restorable so the host can call restore() to bring back the last screen. The active
 * flag is set true by start, restore and the save listeners' terminal actions; setActive is the
 * only way it becomes false.
 */
public class TemplateModule implements Restorable {
    /**
     * One value per screen the module can show; restore() maps each value back to the method that
     * shows that screen.
     */
    private enum RestorePoint {
        CHOOSE_TEMPLATE, LOGIN, PASSWORD, LOGIN_PASSWORD, TEMPLATES, LOGIN_SAVE_COMPLEX, LOGIN_SAVE, NAME_SAVE
    }

    /**
     * Screen ids looked up in the scenario returned by utilityHelper; each must exist there or
     * getScreenDescription fails.
     */
    private final static String SCREEN_CHOOSE_TEMPLATE_ID = "choose-template";
    private final static String SCREEN_LOGIN_ID = "login";
    private final static String SCREEN_PASSWORD_ID = "password";
    private final static String SCREEN_LOGIN_PASSWORD_ID = "login-password";
    private final static String SCREEN_TEMPLATES = "templates";
    private final static String SCREEN_LOGIN_SAVE_COMPLEX = "login-save-complex";
    private final static String SCREEN_LOGIN_SAVE = "login-save";
    private final static String SCREEN_NAME_SAVE = "name-save";
    /**
     * Keys in the shared data map and in the maps that screens return; save() reads LOGIN_FIELD to
     * decide whether the user must enter a login.
     */
    private final static String LOGIN_FIELD = "keeper.login";
    private final static String PWD_FIELD = "keeper.password";
    private final static String TEMPLATE_NAME_FIELD = "keeper.template.name";
    /**
     * Same text as SCREEN_CHOOSE_TEMPLATE_ID, but used as the data key of the choice field read by
     * ChooseTemplateScreenListener, not as a screen id.
     */
    private final static String CHOOSE_TEMPLATE = "choose-template";

    /**
     * Supplies the scenario for the current locale on every getScreenDescription call.
     */
    private UtilityHelper utilityHelper = new UtilityHelper("templates");
    /**
     * Accumulates values from all screens of a run and is passed to each screen through
     * InitModuleHelper.buildScreenInit; every cancel and error path clears it.
     */
    private Map<String, Object> data;
    private Logger log = Logger.getLogger("pay");
    private ApplicationContext context;
    private Environment env;
    private ChooseTemplateScreenListener chooseTemplateScreenListener;
    /**
     * listener receives the load flow's outcome and is set by start; finalListener receives the
     * save flow's outcome and is replaced on each save call.
     */
    private TemplateModuleListener listener, finalListener;
    private LoginAndPasswordScreenListener loginAndPasswordScreenListener;
    private PasswordScreenListener passwordScreenListener;
    private TemplatesScreenListener templatesScreenListener;
    private NameSaveScreenListener nameSaveScreenListener;
    /**
     * Set from a successful login request so that restore() can rebuild the templates screen; if
     * it is null, restoring TEMPLATES goes to the main menu instead.
     */
    private NestedData nestedData;
    /**
     * Assigned only after showScreen returns without an exception, so a failed show keeps the
     * previous value. The login listeners reset it to null, and null makes restore() skip screen
     * rebuilding.
     */
    private RestorePoint lastScreen;
    /**
     * Read in start from a property that defaults to true. It picks dialog or screen for the first
     * step, and it changes how Prev and restore() behave.
     */
    private boolean templateChooseDialog;
    private boolean active;

    /**
     * Resets per-run state: a fresh data map drops values from earlier runs, and nestedData and
     * lastScreen are cleared so restore() has nothing to show yet. Screen listeners are created
     * later, in start.
     */
    public void init(ApplicationContext context, Environment env) {
        this.context = context;
        this.env = env;
        this.data = new HashMap<String, Object>();
        this.nestedData = null;
        this.lastScreen = null;
    }

    /**
     * Builds the five reusable screen listeners with the current env, reads the dialog property,
     * marks the module active and shows the first step. The login, login-save and
     * login-save-complex listeners are instead created anew each time their screen is shown.
     */
    public void start(TemplateModuleListener listener) {
        this.listener = listener;
        chooseTemplateScreenListener = new ChooseTemplateScreenListener(context);
        chooseTemplateScreenListener.setEnvironment(env);
        loginAndPasswordScreenListener = new LoginAndPasswordScreenListener(context);
        loginAndPasswordScreenListener.setEnvironment(env);
        passwordScreenListener = new PasswordScreenListener(context);
        passwordScreenListener.setEnvironment(env);
        templatesScreenListener = new TemplatesScreenListener(context);
        templatesScreenListener.setEnvironment(env);
        nameSaveScreenListener = new NameSaveScreenListener(context);
        nameSaveScreenListener.setEnvironment(env);
        templateChooseDialog = AppDefaults.getInstance().getBooleanProperty("Module.input.template.choose.dialog", true);
        active = true;
        this.chooseTemplate();
    }

    /**
     * Decides which save screen is needed. A login in contextData is copied into data first. With
     * the complex property off, a known login leads to the name-save screen and an unknown one to
     * the login-save screen. With it on, a known login returns at once without any screen, and an
     * unknown one shows login-save-complex.
     */
    public void save(Map<String, Object> contextData, TemplateModuleListener listener) {
        this.finalListener = listener;
        if (contextData.get(LOGIN_FIELD) != null) {
            data.put(LOGIN_FIELD, contextData.get(LOGIN_FIELD));
        }
        if (AppDefaults.getInstance().getBooleanProperty("Module.input.template.save.complex", false)) {
            if (data.get(LOGIN_FIELD) != null) {
                Map<String, Object> map = new HashMap<String, Object>();
                Object obj = data.get(TEMPLATE_NAME_FIELD);
                // The template name is forwarded only when it is an InputElement with a non-empty
                // value; other kinds of value are left out of the result.
                if (obj != null && obj instanceof InputElement) {
                    InputElement ie = (InputElement) obj;
                    if (!ie.getValue().isEmpty()) {
                        map.put(TEMPLATE_NAME_FIELD, ie);
                    }
                }
                map.put(LOGIN_FIELD, data.get(LOGIN_FIELD));
                // The listener gets the login plus any template name.
                listener.onResult(map);
            } else {
                inputLoginSaveComplex();
            }
        } else if (data.get(LOGIN_FIELD) != null) {
            inputTemplateNameSave();
        } else {
            inputLoginSave();
        }
    }

    /**
     * In dialog mode, Ok continues to the combined login-and-password screen or to the separate
     * login screen, depending on the login.complex property. Any other case clears data and
     * returns an empty map to listener. This branch leaves lastScreen unchanged, so a later
     * restore() with lastScreen null calls listener.onRestore.
     */
    private void chooseTemplate() {
        if (templateChooseDialog) {
            log.info("Show choose template dialog");
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                    B.get("Module.input.template.choose", env.getLocale()), 20,
                    DC.cases(24, env.getLocale()), UserCase.Cancel);
            dialog.addListener(new DialogListener() {
                @Override
                public void dialogClosed(UserCase userCase) {
                    if (userCase == UserCase.Ok) {
                        if (AppDefaults.getInstance().getBooleanProperty("Module.input.template.login.complex", false)) {
                            inputLoginAndPassword();
                        } else {
                            inputLogin();
                        }
                    } else {
                        data.clear();
                        listener.onResult(Collections.EMPTY_MAP);
                    }
                }
            });
            context.showDialog(dialog);
        } else {
            log.info("Show choose template screen");
            chooseTemplateScreen();
        }
    }

    /**
     * Public entry that shows the choose-template screen even when templateChooseDialog is true.
     */
    public void showChooseTemplateScreen() {
        chooseTemplateScreen();
    }

    /**
     * Same pattern as the other screen-showing methods: load the description, show it, then record
     * the restore point. Any exception is logged, reported once through ProblemNotifier, clears
     * data and ends the load flow with an empty map.
     */
    private void chooseTemplateScreen() {
        try {
            ScreenDescription sd = getScreenDescription(SCREEN_CHOOSE_TEMPLATE_ID);
            showScreen(sd, chooseTemplateScreenListener, true);
            lastScreen = RestorePoint.CHOOSE_TEMPLATE;
        } catch (Exception ex) {
            log.error(ex, ex);
            ProblemNotifier.getDefaultNotifier().onProblemOnce("Templates " + ex.getMessage());
            data.clear();
            listener.onResult(Collections.EMPTY_MAP);
        }
    }

    private void inputLoginAndPassword() {
        try {
            ScreenDescription sd = getScreenDescription(SCREEN_LOGIN_PASSWORD_ID);
            showScreen(sd, loginAndPasswordScreenListener, true);
            lastScreen = RestorePoint.LOGIN_PASSWORD;
        } catch (Exception ex) {
            log.error(ex, ex);
            ProblemNotifier.getDefaultNotifier().onProblemOnce("Templates " + ex.getMessage());
            data.clear();
            listener.onResult(Collections.EMPTY_MAP);
        }
    }

    /**
     * The local variable named listener hides the field, so the catch block must use this.listener
     * to reach the module's listener. A new LoginScreenListener is made on each call.
     */
    private void inputLogin() {
        try {
            ScreenDescription sd = getScreenDescription(SCREEN_LOGIN_ID);
            ComplexScreenListener listener = new LoginScreenListener(context);
            listener.setEnvironment(env);
            showScreen(sd, listener, true);
            lastScreen = RestorePoint.LOGIN;
        } catch (Exception ex) {
            log.error(ex, ex);
            ProblemNotifier.getDefaultNotifier().onProblemOnce("Templates " + ex.getMessage());
            data.clear();
            this.listener.onResult(Collections.EMPTY_MAP);
        }
    }

    /**
     * Reuses passwordScreenListener, whose Next is inherited from LoginAndPasswordScreenListener
     * and so sends the login request with the login and password gathered in data.
     */
    private void inputPassword() {
        try {
            ScreenDescription sd = getScreenDescription(SCREEN_PASSWORD_ID);
            showScreen(sd, passwordScreenListener, true);
            lastScreen = RestorePoint.PASSWORD;
        } catch (Exception ex) {
            log.error(ex, ex);
            ProblemNotifier.getDefaultNotifier().onProblemOnce("Templates " + ex.getMessage());
            data.clear();
            listener.onResult(Collections.EMPTY_MAP);
        }
    }

    /**
     * Sets skipInput to false before showing the list; the templates screen's Next sets it to
     * true. The nested data is stored under its own id so that buildScreenInit passes the template
     * list to the templates screen.
     */
    private void selectTemplate(NestedData nd) {
        try {
            Session.getInstance().getPaymentTemplateState().setSkipInput(false);
            data.put(nd.getId(), nd.getData());
            ScreenDescription sd = getScreenDescription(SCREEN_TEMPLATES);
            showScreen(sd, templatesScreenListener, true);
            lastScreen = RestorePoint.TEMPLATES;
        } catch (Exception ex) {
            log.error(ex, ex);
            ProblemNotifier.getDefaultNotifier().onProblemOnce("Templates " + ex.getMessage());
            data.clear();
            listener.onResult(Collections.EMPTY_MAP);
        }
    }

    /**
     * Its catch block reports to listener from start, not to finalListener, even though it belongs
     * to the save flow.
     */
    private void inputLoginSaveComplex() {
        try {
            ScreenDescription sd = getScreenDescription(SCREEN_LOGIN_SAVE_COMPLEX);
            ComplexScreenListener saveComplexListener = new LoginSaveComplexScreenListener(context);
            saveComplexListener.setEnvironment(env);
            showScreen(sd, saveComplexListener, true);
            lastScreen = RestorePoint.LOGIN_SAVE_COMPLEX;
        } catch (Exception ex) {
            log.error(ex, ex);
            ProblemNotifier.getDefaultNotifier().onProblemOnce("Templates " + ex.getMessage());
            data.clear();
            listener.onResult(Collections.EMPTY_MAP);
        }
    }

    /**
     * As in inputLogin, the local listener hides the field, so the catch block uses this.listener.
     */
    private void inputLoginSave() {
        try {
            ScreenDescription sd = getScreenDescription(SCREEN_LOGIN_SAVE);
            ComplexScreenListener listener = new LoginSaveScreenListener(context);
            listener.setEnvironment(env);
            showScreen(sd, listener, true);
            lastScreen = RestorePoint.LOGIN_SAVE;
        } catch (Exception ex) {
            log.error(ex, ex);
            ProblemNotifier.getDefaultNotifier().onProblemOnce("Templates " + ex.getMessage());
            data.clear();
            this.listener.onResult(Collections.EMPTY_MAP);
        }
    }

    private void inputTemplateNameSave() {
        try {
            ScreenDescription sd = getScreenDescription(SCREEN_NAME_SAVE);
            showScreen(sd, nameSaveScreenListener, true);
            lastScreen = RestorePoint.NAME_SAVE;
        } catch (Exception ex) {
            log.error(ex, ex);
            ProblemNotifier.getDefaultNotifier().onProblemOnce("Templates " + ex.getMessage());
            data.clear();
            listener.onResult(Collections.EMPTY_MAP);
        }
    }

    /**
     * Takes the CommonScreen registered for the description's type; a missing type throws
     * InitException, which every caller catches. The listener is attached before init, and init
     * receives the back-button setting from ScreenHelper.processBack and the screen init built
     * from env and the current data.
     */
    private void showScreen(ScreenDescription sd, ScreenListener listener, boolean canBack) throws InitException {
        log.info(">>>>>>" + sd.getType() + "," + sd.getTitle());
        CommonScreen cs = CommonScreenStore.getScreen(sd.getType());
        if (cs == null) {
            throw new InitException("Can't get screen type: " + sd.getType());
        }
        cs.setListener(listener);
        cs.init(ScreenHelper.processBack(sd, true, canBack), InitModuleHelper.buildScreenInit(env, data));
        context.showScreen(new ContentScreenAdapterKbr(cs));
    }

    /**
     * Loads the scenario for env's locale on each call and replaces the description's buttons with
     * ones built from the screen's action map. If getScreenById returns null, the next line throws
     * NullPointerException, which the callers' catch blocks handle like any other failure.
     */
    private ScreenDescription getScreenDescription(String id) throws Exception {
        Scenario s = utilityHelper.getScenario(env.getLocale());
        AdvancedScreenDescription asd = s.getScreenById(id);
        ScreenDescription sd = asd.getDescription();
        processButtons(sd, asd.getActionMap());
        return sd;
    }

    /**
     * Builds one button per action, keyed by action type and labelled with the action's title. If
     * two actions share a type, the later one replaces the earlier. Any buttons sd already had are
     * replaced, and the same sd is returned.
     */
    private ScreenDescription processButtons(ScreenDescription sd, ActionMap map) {
        Map<String, ButtonInit> buttons = new HashMap<String, ButtonInit>();
        for (Action a : map.getActions()) {
            buttons.put(a.getType(), new ButtonInit(a.getTitle()));
        }
        sd.setButtons(buttons);
        return sd;
    }

    /**
     * Removes the login and template name from the caller's map only; the module's own data is
     * left as it is. A null map is ignored.
     */
    public void clearData(Map<String, Object> dataContext) {
        if (dataContext != null) {
            dataContext.remove(LOGIN_FIELD);
            dataContext.remove(TEMPLATE_NAME_FIELD);
        }
    }

    /**
     * Redirect is refused while the current keeper holds a non-empty sum. Otherwise the menu is
     * searched for the service id, including child items unless the property is false. A search
     * exception is logged and handled as not found, which reports a problem and shows an error
     * dialog.
     */
    public void redirect(int serviceId) {
        Keeper current = CashManager.getDefaultInstance().current();
        log.info("canRedirect: Request for permission to redirect from PaymentModule");
        if (current !=null && !current.getSum().isEmpty()) {
            log.info("canRedirect: Current keeper is not empty. Skip redirect");
            return;
        }
        log.info("canRedirect: Keeper is empty.");
        MenuItem mi = null;
        try {
            MenuByServiceIdVisitor mbsiv = new MenuByServiceIdVisitor(serviceId,
                    AppDefaults.getInstance().getBooleanProperty("Module.input.redirect.childs", true));
            MenuUtils.processMenu(mbsiv);
            mi = mbsiv.getMenuItem();
        } catch (Exception e) {
            log.error(e, e);
        }
        if (mi != null) {
            log.info("Found service: " + mi.getService().getName());
            AppEnvironment.getInstance().open(mi);
        } else {
            ProblemNotifier.getDefaultNotifier().onProblem("Redirect to service " + serviceId + " not found");
            log.info("Service not found, show dialog");
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                    B.get("Module.input.redirect.notfound", env.getLocale()), 10,
                    DC.cases(8, env.getLocale()), UserCase.Ok);
            context.showDialog(dialog);
        }
    }

    /**
     * Marks the module active and shows the screen recorded in lastScreen again. TEMPLATES needs
     * nestedData from an earlier successful login request. With no restore point, dialog mode
     * hands control back through listener.onRestore and screen mode goes to the main menu.
     */
    @Override
    public void restore() {
        active = true;
        if (lastScreen != null) {
            switch (lastScreen) {
                case CHOOSE_TEMPLATE:
                    chooseTemplateScreen();
                    break;
                case LOGIN:
                    inputLogin();
                    break;
                case PASSWORD:
                    inputPassword();
                    break;
                case LOGIN_PASSWORD:
                    inputLoginAndPassword();
                    break;
                case TEMPLATES:
                    if (nestedData != null) {
                        selectTemplate(nestedData);
                    } else {
                        context.toMainMenu();
                    }
                    break;
                case LOGIN_SAVE_COMPLEX:
                        inputLoginSaveComplex();
                        break;
                case LOGIN_SAVE:
                    inputLoginSave();
                    break;
                case NAME_SAVE:
                    inputTemplateNameSave();
            }
        } else {
            if (templateChooseDialog) {
                active = true;
                listener.onRestore();
            } else {
                context.toMainMenu();
            }
        }
    }

    /**
     * Handles the choose-template screen. Next reads the choice field: "0" continues to login, "1"
     * ends with an empty result, "2" calls listener.onCalculate. Any other value, or missing data,
     * does nothing. Prev and Exit both hand back through onRestore.
     */
    private class ChooseTemplateScreenListener extends ComplexScreenListener {
        public ChooseTemplateScreenListener(ApplicationContext context) {
            super(context);
        }

        @Override
        public void _onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            if (ActionType.isNext(action)) {
                if (data != null) {
                    Object obj = data.get(TemplateModule.CHOOSE_TEMPLATE);
                    if (obj instanceof InputElement) {
                        InputElement ie = (InputElement) obj;
                        if("0".equals(ie.getValue())) {
                            if (AppDefaults.getInstance().getBooleanProperty("Module.input.template.login.complex", false)) {
                                inputLoginAndPassword();
                            } else {
                                inputLogin();
                            }
                        } else if("1".equals(ie.getValue())) {
                            TemplateModule.this.data.clear();
                            TemplateModule.this.listener.onResult(Collections.EMPTY_MAP);
                        } else if("2".equals(ie.getValue())) {
                            TemplateModule.this.listener.onCalculate();
                        }
                    }
                }
            } else if (ActionType.isPrev(action)) {
                TemplateModule.this.listener.onRestore();
                ModuleHelper.invoke(cancelListener);
            } else if (ActionType.isExit(action)) {
                TemplateModule.this.listener.onRestore();
                ModuleHelper.invoke(cancelListener);
            } else if (ActionType.isEdit(action)) {
                cancelListener.run();
                TemplateModule.this.listener.onOffer();
            } else {
                TemplateModule.this.data.clear();
                TemplateModule.this.listener.onResult(Collections.EMPTY_MAP);
            }
        }

        public void onRedirect(int serviceId) {
            TemplateModule.this.redirect(serviceId);
        }
    }

    /**
     * Handles the combined login-and-password screen and, through inheritance, the password
     * screen's Next. The request result and exception callbacks continue the flow from the task
     * executor.
     */
    private class LoginAndPasswordScreenListener extends ComplexScreenListener {
        public LoginAndPasswordScreenListener(ApplicationContext context) {
            super(context);
        }

        @Override
        public void _onAction(String action, Map<String, Object> data, final Runnable cancelListener) {
            if (ActionType.isNext(action)) {
                // Entered fields are merged into data before the request, so convertDep sends
                // everything gathered so far, including values from earlier screens.
                TemplateModule.this.data.putAll(data);
                // Only field names are logged: the entered values include the password
                TemplateModule.this.log.info("Start request: " + TemplateModule.this.data.keySet());
                TemplateModule.this.context.getTaskExecutor().execute(new OnlineRequest(TemplateModule.this.context,
                        (short) TemplateModule.this.env.getMenuItem().getService().getId(), "login", StoreHelper.convertDep(TemplateModule.this.data),
                        TemplateModule.this.env.getLocale(), new RequestResultListener() {
                                @Override
                                public void onResult(int serverError, int serviceError, Data result) {
                                    TemplateModule.this.log.info("Request result: " + serverError + " " + serviceError + " " + result);
                                    // Success needs both error codes to be zero and nested data to
                                    // be present. A response with zero codes but no nested data
                                    // still shows the no-templates dialog.
                                    if (serverError == 0 && serviceError == 0 && result.getNestedData() != null) {
                                        nestedData = result.getNestedData();
                                        selectTemplate(result.getNestedData());
                                    } else {
                                        DialogScreen ds = ComponentFactory.getInstance().createDialog(
                                                DialogType.Error,
                                                B.get("Module.input.template.no-templates", TemplateModule.this.env.getLocale()),
                                                10, DC.cases(24, TemplateModule.this.env.getLocale()), UserCase.Ok);
                                        ds.addListener(new DialogListener() {
                                            @Override
                                            public void dialogClosed(UserCase userCase) {
                                                // Ok ends the flow with an empty result; any other
                                                // way of closing runs cancelListener, which leaves
                                                // the user in the flow.
                                                if (userCase == UserCase.Ok) {
                                                    TemplateModule.this.data.clear();
                                                    TemplateModule.this.listener.onResult(Collections.EMPTY_MAP);
                                                } else {
                                                    ModuleHelper.invoke(cancelListener);
                                                }
                                            }
                                        });
                                        TemplateModule.this.context.showDialog(ds);
                                    }
                                }

                                @Override
                                public void onException(Exception ex) {
                                    TemplateModule.this.log.error(ex, ex);
                                    ProblemNotifier.getDefaultNotifier().onProblemOnce("Templates " + ex.getMessage());
                                    DialogScreen ds = ComponentFactory.getInstance().createDialog(
                                            DialogType.Error,
                                            B.get("Module.input.template.error", TemplateModule.this.env.getLocale()),
                                            10, DC.cases(8, TemplateModule.this.env.getLocale()), UserCase.Ok);
                                    ds.addListener(new DialogListener() {
                                        @Override
                                        public void dialogClosed(UserCase userCase) {
                                            // Any way of closing this dialog ends the flow with an
                                            // empty result.
                                            TemplateModule.this.data.clear();
                                            TemplateModule.this.listener.onResult(Collections.EMPTY_MAP);
                                        }
                                    });
                                    TemplateModule.this.context.showDialog(ds);
                                }
                            }));
            } else if (ActionType.isPrev(action)) {
                // In dialog mode there is no choose screen to return to, so control goes back to
                // the caller; in screen mode the choose-template screen is shown again.
                if (templateChooseDialog) {
                    lastScreen = null; // Сбрасываем для возможности коректно кэнсельнуть алгоритм
                    TemplateModule.this.listener.onRestore();
                } else {
                    chooseTemplateScreen();
                }
                ModuleHelper.invoke(cancelListener);
            } else {
                TemplateModule.this.data.clear();
                TemplateModule.this.listener.onCancel();
                ModuleHelper.invoke(cancelListener);
            }
        }

        public void onRedirect(int serviceId) {
            TemplateModule.this.redirect(serviceId);
        }
    }

    /**
     * Adds its own Prev, which returns to the login screen, and pin recovery. All other actions,
     * including Next, fall through to the parent, so Next sends the "login" request with the login
     * and password from data.
     */
    private class PasswordScreenListener extends LoginAndPasswordScreenListener {
        public PasswordScreenListener(ApplicationContext context) {
            super(context);
        }

        @Override
        public void _onAction(String action, Map<String, Object> data, final Runnable cancelListener) {
            if (ActionType.isPrev(action)) {
                inputLogin();
            } else if (ActionType.isPinRestore(action)) {
                // Fields on the password screen are merged first so that the "pin-recover" request
                // carries the login entered earlier.
                TemplateModule.this.data.putAll(data);
                // Shared by the result and exception dialogs; closing either one only runs
                // cancelListener and keeps the password screen flow going.
                final DialogListener dialogListener = new DialogListener() {
                    @Override
                    public void dialogClosed(UserCase userCase) {
                        ModuleHelper.invoke(cancelListener);
                    }
                };
                TemplateModule.this.context.getTaskExecutor().execute(new OnlineRequest(TemplateModule.this.context,
                        (short) TemplateModule.this.env.getMenuItem().getService().getId(), "pin-recover", StoreHelper.convertDep(TemplateModule.this.data),
                        TemplateModule.this.env.getLocale(), new RequestResultListener() {
                    @Override
                    public void onResult(int serverError, int serviceError, Data result) {
                        TemplateModule.this.log.info("Request result: " + serverError + " " + serviceError + " " + result);
                        String resultString = null;
                        if (serverError == 0 && serviceError == 0) {
                            resultString = B.get("Module.input.template.restore.pin.success", TemplateModule.this.env.getLocale());
                        } else {
                            resultString = B.get("Module.input.template.restore.pin.error", TemplateModule.this.env.getLocale());
                        }
                        // Both error codes must be zero for an Info dialog with the success text;
                        // otherwise an Error dialog with the error text is shown.
                        DialogScreen ds = ComponentFactory.getInstance().createDialog(
                                serverError == 0 && serviceError == 0 ? DialogType.Info : DialogType.Error,
                                resultString, 10, DC.cases(8, TemplateModule.this.env.getLocale()), UserCase.Ok);
                        ds.addListener(dialogListener);
                        TemplateModule.this.context.showDialog(ds);
                    }

                    @Override
                    public void onException(Exception ex) {
                        TemplateModule.this.log.error(ex, ex);
                        DialogScreen ds = ComponentFactory.getInstance().createDialog(
                                DialogType.Error,
                                B.get("Module.input.template.restore.pin.other.error", TemplateModule.this.env.getLocale()),
                                10, DC.cases(8, TemplateModule.this.env.getLocale()), UserCase.Ok);
                        ds.addListener(dialogListener);
                        TemplateModule.this.context.showDialog(ds);
                    }
                }));
            } else {
                super._onAction(action, data, cancelListener);
            }
        }

        @Override
        public void onRedirect(int serviceId) {
            TemplateModule.this.redirect(serviceId);
        }
    }

    /**
     * Next merges the login into data and moves on to the password screen. Unlike Prev, Exit
     * always resets lastScreen and returns through onRestore, whichever mode is set.
     */
    private class LoginScreenListener extends ComplexScreenListener {
        public LoginScreenListener(ApplicationContext context) {
            super(context);
        }

        @Override
        public void _onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            if (ActionType.isNext(action)) {
                TemplateModule.this.data.putAll(data);
                inputPassword();
            } else if (ActionType.isPrev(action)) {
                if (templateChooseDialog) {
                    lastScreen = null; // Сбрасываем для возможности коректно кэнсельнуть алгоритм
                    TemplateModule.this.listener.onRestore();
                } else {
                    chooseTemplateScreen();
                }
                ModuleHelper.invoke(cancelListener);
            } else if (ActionType.isExit(action)) {
                lastScreen = null; // Сбрасываем для возможности коректно кэнсельнуть алгоритм
                TemplateModule.this.listener.onRestore();
                ModuleHelper.invoke(cancelListener);
            } else {
                TemplateModule.this.data.clear();
                TemplateModule.this.listener.onResult(Collections.EMPTY_MAP);
            }
        }

        public void onRedirect(int serviceId) {
            TemplateModule.this.redirect(serviceId);
        }
    }

    /**
     * cancelListener runs first for every action. Next marks skipInput and passes the screen's own
     * map, the chosen template data, to listener. Prev returns to whichever login screen the
     * login.complex property selects.
     */
    private class TemplatesScreenListener extends ComplexScreenListener {
        public TemplatesScreenListener(ApplicationContext context) {
            super(context);
        }

        @Override
        public void _onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            ModuleHelper.invoke(cancelListener);
            if (ActionType.isNext(action)) {
                Session.getInstance().getPaymentTemplateState().setSkipInput(true);
                TemplateModule.this.listener.onResult(data);
            } else if (ActionType.isPrev(action)) {
                if (AppDefaults.getInstance().getBooleanProperty("Module.input.template.login.complex", false)) {
                    inputLoginAndPassword();
                } else {
                    inputPassword();
                }
            } else {
                TemplateModule.this.listener.onResult(Collections.EMPTY_MAP);
            }
        }

        public void onRedirect(int serviceId) {
            TemplateModule.this.redirect(serviceId);
        }
    }

    /**
     * Next merges the screen's fields into data and passes the same map to finalListener without
     * running cancelListener. Prev goes to onRestore and Exit to onCancel, and both run
     * cancelListener afterwards.
     */
    private class LoginSaveComplexScreenListener extends ComplexScreenListener {
        public LoginSaveComplexScreenListener(ApplicationContext context) {
            super(context);
        }

        @Override
        public void _onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            if (ActionType.isNext(action)) {
                TemplateModule.this.data.putAll(data);
                active = true;
                finalListener.onResult(data);
            } else if (ActionType.isPrev(action)) {
                active = true;
                finalListener.onRestore();
                ModuleHelper.invoke(cancelListener);
            } else if (ActionType.isExit(action)) {
                active = true;
                finalListener.onCancel();
                ModuleHelper.invoke(cancelListener);
            } else {
                TemplateModule.this.data.clear();
                finalListener.onResult(Collections.EMPTY_MAP);
            }
        }

        public void onRedirect(int serviceId) {
            TemplateModule.this.redirect(serviceId);
        }
    }

    /**
     * Next stores the entered login in data and continues to the name-save screen. Prev, Exit and
     * other actions end the save flow through finalListener, as in the complex variant.
     */
    private class LoginSaveScreenListener extends ComplexScreenListener {
        public LoginSaveScreenListener(ApplicationContext context) {
            super(context);
        }

        @Override
        public void _onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            if (ActionType.isNext(action)) {
                TemplateModule.this.data.putAll(data);
                inputTemplateNameSave();
            } else if (ActionType.isPrev(action)) {
                active = true;
                finalListener.onRestore();
                ModuleHelper.invoke(cancelListener);
            } else if (ActionType.isExit(action)) {
                active = true;
                finalListener.onCancel();
                ModuleHelper.invoke(cancelListener);
            } else {
                TemplateModule.this.data.clear();
                finalListener.onResult(Collections.EMPTY_MAP);
            }
        }

        public void onRedirect(int serviceId) {
            TemplateModule.this.redirect(serviceId);
        }
    }

    /**
     * Next passes the screen's map to finalListener with the login from data added. For example, a
     * name entered here and a login entered on login-save both reach finalListener in one map.
     * Prev returns to the caller when data holds a login, and to the login-save screen otherwise.
     */
    private class NameSaveScreenListener extends ComplexScreenListener {
        public NameSaveScreenListener(ApplicationContext context) {
            super(context);
        }

        @Override
        public void _onAction(String action, Map<String, Object> localData, Runnable cancelListener) {
            if (ActionType.isNext(action)) {
                TemplateModule.this.data.putAll(localData);
                active = true;
                // Copies the login into the screen's own map, because that map, not data, is what
                // finalListener receives.
                localData.put(LOGIN_FIELD, TemplateModule.this.data.get(LOGIN_FIELD));
                finalListener.onResult(localData);
            } else if (ActionType.isPrev(action)) {
                if (TemplateModule.this.data.get(LOGIN_FIELD) != null) {
                    active = true;
                    finalListener.onRestore();
                    ModuleHelper.invoke(cancelListener);
                } else {
                    inputLoginSave();
                }
            } else if (ActionType.isExit(action)) {
                active = true;
                finalListener.onCancel();
                ModuleHelper.invoke(cancelListener);
            } else {
                TemplateModule.this.data.clear();
                finalListener.onResult(Collections.EMPTY_MAP);
            }
        }

        public void onRedirect(int serviceId) {
            TemplateModule.this.redirect(serviceId);
        }
    }

    /**
     * True from start, restore or a save listener's terminal action until the host calls
     * setActive(false).
     */
    public boolean isActive() {
        return active;
    }

    /**
     * The only way to clear the flag; no code in this class sets it to false.
     */
    public void setActive(boolean active) {
        this.active = active;
    }
}
