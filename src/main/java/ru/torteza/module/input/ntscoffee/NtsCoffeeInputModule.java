/*
 * Runs a coffee-machine sale from machine check to payment. `_start` records the environment,
 * installs `NtsCoffeeProcessingModule` and queues a status check. If the check succeeds,
 * `LocalStatusListener` requests the drinks. `GetDrinksTask` keeps only drinks that match a
 * catalog item and shows the selector. Choosing an available drink runs `GetToppingsTask`, which
 * leads to the sugar/topping screen. `LocalSelectSugarListener` then writes the choices into the
 * `Drink` and calls `toPreparePayments`, which starts payment. The steps share `drinks`,
 * `menuItems`, `toppings`, `currentMenuItem` and `currentScreen`, and each step reads what the
 * step before it filled. Any failure goes through `showError`, whose dialog cancels the module
 * when it closes.
 */
package ru.torteza.module.input.ntscoffee;

import coffee.machine.api.CoffeeMachine;
import coffee.machine.model.Drink;
import coffee.machine.model.Ingredient;
import coffee.machine.model.StatusCM;
import coffee.machine.model.Topping;

import i18n.B;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.task.Task;
import ru.torteza.application.ContentScreenAdapter;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.utils.menu.MenuByPropertyVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenHelper;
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
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.intent.Intent;
import ru.torteza.media.MediaPlayer;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.BaseInputModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.reference.menu.MenuItem;

/**
 * `context`, `log` and `cancelListener` are not declared here, so they come from
 * `BaseInputModule`; both screen listeners overwrite `cancelListener` on every action.
 */
public class NtsCoffeeInputModule extends BaseInputModule {

    /**
     * Both are set in `_start`; `environment` feeds every screen init and payment, and a non-null
     * `parent` turns on back handling in `toShowProductPage`.
     */
    private Environment environment;
    private Restorable parent;

    // Cписок доступных напитков
    private Map<String, Drink> drinks;

    // Кэшируем топпинги
    private Map<Integer, Topping> toppings;

    // Текущий экран
    private CommonScreen currentScreen;

    // Обратчик статуса устройства
    private StatusActionListener statusActionListener;

    // Текущая локаль
    private Locale locale;

    /**
     * Collects the action data of every sugar/topping screen action via `putAll`, so a later
     * action with the same key replaces the earlier value while insertion order is kept.
     */
    private Map<String, Object> data = new LinkedHashMap<String, Object>();

    // Специальный контекст для работы с автоматом
    private CoffeeContextStub coffeeContext;

    // Название выбранного модуля оплаты
    private String paymentModuleName;

    // Кэшированный список выбора из сервисов
    private List<MenuItem> menuItems;

    // Текущий пункт каталога
    private MenuItem currentMenuItem;

    /**
     * The status listener created here is the link that later starts the drinks request once the
     * machine reports it is ready.
     */
    public NtsCoffeeInputModule(ApplicationContext context) {
        super(context);

        statusActionListener = new LocalStatusListener();

        // All machine tasks (status, drinks, toppings) run through this context's task executor.
        coffeeContext = new CoffeeContextStub(context);
    }

    protected void _start(Environment environment, Restorable parent)
            throws DescriptionException, ModuleInitException {
        log.info("Start coffee sale");

        // `locale` is read once per start and used for every message this module builds
        // afterwards.
        locale = environment.getLocale();

        // Установить локальный обработчик - процессинг модуль
        environment.setProcessingModule(new NtsCoffeeProcessingModule(
                context));

        this.environment = environment;
        this.parent = parent;

        // Ждем статус активности аппарата
        coffeeContext.getTaskExecutor().execute(
                new StatusTask(statusActionListener, B.get(
                        "Module.input.coffee.request.wait", locale), 2, locale));

        // Reset on each start so a value from an earlier run cannot carry over; each null check
        // guards the next getter in the chain, and an empty payment name is treated like a missing
        // one.
        paymentModuleName = null;
        if (environment.getMenuItem() != null
                && environment.getMenuItem().getService() != null
                && environment.getMenuItem().getService().getModules() != null
                && environment.getMenuItem().getService().getModules()
                        .getPayment() != null
                && !environment.getMenuItem().getService().getModules()
                        .getPayment().isEmpty()) {
            paymentModuleName = environment.getMenuItem().getService()
                    .getModules().getPayment();
        }

        log.info("Redirect data: " + environment.getInitData());
    }

