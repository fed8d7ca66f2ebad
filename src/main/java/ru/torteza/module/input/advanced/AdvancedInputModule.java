/*
 * Runs a scripted input scenario for the chosen menu item: it loads the scenario, picks a sum
 * screen description, sets up optional smart card handling, fills the shared data map from prefill
 * and init data, and shows the entry screen. Screens are shown by id through showScreen. User
 * actions reach LocalScreenListener, which looks up the action in the current ActionMap and runs
 * its sequence with TerminalEnvironment as the callback surface. Those callbacks navigate, show
 * dialogs, run tasks and talk to card hardware, all through the same data, currentMap,
 * currentScreen and cancelListener state. Reaching the special id pay moves sums from data into
 * the session Pack and starts either a single payment or a cart of payments.
 */
package ru.torteza.module.input.advanced;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.utils.VSTemplateProcessor;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.hardware.device.cashin.CashDeviceManager;
import ru.torteza.hdw.dev.crd.CRMsg;
import ru.torteza.hdw.dev.crd.CardReader;
import ru.torteza.hdw.dev.crd.CardStateListener;
import ru.torteza.hdwbridge.sc.SmartCardProcessor;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.FeeSum;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.input.model.TransactionSum;
import ru.torteza.input.model.advanced.AdvancedCommissionCalculator;
import ru.torteza.input.model.advanced.AdvancedHardwareApi;
import ru.torteza.input.model.advanced.AdvancedScreenDescription;
import ru.torteza.input.model.advanced.AsyncTask;
import ru.torteza.input.model.advanced.MethodType;
import ru.torteza.input.model.advanced.OpenUrlTarget;
import ru.torteza.input.model.advanced.PaymentParams;
import ru.torteza.input.model.advanced.Printer;
import ru.torteza.input.model.advanced.Scenario;
import ru.torteza.input.model.advanced.actions.Action;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionMap;
import ru.torteza.input.model.advanced.actions.ContextHelper;
import ru.torteza.input.model.advanced.actions.cardmodule.CardModuleRequestListener;
import ru.torteza.input.model.advanced.actions.cardmodule.CardOperation;
import ru.torteza.input.model.advanced.actions.dialog.DialogAction;
import ru.torteza.input.model.advanced.actions.hdw.CardDispenserHandler;
import ru.torteza.input.model.advanced.actions.hdw.CardReaderHandler;
import ru.torteza.input.model.advanced.actions.hdw.SmartCardHandler;
import ru.torteza.input.model.advanced.actions.hdw.WebcamHandler;
import ru.torteza.input.model.advanced.actions.request.CardRequestListener;
import ru.torteza.input.model.advanced.actions.request.ServerConnector;
import ru.torteza.input.model.advanced.messages.B;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.barcode.BarcodeData;
import ru.torteza.input.model.field.barcode.BarcodeException;
import ru.torteza.input.model.field.barcode.BarcodeScanner;
import ru.torteza.input.model.screen.Event;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.intent.Intent;
import ru.torteza.media.MediaPlayer;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.Paths;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.BaseInputModule;
import ru.torteza.module.input.ComplexScreenListener;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.module.input.advanced.attribute.EnvAttributeProcessor;
import ru.torteza.module.input.advanced.hdw.CardReaderHandlerImpl;
import ru.torteza.module.input.advanced.hdw.SmartCardHandlerImpl;
import ru.torteza.module.input.mobile.FederalNumberValidator;
import ru.torteza.module.utils.ExitDialogListener;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.adv.ScenarioStore;
import ru.torteza.provider.ProviderHelper;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.PathUtils;

/**
 * Passed as this to CardReaderHandlerImpl, CardReaderService and CardModuleService, so card state
 * changes come back to onCardState.
 */
