/*
 * Shows a screen for one selector field taken from a screen description, drawn by one of several
 * selector widgets that is picked by the description's decor string. The constructor builds a
 * three-row table (top info panel, content cell, navigation panel), attaches the back and home
 * buttons to named action listeners, and creates each selector once; every selector shares the
 * same next listener and navigation buttons. init checks the description, initialises the field,
 * fills the labels and the credit sum, puts the chosen selector's panel into the content cell and
 * starts a one-second countdown timer. setListener passes the screen listener to all four action
 * listeners.
 */
package ru.torteza.skin.ntspay.content.universal;

import info.clearthought.layout.TableLayout;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.Timer;

import ru.torteza.app.session.Session;
import ru.torteza.cash.Sum;
import ru.torteza.gui.component.ImagePanel;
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
import ru.torteza.skin.ntspay.BsImageStore;
import ru.torteza.skin.ntspay.bundle.bb;
import ru.torteza.skin.ntspay.content.panel.add.MenuInfoNaviCoffeePanel;
import ru.torteza.skin.ntspay.content.panel.add.TopPanel;
import ru.torteza.skin.ntspay.content.universal.detail.DetailRender;
import ru.torteza.skin.ntspay.content.universal.selector.ButtonMenuSelector;
import ru.torteza.skin.ntspay.content.universal.selector.ButtonSelector;
import ru.torteza.skin.ntspay.content.universal.selector.CurrencySelector;
import ru.torteza.skin.ntspay.content.universal.selector.ListSelector;
import ru.torteza.skin.ntspay.content.universal.selector.Selector;
import ru.torteza.skin.ntspay.utils.TimeoutTickerListener;

public class BsSelectorCommonScreen implements CommonScreen {
    private JPanel main = new ImagePanel(BsImageStore.getInstance().getBackGround("bg"), true);
    private JPanel content;

    /**
     * Keyed by the description's decor value; "button" and "image" hold two separate
     * ButtonSelector instances.
     */
    private Map<String, Selector> selectors;

    private ScreenDescription sd;
    private ScreenInit si;

    private SelectorNextListener next;
    private SimpleActionListener prev;
    private SimpleActionListener exit;
    private SimpleActionListener edit;

    private TopPanel top;
    private MenuInfoNaviCoffeePanel naviPanel;
    private Timer timeoutTimer;
    private TimeoutTickerListener tickerListener;


    public BsSelectorCommonScreen() {
        // Columns are a Scaler.x(75) margin, a fill (-1) middle and another margin; rows are
        // Scaler.y(205) for the top panel, a fill for content and Scaler.y(170) for navigation, so
        // a constraint such as "1,0" means middle column, top row.
        main.setLayout(new TableLayout(new double[]{Scaler.x(75), -1, Scaler.x(75)}, new double[]{Scaler.y(205), -1, Scaler.y(170)}));

        top = new TopPanel();
        main.add(top.getPanel(), "1,0");

        content = new JPanel(new TableLayout(new double[]{-1}, new double[]{-1}));
        content.setOpaque(false);
        main.add(content, "1,1");

        naviPanel = new MenuInfoNaviCoffeePanel();
        main.add(naviPanel.getPanel(), "1,2");

        prev = new SimpleActionListener("Prev");
        naviPanel.getBackButton().addActionListener(prev);

        exit = new SimpleActionListener("Exit");
        // Edit is not attached to any button here; it only reaches CurrencySelector, and
        // setListener still wires it to the screen listener.
        edit = new SimpleActionListener("Edit");
        naviPanel.getHomeButton().addActionListener(exit);

        next = new SelectorNextListener();

        selectors = new HashMap<String, Selector>();
        // The list selector receives only the next button, while the other selectors also receive
        // the back button.
        selectors.put("list", new ListSelector(next, naviPanel.getNextButton()));
        selectors.put("button", new ButtonSelector(next, naviPanel.getBackButton(), naviPanel.getNextButton()));
        selectors.put("coffee-menu", new ButtonMenuSelector(next, naviPanel.getBackButton(), naviPanel.getNextButton()));
        selectors.put("currency", new CurrencySelector(next, naviPanel.getBackButton(), naviPanel.getNextButton(), edit));
        selectors.put("image", new ButtonSelector(next, naviPanel.getBackButton(), naviPanel.getNextButton()));

        tickerListener = TimeoutTickerListener.getInstance();
        // Fires the ticker every 1000 ms; the ticker's label, text, sum and timeout are set again
        // on each init before the timer starts.
        timeoutTimer = new Timer(1000, tickerListener);
    }