    /**
     * Runs the saved cancel callback of the last screen action, then shows again the last screen
     * that was successfully displayed.
     */
    protected void _restore() {
        ModuleHelper.invoke(cancelListener);
        
        context.showScreen(new ContentScreenAdapter(currentScreen));
    }

    public void cancel(Intent intent) {
        super.cancel(intent);
    }

    /**
     * Создать экран выбора 
     */
    private void toShowShelfProducts() {
        // Builds one selector item per cached drink and shows them on a "selector-coffee" screen
        // whose listener handles Prev/Exit/Next.
        log.info("Show select products screen");

        // A null or empty drink map, including one emptied by catalog filtering, ends in an error
        // dialog that cancels the module when closed.
        if (drinks != null && !drinks.isEmpty()) {
            // Создаем селектор
            List<SelectorItem> items = new LinkedList<SelectorItem>();

            // Строим список напитков
            for (Drink d : drinks.values()) {
                // The item label is the drink name and its value is the drink id; string
                // concatenation turns a null name into "null" instead of failing.
                SelectorItem si = new SelectorItem("" + d.getNameDrink(), ""
                        + d.getId());
                // Each item carries its `Drink` under "#coffee.drink", the same key
                // `LocalSelectProductListener` reads on Next.
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("#coffee.drink", d);
                si.setCustomData(data);

                // Заполняем информацию о сумме
                si.setData(new Data());
                // The cost is narrowed to float for `TransactionSum`, e.g. a cost of 49.5 stays
                // 49.5.
                si.getData().setSum(new TransactionSum((float) d.getCost()));

                items.add(si);
            }

            SelectorField sf = new SelectorField();
            sf.setStore(new StaticStore(items));

            List<IdentityField> fields = new LinkedList<IdentityField>();
            fields.add(sf);

            ScreenDescription sd = new ScreenDescription("selector-coffee");
            sd.setTitle(B.get("Module.input.coffee.products.title", locale));

            if ("cashless-auto".equals(paymentModuleName)) {
                sd.setDecor("coffee-image");
            } else {
                sd.setDecor("coffee-image");
            }

            sd.setSequence(new FieldSequence(fields));

            sd.setButtons(InitModuleHelper.createKeyMap());

            // The screen is looked up by the description's type, "selector-coffee".
            CommonScreen cs = CommonScreenStore.getScreen(sd.getType());
            try {
                // If init throws, the exception is only logged, nothing new is shown and
                // `currentScreen` keeps its previous value.
                cs.init(sd, InitModuleHelper.buildScreenInit(environment, new HashMap()));
                cs.setListener(new LocalSelectProductListener());

                context.showScreen(new ContentScreenAdapter(cs));
                // Set only after the screen is shown, because `_restore` redisplays whatever this
                // field holds.
                currentScreen = cs;
                MediaPlayer.getInstance().play("select_drink.mp3");
            } catch (InitException ex) {
                log.info(ex, ex);
            }
        } else {
            showError(B.get("Module.input.coffee.products.empty", locale));
        }
    }

