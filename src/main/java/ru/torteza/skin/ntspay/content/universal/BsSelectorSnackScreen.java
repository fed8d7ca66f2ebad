/*
 * Shows a snack selection screen for one selector field, built much like the common selector
 * screen but with a coffee background, an advertising banner in the top panel and a single
 * selector kind. init checks the description, loads the banner and records a show event for it,
 * sets up the navigation labels, hides the next button, installs the snack selector's panel and
 * starts a one-second countdown timer. The chosen selector is kept in a field so that setListener
 * can pass the screen listener to it, and onEvent refreshes the balance label on every event.
 */
package ru.torteza.skin.ntspay.content.universal;

import info.clearthought.layout.TableLayout;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.Timer;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Sum;
import ru.torteza.gui.component.ImagePanel;
import ru.torteza.gui.screen.content.banner.AdvHelper;
import ru.torteza.gui.utils.Scaler;
import ru.torteza.gui.utils.ScreenUtil;
import ru.torteza.gui2.keyboard.KeyboardListener;
import ru.torteza.gui2.screen.ComboBoxItem;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.ScreenHelper;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.gui2.screen.listener.SelectorNextListener;
import ru.torteza.gui2.screen.listener.SimpleActionListener;
import ru.torteza.gui2.screen.listener.SimpleRedirectListener;
import ru.torteza.gui2.screen.listener.ng.ActionNotifier;
import ru.torteza.input.model.field.Field;
import ru.torteza.input.model.field.FieldType;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.selector.SelectorField;
import ru.torteza.input.model.field.selector.SelectorItem;
import ru.torteza.input.model.screen.Event;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.adv.AdvStatisticType;
import ru.torteza.skin.ntspay.BsImageStore;
import ru.torteza.skin.ntspay.bundle.bb;
import ru.torteza.skin.ntspay.content.panel.add.MenuInfoNaviCoffeePanel;
import ru.torteza.skin.ntspay.content.panel.add.TopCoffeePanel;
import ru.torteza.skin.ntspay.content.universal.selector.Selector;
import ru.torteza.skin.ntspay.content.universal.selector.SnackNumericImageSelector;
import ru.torteza.skin.ntspay.utils.TimeoutTickerListener;

public class BsSelectorSnackScreen implements CommonScreen {
    private JPanel main = new ImagePanel(BsImageStore.getInstance().getImage("bg_coffee.png"), true);
    private JPanel content;

    private Map<String, Selector> selectors;

    private ScreenDescription sd;
    private ScreenInit si;

    private SelectorNextListener next;
    private SimpleActionListener prev;
    private SimpleActionListener exit;

    private TopCoffeePanel topPanel;
    private MenuInfoNaviCoffeePanel naviPanel;
    private SimpleRedirectListener redirectListener;
    private Timer timeoutTimer;
    private TimeoutTickerListener tickerListener;

    private Selector selector;

    public BsSelectorSnackScreen() {
        // Margins are Scaler.x(70) on each side; the top row is Scaler.y(233) to fit the banner
        // panel and the bottom row is Scaler.y(142); the middle row and column fill (-1).
        main.setLayout(new TableLayout(new double[]{Scaler.x(70), -1, Scaler.x(70)}, new double[]{Scaler.y(233), -1, Scaler.y(142)}));

        topPanel = new TopCoffeePanel();
        main.add(topPanel.getPanel(), "1,0");

        content = new JPanel(new TableLayout(new double[]{-1}, new double[]{-1}));
        content.setOpaque(false);
        main.add(content, "1,1");

        naviPanel = new MenuInfoNaviCoffeePanel();
        main.add(naviPanel.getPanel(), "1,2");

        prev = new SimpleActionListener("Prev");
        naviPanel.getBackButton().addActionListener(prev);

        exit = new SimpleActionListener("Exit");
        naviPanel.getHomeButton().addActionListener(exit);

        // Passed to AdvHelper as the banner's listener; it gets the screen listener in
        // setListener.
        redirectListener = new SimpleRedirectListener();

        next = new SelectorNextListener();
        selectors = new HashMap<String, Selector>();
        // The snack selector receives the home button instead of the back button, together with
        // the next button.
        selectors.put("snack-numeric-image", new SnackNumericImageSelector(next, naviPanel.getHomeButton(), naviPanel.getNextButton()));

        tickerListener = TimeoutTickerListener.getInstance();
        timeoutTimer = new Timer(1000, tickerListener);
    }

    /**
     * Uses the same rule as init: zero as a Sum when there is no current keeper, otherwise the
     * keeper's sum.
     */
    public void updateKeeperBalance(){
       naviPanel.getRightInfoLabel().setText(Session.getInstance().getCurrentKeeper() == null ? new Sum(0).toString() : Session.getInstance().getCurrentKeeper().getSum().toString());
    }