    public void init(ScreenDescription sd, ScreenInit si) throws InitException {
        this.sd = sd;
        this.si = si;

        // Exactly one field is required: a null list, an empty list or two or more fields all
        // throw before any panel is touched.
        if (sd.getSequence().getFields() == null || sd.getSequence().getFields().size() != 1) {
            throw new InitException("Screen must have one field");
        }

        // The type check runs on the first field returned by initFields with the session data
        // converted to the model.
        Field field = sd.getSequence().initFields(ScreenUtil.toModel(si.getData())).get(0);
        if (field.getType() != FieldType.Selector) {
            throw new InitException("Field has wrong type");
        }

        // Hidden while the screen is rebuilt and shown again only at the end of init, so an
        // exception from sf.init or selector.init leaves the panel hidden.
        main.setVisible(false);

        bb.setLocale(si.getLocale());

        SelectorField sf = (SelectorField) sd.getSequence().getFields().get(0);
        sf.init(ScreenUtil.toModel(si.getData()));
        // The shared next listener is given this screen's field; every selector in the map was
        // built with this same listener.
        next.setSelectorField(sf);


        bb.setLocale(si.getLocale());
        DetailRender.setTopInfo(top, si.getDealer(), si.getPoint());
        ScreenHelper.initNext(naviPanel.getNextButton(), sd.getButtons(), bb.getString("button.next"));
        ScreenHelper.initButton(naviPanel.getBackButton(), sd, "Prev", bb.getString("shell.button.main.back"));
        ScreenHelper.initButton(naviPanel.getHomeButton(), sd, "Exit", bb.getString("shell.button.main.cancel"));
        naviPanel.getLeftInfoLabel().setText(bb.getString("navipanel.credit"));
        // With no current keeper the label shows the string of new Sum(0); otherwise it shows the
        // keeper's sum.
        naviPanel.getRightInfoLabel().setText(Session.getInstance().getCurrentKeeper() == null ? new Sum(0).toString() : Session.getInstance().getCurrentKeeper().getSum().toString());

        // One combo item per selector item, in field order, carrying the value, the title twice
        // and the original SelectorItem.
        ComboBoxItem[] items = new ComboBoxItem[sf.getItems().size()];
        for (int i = 0; i < items.length; i++) {
            SelectorItem item = sf.getItems().get(i);
            items[i] = new ComboBoxItem(item.getValue(), item.getTitle(), item.getTitle(), item);
        }

        // A decor with no matching key, null included, falls back to the list selector; for
        // example a decor of "grid" is not a key, so ListSelector is used.
        Selector selector = selectors.get(sd.getDecor());
        if (selector == null) {
            selector = selectors.get("list");
        }

        selector.init(sd, si, items);

        // The content cell is hidden, emptied and refilled so that a selector panel left by an
        // earlier init is replaced rather than stacked in cell "0,0".
        content.setVisible(false);
        content.removeAll();
        content.add(selector.getPanel(), "0,0");
        content.setVisible(true);

        tickerListener.setLbl(naviPanel.getLeftInfoLabel());
        tickerListener.setBeforeText(bb.getString("navipanel.expira.in"));
        // With no keeper the change sum is null rather than zero.
        tickerListener.setChangeSum(Session.getInstance().getCurrentKeeper() == null ? null : Session.getInstance().getCurrentKeeper().getSum());
        try {
            // A ReferenceException is swallowed, so the ticker keeps whatever timeout it already
            // had.
            tickerListener.setTimeout(ReferenceManager.getInstance().getPointOptions().getGuiProcessTimeout());
        } catch (ReferenceException e) {
            //игнорируие
        }
        timeoutTimer.start();

        main.setVisible(true);
    }

    /**
     * Until this is called, the button listeners have no screen listener to notify.
     */
    public void setListener(ScreenListener listener) {
        next.setListener(listener);
        prev.setListener(listener);
        exit.setListener(listener);
        edit.setListener(listener);
    }

    public KeyboardListener getKeyboardListener() {
        return null;
    }

    public JPanel getPanel() {
        return main;
    }

    public void onEvent(Event e) {
    }

    public ActionNotifier getActionNotifier() {
        return null;
    }

}