    /**
     * Создать экран настройки напитка
     * 
     * @param drink Напиток
     */
    private void toShowProductPage(Drink drink) {
        // Ищем связанный рекорд
        currentMenuItem = null;
        if (drink != null) {
            // Links the drink to the first catalog item whose service property "drink-id" equals
            // the drink id as text. With no match, `currentMenuItem` stays null, and payment then
            // shows the drink name and passes no service or commission. `menuItems` was filled by
            // `GetDrinksTask` before this screen can be reached.
            for (MenuItem mi : menuItems) {
                if (("" + drink.getId()).equals(mi.getService().getProperties()
                        .get("drink-id"))) {
                    currentMenuItem = mi;
                    break;
                }
            }

            // Создаем экран настроек
            Keyboard kbr = new Keyboard(KeyboardType.Digital);
            // Создаем поле сахар
            NumericField nf = new NumericField();
            nf.setId("sugar");
            nf.setTitle(B.get("Module.input.coffee.sugar.amount", locale));
            nf.setKeyboard(kbr);

            nf.setFilter(new DigitalFilter(false));
            nf.setFormatter(new VoidFormatter());
            nf.setDataFormatter(new VoidFormatter());
            nf.setModificator(new VoidModificator());
            // Sugar input is validated against the single range 0 to 6.
            nf.setValidator(new NumericRangeValidator(Collections
                    .singletonList(new Range(0F, 6F))));
            nf.setUnitCount(1);
            nf.setDecimalCount(1);
            // A drink flagged as needing sugar starts at "2"; otherwise its own sugar value is
            // used, e.g. 3 gives "3".
            nf.setDefaultValue(drink.isNeedSugar() ? "2" : String
                    .valueOf(drink.getSugar()));

            // Создаем поле номер топпинга
            NumericField nfT = new NumericField();
            nfT.setId(TOPPING_NO);
            nfT.setTitle("Topping");
            nfT.setKeyboard(kbr);

            nfT.setFilter(new DigitalFilter(false));
            nfT.setFormatter(new VoidFormatter());
            nfT.setDataFormatter(new VoidFormatter());
            nfT.setModificator(new VoidModificator());
            nfT.setValidator(new NumericRangeValidator(Collections
                    .singletonList(new Range(0F, 3F))));
            nfT.setUnitCount(1);
            nfT.setDecimalCount(1);
            nfT.setDefaultValue(String.valueOf(drink.getToppingNoByRecipe()));

            FieldSequence fs = new FieldSequence();
            // Field order is sugar first, then topping number.
            fs.setFields(Arrays.asList((IdentityField) nf, nfT));

            ScreenDescription sd = new ScreenDescription();
            sd.setTitle(drink.getFullNameDrink());
            sd.setSequence(fs);

            Map<String, ButtonInit> buttons = new HashMap<String, ButtonInit>();
            buttons.put("Prev", new ButtonInit(null));
            buttons.put("Exit", new ButtonInit(null));
            buttons.put("Next", new ButtonInit(null));

            sd.setButtons(buttons);

            // A recipe topping number of 0 selects "coffee-info"; any other value selects
            // "coffee-info-topping".
            String screenType = "coffee-info";
            if (drink.getToppingNoByRecipe() != 0) {
                screenType = "coffee-info-topping";
            }

            CommonScreen cs = CommonScreenStore.getScreen(screenType);
            try {
                // Extra values handed to the screen: the sugar flag, the drink id as text, the
                // ingredient lines and the whole topping map.
                HashMap<String, Object> hashMap = new HashMap<String, Object>();
                hashMap.put("#sugar", drink.isNeedSugar());
                hashMap.put("#drink-id", String.valueOf(drink.getId()));

                // Составляем список ингредиентов
                List<String> ings = new LinkedList<String>();
                if (drink.getIngredients() != null) {
                    for (Ingredient i : drink.getIngredients()) {
                        // Ingredients for which `CoffeeHelper` returns null are skipped. Otherwise
                        // the first element goes before the colon and the second after the amount,
                        // e.g. {"A","B"} with amount 10 gives "A: 10 B".
                        String[] name = CoffeeHelper.getIngredientName(i
                                .getId());
                        if (name == null)
                            continue;

                        ings.add(name[0] + ": " + i.getAmount() + " "
                                + name[1]);
                    }
                }
                hashMap.put("#ingredients", ings);

                // `toppings` was assigned by `GetToppingsTask.onResult` just before this method
                // was called.
                hashMap.put("#toppings", toppings);

                // Back handling depends on whether `_start` received a parent.
                cs.init(ScreenHelper.processBack(sd, true, parent != null),
                        InitModuleHelper.buildScreenInit(environment, hashMap));
                // The listener is bound to this drink, so the settings chosen on Next are written
                // into this same object.
                cs.setListener(new LocalSelectSugarListener(drink));

                context.showScreen(new ContentScreenAdapter(cs));
                currentScreen = cs;

                MediaPlayer.getInstance().play("select_sugar.mp3");
            } catch (InitException ex) {
                log.info(ex, ex);
            }
        } else {
            showError(B.get("Module.input.coffee.products.notset", locale));
        }
    }

    /**
     * Field id of the topping number; the sugar listener reads the same key as the literal
     * "toppingNo".
     */
    private static final String TOPPING_NO = "toppingNo";