    public void init(ScreenDescription sd, ScreenInit si) throws InitException {
        this.sd = sd;
        this.si = si;

        // Exactly one field is required; null, empty or several fields throw before the UI is
        // changed.
        if (sd.getSequence().getFields() == null || sd.getSequence().getFields().size() != 1) {
            throw new InitException("Screen must have one field");
        }

        Field field = sd.getSequence().initFields(ScreenUtil.toModel(si.getData())).get(0);
        if (field.getType() != FieldType.Selector) {
            throw new InitException("Field has wrong type");
        }

        // Stays hidden until the end of init, so an exception thrown after this point leaves the
        // panel hidden.
        main.setVisible(false);

        bb.setLocale(si.getLocale());

        SelectorField sf = (SelectorField) sd.getSequence().getFields().get(0);
        sf.init(ScreenUtil.toModel(si.getData()));
        next.setSelectorField(sf);

        bb.setLocale(si.getLocale());

        // Handed to AdvHelper.getImageBanner and then reported as BannerShow events, so whatever
        // entries the helper puts in it are what gets recorded.
        List<Integer> bi = new LinkedList<Integer>();
        // The banner is requested at the banner component's current width and height for the
        // "COFFEE_SELECT_TOP" slot of the session's service.
        AdvHelper.getImageBanner(topPanel.getBanner(), si.getService(), "COFFEE_SELECT_TOP", topPanel.getBanner().getWidth(), topPanel.getBanner().getHeight(), redirectListener,  null, bi, true);
        AppEnvironment.getInstance().addAdvEvent(bi, AdvStatisticType.BannerShow);

        ScreenHelper.initNext(naviPanel.getNextButton(), sd.getButtons(), bb.getString("button.next"));
        ScreenHelper.initButton(naviPanel.getBackButton(), sd, "Prev", bb.getString("shell.button.main.back"));
        ScreenHelper.initButton(naviPanel.getHomeButton(), sd, "Exit", bb.getString("shell.button.main.cancel"));
        naviPanel.getLeftInfoLabel().setText(bb.getString("navipanel.credit"));
        naviPanel.getRightInfoLabel().setText(Session.getInstance().getCurrentKeeper() == null ? new Sum(0).toString() : Session.getInstance().getCurrentKeeper().getSum().toString());
        // Hidden after initNext has run, so the next button stays hidden whatever buttons the
        // description defines.
        naviPanel.getNextButton().setVisible(false);

        ComboBoxItem[] items = new ComboBoxItem[sf.getItems().size()];
        for (int i = 0; i < items.length; i++) {
            SelectorItem item = sf.getItems().get(i);
            items[i] = new ComboBoxItem(item.getValue(), item.getTitle(), item.getTitle(), item);
        }

        // The map has one entry, so any decor, known or not, ends with the snack numeric image
        // selector.
        selector = selectors.get(sd.getDecor());
        if (selector == null) {
            selector = selectors.get("snack-numeric-image");
        }

        // The selector is stored in a field here, which is what lets setListener reach it once
        // init has run.
        selector.init(sd, si, items);

        content.setVisible(false);
        content.removeAll();
        content.add(selector.getPanel(), "0,0");
        content.setVisible(true);

        tickerListener.setLbl(naviPanel.getLeftInfoLabel());
        tickerListener.setBeforeText(bb.getString("navipanel.expira.in"));
        tickerListener.setChangeSum(Session.getInstance().getCurrentKeeper() == null ? null : Session.getInstance().getCurrentKeeper().getSum());
        try {
            tickerListener.setTimeout(ReferenceManager.getInstance().getPointOptions().getGuiProcessTimeout());
        } catch (ReferenceException e) {
            //игнорируие
        }

        timeoutTimer.start();

        // Redrawn after the labels and the next button's visibility have changed.
        naviPanel.redrawButtons();

        main.setVisible(true);
    }

    /**
     * Before init, selector is null and the instanceof check is false.
     */
    public void setListener(ScreenListener listener) {
        next.setListener(listener);
        prev.setListener(listener);
        exit.setListener(listener);
        redirectListener.setListener(listener);

        // Order matters: the selector receives the listener only when init ran before this call,
        // so calling setListener first leaves the selector without it unless setListener is called
        // again.
        if (selector instanceof SnackNumericImageSelector) {
            ((SnackNumericImageSelector) selector).setListener(listener);
        }
    }

    public KeyboardListener getKeyboardListener() {
        return null;
    }

    public JPanel getPanel() {
        return main;
    }

    /**
     * Every event, whatever its kind, just refreshes the balance label from the current keeper.
     */
    public void onEvent(Event e) {
        updateKeeperBalance();
    }

    public ActionNotifier getActionNotifier() {
        return null; 
    }
}