public class AdvancedInputModule extends BaseInputModule
    implements CardStateListener {

  private MenuItem menuItem;
  private Locale locale;

  private Scenario scenario;

  /**
   * Shared input store for the whole run. _start fills it from prefill and init data, barcode
   * parsing and action results add to it, and every screen init and payment reads it.
   * TerminalEnvironment.showScreen replaces it with a new map, so a reference to an older instance
   * goes stale.
   */
  private Map<String, Object> data;
  private TerminalEnvironment te;
  /**
   * Barcode text from init data. It is kept until a shown screen with a barcode scanner parses it
   * without error, so it is applied only once.
   */
  private String initBarcodeString;
  /**
   * Id of the last regular screen requested. _restore shows it again; the special ids exit,
   * previous and pay never change it.
   */
  private String currentId;
  /**
   * Actions for the current screen; LocalScreenListener resolves action names against it. For a
   * void screen it is set even though no screen is displayed.
   */
  private ActionMap currentMap;
  private ActionMap prevMap;
  private Environment environment;
  private CommonScreen currentScreen;
  /**
   * Description kept so showCurrentScreen can init currentScreen again without looking it up.
   */
  private ScreenDescription currentScreenDesription;
  private ComplexScreenListener screenListener;
  private ScenarioStore scenarioStore;
  /**
   * Sum screen used when payment starts: the first SumScreenDescription found in the scenario,
   * otherwise a default of type sum.
   */
  private SumScreenDescription sumDescription;
  /**
   * Renders the offer HTML templates under the application home; see getOffer.
   */
  private VSTemplateProcessor processor;

  /**
   * Created on the first card track request and reused until cancel clears it.
   */
  private CardReaderService crs;
  /**
   * Created on the first card module task and reused until cancel clears it; each task
   * reconfigures it.
   */
  private CardModuleService cardModuleService;

  /**
   * Both handlers exist only when CardProcessorStore returns a card reader; otherwise the hardware
   * API hands out null.
   */
  private SmartCardHandlerImpl sch;
  private CardReaderHandlerImpl crh;

  /**
   * Builds the listener, the script environment and the scenario store once per module instance;
   * the scenario itself is loaded on each start.
   */
  public AdvancedInputModule(ApplicationContext context) {
    super(context);
    screenListener = new LocalScreenListener(context);
    te = new TerminalEnvironment();
    scenarioStore = new ScenarioStore(Paths.getScenarioPath(), Paths.getEncodePath());
    // Any Throwable from the template processor is caught, so the module is built even if offer
    // templates cannot be set up.
    try {
      processor = new VSTemplateProcessor(PathUtils.getAppHome());
    } catch (Throwable ex) {
    }
  }

  /**
   * Resets per-run state, loads the scenario by the service code and locale, wires card handling
   * and shows the entry screen. A ParseException becomes DescriptionException; any other
   * Throwable, including reflection errors and an InitException from the first screen, becomes
   * ModuleInitException.
   */
  protected void _start(Environment environment, Restorable parent)
      throws DescriptionException, ModuleInitException {
    this.environment = environment;
    locale = this.environment.getLocale();
    menuItem = this.environment.getMenuItem();
    // Cleared so that a sum description from an earlier run is not carried over.
    sumDescription = null;

    B.setLocale(environment.getLocale());
    screenListener.setEnvironment(environment);
    try {
      // The personal numbers list is optional here: a ReferenceException leaves the listener
      // without it and start goes on.
      screenListener.setPersonalNumbers(ReferenceManager.getInstance().getPersonalNumbers());
    } catch (ReferenceException ex) {
      // никак не отреагировали на это
    }
    // A fresh store for each start; prefill, change number and init data are all written into it
    // before the first screen is shown.
    data = new HashMap<String, Object>();
    long begin = System.currentTimeMillis();
    try {
      log.info("Load scenario");
      scenario = scenarioStore.getScenario(menuItem.getService().getCode(), environment.getLocale());
      log.info("Success");
      log.info("<<<<<" + scenario.getPrefillItem());
      ModuleHelper.prefillStore(scenario.getPrefillItem(), environment, data);
      // The scenario change number is kept in data under #chnum-name and is also set on the
      // environment below.
      data.put("#chnum-name",
          scenario.getChangeNumber());
      log.info(">>>>>" + data);
      environment.setChangeNumber(scenario.getChangeNumber());

      long end = System.currentTimeMillis();
      // Load time over 300 ms is reported as a problem with the service name and id. From 6 to 300
      // ms it is only logged at debug level. Example: 120 ms gives a debug line, 450 ms a
      // notification.
      if (end - begin > 300l) {
        Service service = environment.getMenuItem().getService();
        ProblemNotifier.getDefaultNotifier().onProblem("Parsing form is too slow. Timeout=" + (end
            - begin) + " ms, service=" + service.getName() + "," + service.getId());
      } else {
        if (end - begin > 5l) {
          log.debug("Parsing timeout: " + (end - begin));
        }
      }

      // TODO: в дейтсвительности надо найти сумму именно в сумевом экране
      for (String key : scenario.getScreens().keySet()) {
        // The first SumScreenDescription met while iterating the screen map is used, so with
        // several sum screens the map's iteration order decides.
        if (scenario.getScreens().get(key).getDescription()
            instanceof SumScreenDescription) {
          sumDescription =
              (SumScreenDescription) scenario.getScreens().get(key).getDescription();
          break;
        }
      }
      // Fallback when no scenario screen is a sum screen, so payment always has a description to
      // build the sum screen from.
      if (sumDescription == null) {
        sumDescription = new SumScreenDescription();
        sumDescription.setType("sum");
      }

      log.debug("Scenario: " + scenario);

      // init smartcard
      String cardHandler = scenario.getCardHandler();
      CardProcessorStore cardProcStore = CardProcessorStore.getInstance();
      // With no handler name, no processor is set here; the card reader is still taken from the
      // store below.
      if (cardHandler != null) {
        // The processor class name comes from the handler name in lower case, for example "Abc"
        // gives ru.torteza.smartcard.abc.CardProcessor.
        SmartCardProcessor scp = (SmartCardProcessor) Class
            .forName("ru.torteza.smartcard." + cardHandler.toLowerCase() + ".CardProcessor")
            .newInstance();
        cardProcStore.setProcessor(scp);
      }
      // A null reader means no smart card or card reader handlers for this run.
      CardReader cr = cardProcStore.getCardReader();
      if (cr != null) {
        sch = new SmartCardHandlerImpl(cr);
        crh = new CardReaderHandlerImpl(cr, this);
      }

      boolean isProcess = false;
      Map<String, Object> initData = environment.getInitData();
      // Init data from the caller switches entry to beginProcess. A String barcode is saved for
      // later parsing, a String card becomes an InputElement under the key card, and then
      // fillStore copies all init entries into data.
      if (initData != null && !initData.isEmpty()) {
        Object barcodeAttr = initData.get("barcode");
        if (barcodeAttr instanceof String) {
          initBarcodeString = (String) barcodeAttr;
        }
        Object cardAttr = initData.get("card");
        if (cardAttr instanceof String) {
          String card = (String) cardAttr;
          data.put("card", new InputElement("card", "Номер карты", card));
        }
        ModuleHelper.fillStore(initData, data);
        // Any non-empty init map sets this, even one with neither barcode nor card.
        isProcess = true;
      }
      String beginProcess = scenario.getBeginProcess();
      String beginTemplate = scenario.getBeginTemplate();
      // Entry screen order: beginTemplate when the session template state skips input, else
      // beginProcess when init data arrived, else begin. A null or empty id falls through to the
      // next choice.
      if (Session.getInstance().getPaymentTemplateState().isSkipInput()
          && beginTemplate != null && !beginTemplate.isEmpty()) {
        showScreen(beginTemplate);
      } else if (isProcess && beginProcess != null && !beginProcess.isEmpty()) {
        showScreen(beginProcess);
      } else {
        showScreen(scenario.getBegin());
      }
      prevMap = null;
    } catch (ParseException ex) {
      throw new DescriptionException(ex);
    } catch (Throwable ex) {
      throw new ModuleInitException(ex);
    }
  }

  /**
   * Runs the stored cancel listener, then shows the last regular screen again. An InitException is
   * reported to the notifier, not thrown.
   */
  protected void _restore() {
    ModuleHelper.invoke(cancelListener);
    try {
      showScreen(currentId);
    } catch (InitException ex) {
      ProblemNotifier.getDefaultNotifier().onError(ex);
    }
  }

  /**
   * Card services are cancelled and cleared before the base cancel, so the next request builds new
   * ones. If any step throws, the error is logged and the cancel listener runs instead.
   */
  @Override
  public synchronized void cancel(Intent intent) {
    try {
      if (cardModuleService != null) {
        cardModuleService.cancel();
        cardModuleService = null;
      }
      if (crs != null) {
        crs.cancel();
        crs = null;
      }
      super.cancel(intent);
    } catch (Exception ex) {
      log.error(ex, ex);
      ModuleHelper.invoke(cancelListener);
    }
  }

  public void setCancelListener(Runnable cancelListener) {
    this.cancelListener = cancelListener;
  }

  /**
   * Returns the live map, not a copy; it is replaced when an action navigates through
   * TerminalEnvironment.showScreen.
   */
  public Map<String, Object> getDataContext() {
    return data;
  }

  /**
   * A null map is ignored; entries with the same key overwrite values already in data.
   */
  protected void mergeData(Map<String, Object> local) {
    if (local != null) {
      data.putAll(local);
    }
  }

  /**
   * Inits the existing screen object again with its stored description and a screen init built
   * from the current data, then shows it. Unlike showScreen it always uses processButtons and
   * never the variant that disables Next for a barcode scanner.
   */
  protected void showCurrentScreen() {
    if (currentScreen != null) {
      try {
        currentScreen.init(Helper.processButtons(currentScreenDesription, currentMap),
            InitModuleHelper.buildScreenInit(environment, data));
        currentScreen.setListener(screenListener);
        context.showScreen(new ContentScreenAdapterKbr(currentScreen));
      } catch (InitException ex) {
        ProblemNotifier.getDefaultNotifier().onError(ex);
      }
    } else {
      log.error("Current screen not set");
    }
  }

  /**
   * Fires Next through the same listener a button press uses, with the shared data as private data
   * and a cancel that does nothing.
   */
  protected void showNextScreen() {
    screenListener.onAction("Next", data, new Runnable() {
      public void run() {
      }
    });
  }

  /**
   * Handles the special ids first: exit cancels the module, previous (or the spelling previos)
   * calls back(), and pay starts payment. Any other id is looked up in the scenario. Throws
   * InitException for an unknown id, an unknown screen type or a bad cart.
   */
  private void showScreen(String screenId) throws InitException {
    log.info("Go to screen: " + screenId);
    if ("exit".equals(screenId)) {
      cancel(null);
    } else if ("previous".equals(screenId) || "previos".equals(screenId)) {
      back();
    } else if ("pay".equals(screenId)) {
      // No screen stays current while payment runs, so onCardState skips its screen event.
      currentScreen = null;
      Object obj = data.get("#sum");
      Pack pack = Session.getInstance().getPack();
      Sum operationSum = pack.getOperationSum();
      // The amount is scaled by ten to the power of minus the fraction digits. Example: 12345 with
      // 2 fraction digits gives 123.45. Without #sum the pack's own operation sum is kept. A
      // non-null #sum must be a TransactionSum here, since the cast is not checked.
      if (obj != null) {
        TransactionSum ts = (TransactionSum) obj;
        operationSum =
            new Sum(ts.getSum() * Math.pow(10, -ts.getFractionDigits()));
      }
      // установка минимальной и максимальной сумм
      obj = data.get("#sum-min");
      if (obj instanceof TransactionSum) {
        TransactionSum ts = (TransactionSum) obj;
        pack.setMinSum(new Sum(ts.getSum() * Math.pow(10, -ts.getFractionDigits())));
      }
      obj = data.get("#sum-max");
      if (obj instanceof TransactionSum) {
        TransactionSum ts = (TransactionSum) obj;
        pack.setMaxSum(new Sum(ts.getSum() * Math.pow(10, -ts.getFractionDigits())));
      }
      // установка процента вычета
      obj = data.get("#fee-sum");
      // The input model FeeSum is copied into the commission FeeSum type that the pack takes.
      if (obj instanceof FeeSum) {
        FeeSum fs = (FeeSum) obj;
        log.info("Set provider fee: " + fs);
        pack.setProviderFee(new ru.torteza.service.comission.FeeSum(
            fs.getFee(), fs.getFeeName(), fs.getFeePercent()));
      }

      PaymentParams paymentParams = scenario.getPaymentParams();
      // With no payment key, one payment covers the whole data. Missing params mean no return is
      // allowed and receipts are printed one by one.
      if (paymentParams == null
          || paymentParams.getKey() == null || paymentParams.getKey().trim().isEmpty()) {
        pack.setAllowReturn(paymentParams == null ? false : paymentParams.isAllowReturn());
        pack.setPrintByOne(paymentParams == null ? true : paymentParams.isSingleCheck());
        InitModuleHelper.processData(data);
        _startPayment(environment,
            sumDescription,
            data,
            operationSum, null, null);
      } else {
        // With a key, the value under that key in data is the cart. It must be present, and
        // startPayment then requires it to be a List.
        Object cart = data.get(paymentParams.getKey());
        if (cart == null) {
          throw new InitException("Переменная с именем " + paymentParams.getKey() + "не задана");
        }
        pack.setSumDistributionType(paymentParams.getDistributionType());
        InitModuleHelper.processData(data);
        startPayment(environment, sumDescription, data, operationSum, null, null, cart);
      }
    } else {
      // Set before the lookup, so an id that fails still becomes the one _restore retries.
      currentId = screenId;
      AdvancedScreenDescription screen = scenario.getScreenById(screenId);
      if (screen == null) {
        throw new InitException("Screen with id='" + screenId + "' not found");
      }
      ScreenDescription description = screen.getDescription();
      // A void screen shows nothing. The wrapper passed with Next restores this screen's action
      // map before it runs the earlier cancel listener.
      if ("void".equals(description.getType())) {
        currentMap = screen.getActionMap();
        // В случае Void выдаем на него триггер некста, это приведет к переходу к следующему сценарию
        screenListener.onAction("Next", data,
            new LocalVoidScreenCancelListener(cancelListener, currentMap));
      } else {
        currentMap = screen.getActionMap();
        // Screen objects come from CommonScreenStore by type and decor; null means that type is
        // not registered.
        currentScreen = CommonScreenStore
            .getScreen(description.getType(), description.getDecor());
        if (currentScreen == null) {
          throw new InitException("Unknown screen type: " + description.getType());
        }
        currentScreenDesription = description;
        // The scanner is stored in the inherited field. When it asks to disable Next, the button
        // set is built with Next disabled.
        barcodeScanner = currentScreenDesription.getBarcodeScanner();
        ScreenDescription sd;
        if (barcodeScanner != null && barcodeScanner.isDisableButtonNext()) {
          sd = Helper.processButtonsDisableNext(description, currentMap);
        } else {
          sd = Helper.processButtons(description, currentMap);
        }

        currentScreen.init(sd,
            InitModuleHelper.buildScreenInit(environment, data));
        currentScreen.setListener(screenListener);
        context.showScreen(new ContentScreenAdapterKbr(currentScreen));

        // Надо посмотреть есть ли строка с баркода, если ошибки нету - подкачать данные в текущий объект
        // Если были ошибки, то работаем как раньше
        BarcodeScanner bscaner = description.getBarcodeScanner();
        // The init barcode is parsed after the screen is shown, at the first screen that has a
        // scanner. On a BarcodeException the string is kept and tried again at the next screen
        // with a scanner.
        if (initBarcodeString != null && bscaner != null) {
          try {
            BarcodeData parse = bscaner.getParser().parse(initBarcodeString);
            Map<String, InputElement> convert = ContextHelper.convert(parse.getElements());
            data.putAll(convert);
            initBarcodeString = null;

          } catch (BarcodeException ex) {
            log.warn(ex, ex);
          }
        }
        // The sound plays after the screen is shown and after any barcode data has been merged.
        if (description.getSound() != null) {
          MediaPlayer.getInstance().play(description.getSound());
        }
      }
    }
  }


  /**
   * Routes button actions from every screen into the scenario's action map and the action engine.
   */
  private class LocalScreenListener extends ComplexScreenListener {

    public LocalScreenListener(ApplicationContext context) {
      super(context);
    }


    /**
     * Saves the caller's cancel as the module cancel listener, finds the action by its exact name
     * and then in lower case, and runs its sequence in a new ActionContext over data merged with
     * the screen's private data. Any exception, including an action found under neither name,
     * sends a SoftwareFault event and shows an error dialog that exits the module when closed.
     */
    public void _onAction(String action, Map<String, Object> privData, Runnable cancel) {
      AdvancedInputModule.this.log.info("Action: " + action);
      AdvancedInputModule.this.cancelListener = cancel;
      try {
        Action act
            = currentMap.getActionByType(action);
        if (act == null) {
          act = currentMap.getActionByType(action.toLowerCase());
        }
        ActionContext context = new ActionContext(
            te, cancel, act.getSequence(),
            ContextHelper.mergeData(data, privData),
            (short) menuItem.getService().getId());
        context.execute();
      } catch (Exception ex) {
        AdvancedInputModule.this.log.error(ex, ex);
        ru.torteza.srv.api.event.Event event = new ru.torteza.srv.api.event.Event(
            EventType.SoftwareFault,
            "Advanced: " + ex.getMessage());
        AdvancedInputModule.this.context.getServerConnector().sendEvent(event);
        DialogScreen dialog =
            ComponentFactory.getInstance().createDialog(DialogType.Error,
                i18n.B.get("Provider.advanced.process.error", AdvancedInputModule.this.locale),
                10, DC.cases(1), UserCase.Ok);
        dialog.addListener(new ExitDialogListener(AdvancedInputModule.this));
        AdvancedInputModule.this.context.showDialog(dialog);
      }
    }

    /**
     * Redirects to another service through the base module.
     */
    public void onRedirect(int serviceId) {
      _redirect(serviceId);
    }

    /**
     * Also switches the module message bundle so later script messages use the new locale.
     */
    public void onLocale(Locale locale) {
      super.onLocale(locale);
      B.setLocale(locale);
    }
  }

  /**
   * Cancel wrapper for void screens. It puts back the action map captured when the void screen
   * ran, then runs the earlier cancel listener. A null map leaves currentMap as it is.
   */
  private class LocalVoidScreenCancelListener implements Runnable {

    Runnable prevCancel;
    ActionMap prevMap;

    public LocalVoidScreenCancelListener(Runnable prevCancel, ActionMap prevMap) {
      this.prevCancel = prevCancel;
      this.prevMap = prevMap;
    }

    public void run() {
      if (prevMap != null) {
        currentMap = prevMap;
      }
      ModuleHelper.invoke(prevCancel);
    }
  }


  /**
   * Callback surface given to scenario actions; each method works on the enclosing module's state
   * and its application context.
   */
  private class TerminalEnvironment implements ru.torteza.input.model.advanced.Environment {

    public void showDialog(DialogAction dialog) {
      log.info("Требуется показ диалога: " + dialog);
      DialogScreen ds = ComponentFactory.getInstance().createDialog(dialog);
      context.showDialog(ds);
    }


    /**
     * Merges the action results into data, then rebuilds data without null values in data's
     * iteration order before navigating. Example: {a=1, b=null} becomes {a=1}. Navigation errors
     * go to showError instead of the caller.
     */
    public void showScreen(String nextScreen, Map<String, Object> localData) {
      log.info("Needs to show screen: " + nextScreen);
      data.putAll(localData);
      // processing nulls
      Map<String, Object> result = new LinkedHashMap<String, Object>();
      for (String key : data.keySet()) {
        if (data.get(key) != null) {
          result.put(key, data.get(key));
        }
      }
      data = result;
      try {
        AdvancedInputModule.this.showScreen(nextScreen);
      } catch (InitException ex) {
        showError(ex);
      }
    }

    /**
     * Sends a SoftwareFault event tagged with the service id when it is known, removes the
     * hardware barcode scanner's listener, then shows the module error dialog that exits on close.
     */
    public void showError(Exception ex) {
      log.info("Произошла ошибка при обработке скрипта", ex);
      String servId = "";
      if (environment.getMenuItem() != null && environment.getMenuItem().getService() != null) {
        servId = "(service=" + environment.getMenuItem().getService().getId() + ") ";
      }
      ClientInterface serverConnector = context.getServerConnector();
      serverConnector.sendEvent(new ru.torteza.srv.api.event.Event(EventType.SoftwareFault, "Advanced " + servId + ": " + ex.getMessage()));
      ru.torteza.hardware.device.scanner.BarcodeScanner.getScanner().setListener(null);
      AdvancedInputModule.this.showError(ex);
    }

    /**
     * Wraps the task with the current locale and hands it to the application task executor.
     */
    public void execute(AsyncTask task) {
      log.info("Требуется выполнение задачи: " + task);
      context.getTaskExecutor().execute(new TaskAdapter(task, locale));
    }



    /**
     * A new adapter over the application server connector is made on each call.
     */
    public ServerConnector getConnector() {
      return new ConnectorAdapter(context.getServerConnector());
    }


    /**
     * Each call returns the current sch and crh, which are null without a card reader. The card
     * dispenser and webcam handlers are always null.
     */
    public AdvancedHardwareApi getHardwareApi() {
      return new AdvancedHardwareApi() {
        public SmartCardHandler getSmartCardHandler() {
          return sch;
        }

        public CardReaderHandler getCardReaderHandler() {
          return crh;
        }

        public CardDispenserHandler getCardDispenserHandler() {
          return null;
        }

        public Printer getPrinter() {
          return new PrinterAdapter(context.getPrinterQueue());
        }

        public WebcamHandler getWebcamHandler() {
          return null;
        }
      };
    }

    public void openService(short serviceId, Map<String, Object> params) {
      _redirect(serviceId, params);
    }


    /**
     * Tries the template for the locale language first, then the plain one. Example: null name and
     * locale ru try offer_ru.html, then offer.html if that gives null.
     */
    public String getOffer(String fileName) {
      if (fileName == null) {
        fileName = "offer";
      }
      Locale loc = environment.getLocale();
      String res = processor.process(fileName + ((loc != null)
          ? "_" + loc.getLanguage() : "") + ".html");
      if (res != null) {
        return res;
      } else {
        return processor.process(fileName + ".html");
      }
    }

    /**
     * Point params are read as properties text in which <br/> marks a line break. Example:
     * a=1<br/>b=2 gives {a=1, b=2}. Null params or an IOException give an empty map.
     */
    public Map<String, String> getPointParams() {
      Map<String, String> res = new HashMap<String, String>();
      String params = environment.getPoint().getParams();
      if (params != null) {
        params = params.replace("<br/>", "\n");
        Properties pr = new Properties();
        try {
          pr.load(new StringReader(params));
          for (String name : pr.stringPropertyNames()) {
            res.put(name, pr.getProperty(name));
          }
        } catch (IOException ex) {
        }
      }
      return res;
    }

    /**
     * Reuses one CardReaderService until cancel clears it. On any failure an error dialog is
     * shown, and closing it reports null to the listener.
     */
    public synchronized void getCardTrack(int track, final CardRequestListener listener) {
      try {
        if (crs == null) {
          crs = new CardReaderService(context, AdvancedInputModule.this);
        }
        crs.run(environment, track, listener);
      } catch (Throwable e) {
        log.error(e, e);
        DialogScreen dialog =
            ComponentFactory.getInstance().createDialog(DialogType.Error,
                i18n.B.get("Provider.advanced.crs.error", locale),
                10,
                DC.cases(1), UserCase.Ok);
        dialog.addListener(new DialogListener() {
          @Override
          public void dialogClosed(UserCase userCase) {
            listener.onResult(null);
          }
        });
        context.showDialog(dialog);
      }
    }

    /**
     * The shared service is given the operation, the reject flag and the listener before each run.
     * On failure the listener's onError receives the exception once the error dialog closes.
     */
    public void executeCardModuleTask(
        CardOperation co, boolean needReject, final CardModuleRequestListener listener) {
      try {
        if (cardModuleService == null) {
          cardModuleService = new CardModuleService(context, environment, AdvancedInputModule.this);
        }
        cardModuleService.setOperation(co);
        cardModuleService.setNeedRejectCard(needReject);
        cardModuleService.setListener(listener);
        cardModuleService.run();
      } catch (Exception e) {
        log.error(e, e);
        DialogScreen dialog =
            ComponentFactory.getInstance().createDialog(DialogType.Error,
                i18n.B.get("Provider.advanced.crs.error", locale),
                10,
                DC.cases(1), UserCase.Ok);
        dialog.addListener(new DialogListener() {
          @Override
          public void dialogClosed(UserCase userCase) {
            listener.onError(e);
          }
        });
        context.showDialog(dialog);
      }
    }

    public void play(String file) {
      MediaPlayer.getInstance().play(file);
    }

    /**
     * Определяет идентификатор сотового оператора.
     */
    public Short getOperator(String number) {
      // The validator's Integer id is narrowed to Short; a null id stays null.
      Integer id = FederalNumberValidator.getInstance().getProvider(number);
      return (id == null) ? null : Short.valueOf(id.shortValue());
    }

    /**
     * Errors passed here are only logged; no dialog or event follows.
     */
    public void handleError(Exception ex) {
      log.error(ex, ex);
    }

    /**
     * Метод получения значения по ключу
     */
    public InputElement getValue(String value) {
      // Resolves the key through EnvAttributeProcessor with the current locale and service.
      return EnvAttributeProcessor.getValue(value, locale, menuItem.getService());
    }

    /**
     * A new calculator over the current environment is made on each call.
     */
    public AdvancedCommissionCalculator getCommissionCalculator() {
      return new AdvCommissionCalculatorImpl(environment);
    }

    public void openUrl(String url, OpenUrlTarget target, MethodType methodType, String body, Map<String, String> params) {

    }
  }

  /**
   * Logs the error and shows a dialog whose listener exits the module when it closes.
   */
  private void showError(Exception ex) {
    log.error(ex, ex);
    DialogScreen dialog =
        ComponentFactory.getInstance().createDialog(DialogType.Error, i18n.B.get("Provider.advanced.process.error", locale),
            10, DC.cases(1), UserCase.Ok);
    dialog.addListener(new ExitDialogListener(AdvancedInputModule.this));
    context.showDialog(dialog);
  }

  /**
   * Builds one Payment for each selected cart row and starts payment with the sum screen.
   * Commission comes from the personal commission for the service first, then comm, then the menu
   * item. Throws InitException when the cart is not a List, a selected row has no sum or a bad sum
   * or count, or no row gives a payment.
   */
  private void startPayment(
      Environment environment, SumScreenDescription ssd,
      Map<String, Object> data, Sum operationSum, Service srv, Commission comm, Object pCart) throws InitException {
    if (pCart instanceof List) {
      List<Data> cart = (List<Data>) pCart;
      List<Payment> payments = new LinkedList<Payment>();
      Service envService = environment.getMenuItem().getService();
      Service s = srv == null ? envService : srv;
      int sid = (srv == null ? envService : srv).getId();
      Short stid = (srv == null ? envService : srv).getServiceTypeId();
      Commission comission;
      Commission personal = ProviderHelper.getPersonalCommission(data, sid, stid);
      if (personal != null) {
        log.info("Set personal commission: " + personal);
        comission = personal;
      } else {
        if (comm != null) {
          comission = comm;
        } else {
          comission = environment.getMenuItem().getCommission();
        }
      }
      Session.getInstance().getPack().setService(s);
      Session.getInstance().getPack().setCommission(comission);
      // Payment params are non-null here because showScreen calls this method only when a payment
      // key is set.
      Session.getInstance().getPack().setPrintByOne(scenario.getPaymentParams().isSingleCheck());
      Session.getInstance().getPack().setAllowReturn(scenario.getPaymentParams().isAllowReturn());

      for (Data dt : cart) {
        Map<String, InputElement> elems = StoreHelper.convert(dt.getElements());
        // TODO Надо учесть тип
        InputElement selected = StoreHelper.getElement2("selected", elems);
        // Only rows whose selected value is exactly "1" can become payments.
        if (selected != null && "1".equals(selected.getValue())) {
          InputElement ie = StoreHelper.getElement2("summ", elems);
          if (ie == null) {
            throw new InitException("Некорректное значение суммы");
          }
          InputElement ie2 = StoreHelper.getElement2("service-count", elems);
          int count = 1;
          // A missing or empty service-count means a count of 1; a non-numeric one fails the whole
          // payment.
          if (ie2 != null && !ie2.getValue().isEmpty()) {
            try {
              count = Integer.parseInt(ie2.getValue());
            } catch (NumberFormatException ex) {
              throw new InitException("Некорректное значение количества услуги");
            }
          }
          // A selected row with an empty summ adds no payment and raises no error.
          if (!ie.getValue().isEmpty()) {
            try {
              // Commas are accepted as decimal separators: summ "12,50" parses as 12.50 before
              // mul(count) applies the count.
              Sum sum = new Sum(Double.parseDouble(ie.getValue().replace(',', '.')));
              if (!sum.isEmpty()) {
                Payment p = new Payment();
                p.setOperationSum(sum.mul(count));
                Map<String, Object> data1 = new HashMap<String, Object>();
                PaymentParams paymentParams = scenario.getPaymentParams();
                // The later putAll wins. With firstParamsContext, row elements override global
                // data for equal keys; otherwise global data overrides the row.
                if (paymentParams != null && paymentParams.isFirstParamsContext()) {
                  data1.putAll(data);
                  data1.putAll(elems);
                } else {
                  data1.putAll(elems);
                  data1.putAll(data);
                }
                p.setData(StoreHelper.clearMulti(data1));
                payments.add(p);
              }
            } catch (Exception ex) {
              log.error(ex, ex);
              throw new InitException("Некорректное значение суммы");
            }
          }
        }
      }
      if (payments.isEmpty()) {
        throw new InitException("Услуги не выбраны");
      }
      Session.getInstance().getPack().setPayments(payments);
      // The pack keeps the overall operation sum that was passed in next to the per-row payments.
      Session.getInstance().getPack().setOperationSum(operationSum);
      CommonSumScreen css = (CommonSumScreen)
          CommonScreenStore.getScreen(ssd.getType(), ssd.getDecor());
      try {
        ScreenInit si = InitModuleHelper.buildScreenInit(environment, data,
            srv == null ? environment.getMenuItem().getService() : srv,
            comission);
        // coin-enable is "true" only when a default coin validator exists and is enabled; with no
        // device manager the key is not set.
        if (CashDeviceManager.getInstance() != null) {
          si.getData().put("coin-enable",
              String.valueOf(CashDeviceManager.getInstance().getDefaultCoinValidator() != null
                  && CashDeviceManager.getInstance().getDefaultCoinValidator().isEnabled()));
        }
        si.setPayments(Session.getInstance().getPack().getPayments());
        css.init(ssd, si);
        log.info("Start payment");
        // An InitException while building or starting the sum screen is reported to the notifier,
        // not thrown to showScreen.
        environment.getPaymentModule().startPayment(environment, css);
      } catch (InitException ex) {
        ProblemNotifier.getDefaultNotifier().onError(ex);
      }
    } else {
      // A cart that is not a List fails with its own text in the message.
      throw new InitException("" + pCart + " не является nested data");
    }
  }

  /**
   * Only card state code 2 sends Event(0) to the current screen; other states are only logged.
   * With no current screen, for example once pay has cleared it, the event is dropped.
   */
  public void onCardState(int cardState) {
    log.info("Card state is change: " + CRMsg.getCardState(cardState));
    if (cardState == 2) {
      if (currentScreen != null) {
        log.info("Notify screen");
        currentScreen.onEvent(new Event(0));
      } else {
        log.info("Screen is null, skip");
      }
    }
  }
}