    /**
     * Обработчик экрана выбора продукта
     */
    private class LocalSelectProductListener extends ScreenAdapter {
        @Override
        public final void onAction(String action, Map<String, Object> data,
                Runnable cancelListener) {

            // Stores the callback so `_restore` and later dialogs can invoke it.
            NtsCoffeeInputModule.this.cancelListener = cancelListener;

            log.info("Selector action: action = " + action);
            log.info("Data: " + data);

            // Prev and Exit both leave the module from the selector.
            if (ActionType.isPrev(action) || ActionType.isExit(action)) {
                cancel(null);
            } else if (ActionType.isNext(action)) {
                // The drink is the one placed in the chosen item's custom data under
                // "#coffee.drink".
                Drink drink = (Drink) data.get("#coffee.drink");

                // Проверяем готовность автомата
                if (drink.isAvailable()) {
                    coffeeContext.getTaskExecutor().execute(
                            new GetToppingsTask(drink));
                } else {
                    // Показываем диалог
                    log.info("Show warning screen.");
                    log.info("" + drink.getNameDrink()
                            + " is not available for prepare");
                    DialogScreen dialog = ComponentFactory
                            .getInstance()
                            .createDialog(
                                    DialogType.Custom,
                                    B.get(
                                            "Module.input.coffee.drink.available.false",
                                            locale),
                                    3,
                                    DC.cases(8, locale), UserCase.Ok);
                    dialog.addListener(new DialogListener() {
                        public void dialogClosed(UserCase userCase) {
                            ModuleHelper.invoke(cancelListener);
                        }
                    });
                    context.showDialog(dialog);
                }
            }
        }

        /**
         * Only the environment's locale changes here; the `locale` field read in `_start` is left
         * as it was.
         */
        public void onLocale(Locale locale) {
            if (environment != null) {
                environment.setLocale(locale);
            }
        }
    }

    /**
     * Обработчик экрана дополнительных настроек
     */
    private class LocalSelectSugarListener extends ScreenAdapter {
        private final Drink drink;

        private LocalSelectSugarListener(Drink drink) {
            this.drink = drink;
        }

        @Override
        public void onAction(String action, Map<String, Object> data,
                Runnable cancelListener) {

            NtsCoffeeInputModule.this.cancelListener = cancelListener;

            log.info("Selector action: action = " + action + ", data = " + data);
            log.info("Data: " + data);

            // Every action's data is merged into the module-level map before the action is
            // dispatched.
            NtsCoffeeInputModule.this.data.putAll(data);

            if (ActionType.isPrev(action)) {
                // Prev rebuilds the selector from the cached drinks without asking the machine
                // again.
                toShowShelfProducts();
            } else if (ActionType.isExit(action)) {
                cancel(null);
            } else if (ActionType.isNext(action) && drink != null) {
                // The sugar value is parsed with `Integer.parseInt`, e.g. "3" becomes 3; text that
                // is not an integer throws `NumberFormatException`.
                InputElement inputElement = (InputElement) data.get("sugar");
                int amountSugar = Integer.parseInt(inputElement.getValue());

                drink.setSugar(amountSugar);

                // Проверяем необходимость учета топпинга
                if (drink.getToppingNoByRecipe() != 0) {
                    inputElement = (InputElement) data.get("toppingNo");
                    int toppingNo = Integer.parseInt(inputElement.getValue());

                    drink.setAddToppingNo(toppingNo);
                    // If `toppings` has no entry for the entered number, `get` returns null and
                    // null is set as the added topping.
                    drink.setAddTopping(toppings.get(toppingNo)); // Ищем и привязываем объект
                }

                toPreparePayments(drink);
            }
        }

        public void onLocale(Locale locale) {
            if (environment != null) {
                environment.setLocale(locale);
            }
        }
    }

    /**
     * Подготовить данные и создать экран суммы ввода для оплаты
     * 
     * @param drink Напиток
     */
    public void toPreparePayments(Drink drink) {
        // Builds the display data for the "sum-coffee" screen, works out the amount to pay and
        // hands both to `_startPayment`, together with the catalog service when one was matched.
        log.info("Prepare payment");

        SumScreenDescription ssd = new SumScreenDescription();
        ssd.setType("sum-coffee");

        // This local map shadows the module-level `data` field.
        HashMap<String, Object> data = new HashMap();

        log.info("Redirect data: " + environment.getInitData());
        // Init data is copied first, so the keys put below replace any init entries of the same
        // name, while other keys such as "#newsum" survive.
        if (environment.getInitData() != null) {
            ModuleHelper.fillStore(environment.getInitData(), data);
        }

        // Отобразить имя напитка или его номер из каталога
        if (currentMenuItem != null) {
            data.put("id1", new InputElement("id1", B.get(
                    "Module.input.coffee.drink.name", locale), ""
                    + drink.getId()));
        } else {
            data.put("id1", new InputElement("id1", B.get(
                    "Module.input.coffee.drink.name", locale),
                    drink.getNameDrink()));
        }

        // Отобразить стоимость с учетом добавки топпинга
        Topping addTopping = toppings.get(drink.getAddToppingNo());
        double toppingCost = addTopping != null ? addTopping.getCost() : 0;
        // The shown cost is the double sum as text, e.g. 50.0 plus 10.0 gives "60.0".
        data.put(
                "id2",
                new InputElement("id2", B.get(
                        "Module.input.coffee.drink.cost", locale), ""
                        + (drink.getCost() + toppingCost)));

        // Отобразить выбранный сахар
        data.put("sugar", new InputElement("sugar", B.get(
                "Module.input.coffee.drink.sugar", locale), ""
                + drink.getSugar()));

        // Отобразить выбранный топпинг
        data.put("topping", new InputElement("topping", B.get(
                        "Module.input.coffee.drink.topping", locale), ""
                        + drink.getAddTopping()));

        // Добавление выбранной позиции для последующего ее приготовления
        data.put("#coffee.drink", drink);

        // Сумма из переданных данных имеет приоритет над стоимостью напитка
        Sum operationSum = null;
        // Only an `InputElement` whose value parses as an int overrides the price, e.g. "120"
        // gives `Sum(120)`; a value such as "12.5" does not parse, and the drink price is used
        // instead.
        Object obj = data.get("#newsum");
        if (obj instanceof InputElement) {
            InputElement ie = (InputElement) obj;
            try {
                operationSum = new Sum(Integer.parseInt(ie.getValue()));
            } catch (Exception e) {
            }
        }

        if (operationSum == null) {
            // The price is the drink cost plus the cost of the topping under getAddToppingNo. For
            // example, a cost of 50 with topping 2 priced at 10 gives 60. With topping 0 the empty
            // Topping from GetToppingsTask is used, and a missing topping adds nothing.
            Double paySum = drink.getCost() + toppingCost;

            if (paySum != null) {
                operationSum = new Sum(paySum.doubleValue());
            }
        }

        // A matched catalog item supplies the service and commission; otherwise both are passed as
        // null.
        if (currentMenuItem != null) {
            _startPayment(environment, ssd, data, operationSum, currentMenuItem.getService(), currentMenuItem.getCommission());
        } else {
            _startPayment(environment, ssd, data, operationSum, null, null);
        }
    }

    /**
     * Запросить список напитков
     */
    private class GetDrinksTask implements Task {
        public GetDrinksTask() {
        }

        /**
         * Failures are returned as the result instead of thrown, so `onResult` can choose the
         * error dialog.
         */
        public Object execute() {
            Object object;
            try {
                object = CoffeeMachine.getDefaultInstance().getDrinks();
            } catch (Exception ex) {
                log.error(ex, ex);
                object = ex;
            }

            return object;
        }

        /**
         * A null result is only logged; an `Exception` opens the error dialog, and a `Map` becomes
         * the drink list.
         */
        public void onResult(Object object) {
            log.info("Recived answer: " + object);

            if (object != null) {
                if (object instanceof Exception) {
                    showError((Exception) object);
                } else if (object instanceof Map) {
                    // Cписок доступных напитков
                    drinks = (Map<String, Drink>) object;

                    // Формируем список сервисов
                    MenuByPropertyVisitor visitor = new MenuByPropertyVisitor(
                            "drink-id");
                    MenuUtils.processMenu(visitor);
                    menuItems = visitor.getItems();

                    // Фильтруем напитки, оставляя только те, которые описаны в
                    // каталоге
                    if (drinks != null && !menuItems.isEmpty()) {
                        Iterator<Map.Entry<String, Drink>> iterator = drinks
                                .entrySet().iterator();

                        while (iterator.hasNext()) {
                            Map.Entry<String, Drink> e = iterator.next();

                            if (e.getValue() == null) {
                                iterator.remove();
                                continue;
                            }

                            boolean found = false;
                            for (MenuItem mi : menuItems) {
                                if (("" + e.getValue().getId()).equals(mi
                                        .getService().getProperties()
                                        .get("drink-id"))) {
                                    found = true;
                                    break;
                                }
                            }

                            if (!found) {
                                iterator.remove();
                            }
                        }
                    }

                    // Создаем экран для выбора напитка
                    toShowShelfProducts();
                }
            }
        }

        public String getMessage() {
            return B.get("Module.input.coffee.products.request.wait", locale);
        }
    }

    /**
     * Получить список топпингов
     */
    private class GetToppingsTask implements Task {
        private final Drink drink;

        public GetToppingsTask(Drink drink) {
            this.drink = drink;
        }

        /**
         * Asks slots 1 to 3 in turn and stores each returned `Topping` under its slot number. Any
         * non-null answer also puts an empty `Topping` under 0, so key 0 exists only if some slot
         * answered. An exception on any slot drops the whole map and returns the exception
         * instead.
         */
        public Object execute() {
            Object object;
            try {
                Map<Integer, Topping> tpgs = new HashMap<Integer, Topping>();
                for (int i = 1; i < 4; i++) {
                    object = CoffeeMachine.getDefaultInstance().getTopping(i);

                    log.info("При запросе топпинга " + i
                            + " получен object = " + object);

                    if (object != null) {
                        if (object instanceof Topping) {
                            Topping t = (Topping) object;
                            tpgs.put(i, t);
                        }
                        tpgs.put(0, new Topping());
                    }
                }
                object = tpgs;
            } catch (Exception ex) {
                log.error(ex, ex);
                object = ex;
            }

            return object;
        }

        /**
         * The map is stored before the product page is built, because that page and later
         * `toPreparePayments` read `toppings`.
         */
        public void onResult(Object object) {
            if (object != null) {
                if (object instanceof Exception) {
                    showError((Exception) object);
                } else if (object instanceof Map) {
                    // Cписок доступных топпонгов
                    toppings = (Map<Integer, Topping>) object;
                    toShowProductPage(drink);
                }
            }
        }

        public String getMessage() {
            return B.get("Module.input.coffee.products.request.wait", locale);
        }
    }

    /**
     * Отобразить диалог с ошибкой
     * 
     * @param object Ошибка, статус автомата или текст сообщения
     */
    private void showError(Object object) {
        // The checks run in order and a later match overwrites an earlier message. A `StatusCM`
        // builds its key from the status error code and passes the generic status key as a third
        // argument, while a `String` is shown as given.
        String message = null;
        if (object == null) {
            message = B.get("Module.input.coffee.message.error", locale);
        }
        if (object instanceof Exception) {
            message = B.get("Module.input.coffee.message.error.connection",
                    locale);
        }

        if (object instanceof StatusCM) {
            StatusCM scm = (StatusCM) object;
            message = B
                    .get("Module.input.coffee.message.error.status."
                            + scm.getStatusError(), locale, B.get(
                            "Module.input.coffee.message.error.status", locale));
            log.info(scm.toString());
        }

        if (object instanceof String) {
            message = (String) object;
        }

        // The problem notifier is told first, and then the dialog is shown.
        ProblemNotifier.getDefaultNotifier().onProblem("" + message);

        log.info("Show  error screen");
        DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                DialogType.Custom, message, 10,
                DC.cases(1), UserCase.Ok);
        // Closing the error dialog cancels the whole module, whatever the user chose.
        dialog.addListener(new LocalExitDialogListener());

        context.showDialog(dialog);
    }

    /**
     * Выйти из диалога
     */
    private class LocalExitDialogListener implements DialogListener {
        public LocalExitDialogListener() {
        }

        public void dialogClosed(UserCase userCase) {
            cancel(null);
        }
    }

    /**
     * Обработчик проверки статуса аппарата
     */
    private class LocalStatusListener implements StatusActionListener {
        /**
         * Only a successful status check starts the drinks request; on error the status object
         * goes to `showError`.
         */
        public void onSuccess() {
            coffeeContext.getTaskExecutor().execute(new GetDrinksTask());
        }

        public void onError(Object object) {
            showError(object);
        }
    }

}
