/*
 * Base for the skin's form screens. The constructor builds a background panel with a top info
 * strip, a centred title and content area, and a bottom navigation panel, and it wires Back, Home
 * and Next. Each init stores the description and init data, sets locale, top info, title, button
 * texts and balance, then calls the subclass's fill. The panel stays hidden while this runs and is
 * shown again even if fill throws. Next asks the subclass through isReady and getData before
 * sending the action.
 */
package ru.torteza.skin.ntspay.content.universal;

import info.clearthought.layout.TableLayout;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.torteza.app.session.Session;
import ru.torteza.cash.Sum;
import ru.torteza.gui.component.ImagePanel;
import ru.torteza.gui.utils.Scaler;
import ru.torteza.gui2.keyboard.KeyboardListener;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.ScreenHelper;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.gui2.screen.listener.SimpleActionListener;
import ru.torteza.gui2.screen.listener.SimpleCancelListener;
import ru.torteza.gui2.screen.listener.ng.ActionNotifier;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.InputElementConsts;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.Event;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.skin.ntspay.BsImageStore;
import ru.torteza.skin.ntspay.bundle.bb;
import ru.torteza.skin.ntspay.content.panel.add.MenuInfoNaviCoffeePanel;
import ru.torteza.skin.ntspay.content.panel.add.TopPanel;
import ru.torteza.skin.ntspay.content.universal.detail.DetailRender;
import ru.torteza.skin.ntspay.factory.BsButtonFactory;

/**
 * Общее экранов скина (как у BsSelectorCommonScreen): верх с реквизитами, заголовок описания,
 * содержимое экрана и нижняя панель Назад/Отмена/Далее с балансом.
 */
public abstract class BsBaseCommonScreen implements CommonScreen {
    protected JPanel main;
    protected JPanel content;
    protected JLabel titleLabel;
    protected TopPanel top;
    protected MenuInfoNaviCoffeePanel naviPanel;

    protected ScreenDescription sd;
    protected ScreenInit si;
    protected ScreenListener listener;

    private SimpleActionListener prev;
    private SimpleActionListener exit;

    protected BsBaseCommonScreen() {
        // Reads the bg image from the skin store, so BsImageStore.createInstance must have run
        // first; otherwise getInstance returns null and this throws NullPointerException.
        this(BsImageStore.getInstance().getBackGround("bg"));
    }

    protected BsBaseCommonScreen(Image background) {
        main = new ImagePanel(background, true);
        // -1 is TableLayout.FILL: fixed scaled margins of 75 on the left and right, 205 above and
        // 170 below, with the middle cell taking the rest.
        main.setLayout(new TableLayout(new double[]{Scaler.x(75), -1, Scaler.x(75)}, new double[]{Scaler.y(205), -1, Scaler.y(170)}));

        top = new TopPanel();
        main.add(top.getPanel(), "1,0");

        // Title at preferred height, a scaled 20-unit gap, then content filling the remaining
        // height.
        JPanel center = new JPanel(new TableLayout(new double[]{-1}, new double[]{TableLayout.PREFERRED, Scaler.y(20), -1}));
        center.setOpaque(false);
        titleLabel = BsButtonFactory.createTitleLabel();
        center.add(titleLabel, "0,0");
        content = new JPanel();
        content.setOpaque(false);
        center.add(content, "0,2");
        main.add(center, "1,1");

        naviPanel = new MenuInfoNaviCoffeePanel();
        main.add(naviPanel.getPanel(), "1,2");

        // Back and Home send the fixed action names through SimpleActionListener, which gets its
        // ScreenListener only in setListener. Next goes through next(), so subclasses can block it
        // or add data.
        prev = new SimpleActionListener("Prev");
        naviPanel.getBackButton().addActionListener(prev);
        exit = new SimpleActionListener("Exit");
        naviPanel.getHomeButton().addActionListener(exit);
        naviPanel.getNextButton().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                next();
            }
        });
    }

    public void init(ScreenDescription sd, ScreenInit si) throws InitException {
        this.sd = sd;
        this.si = si;
        // Hidden while rebuilding so a partly filled screen is not painted.
        main.setVisible(false);
        try {
            // The locale is set before any bb.getString call, so the top info and button texts
            // come in the screen's language.
            bb.setLocale(si.getLocale());
            DetailRender.setTopInfo(top, si.getDealer(), si.getPoint());
            // The title is wrapped in HTML so a long title wraps and stays centred in the label; a
            // null title clears it.
            titleLabel.setText(sd.getTitle() == null ? "" : "<html><p align='center'>" + sd.getTitle() + "</p></html>");

            // Button texts are set before fill, so a subclass can still change them there.
            ScreenHelper.initNext(naviPanel.getNextButton(), sd.getButtons(), bb.getString("button.next"));
            ScreenHelper.initButton(naviPanel.getBackButton(), sd, "Prev", bb.getString("shell.button.main.back"));
            ScreenHelper.initButton(naviPanel.getHomeButton(), sd, "Exit", bb.getString("shell.button.main.cancel"));
            naviPanel.getLeftInfoLabel().setText(bb.getString("navipanel.credit"));
            updateBalance();

            fill();
            // Buttons are redrawn after fill, since fill may change their state.
            naviPanel.redrawButtons();
        } finally {
            // finally shows the panel again even when fill throws InitException, which still
            // propagates to the caller.
            main.setVisible(true);
        }
    }

    /**
     * Заполнить содержимое экрана по описанию sd и данным si.
     */
    protected abstract void fill() throws InitException;

    /**
     * Данные экрана для действия Next (у экрана без полей - пустые).
     */
    protected Map<String, Object> getData() {
        // A new map on each call; its insertion order keeps the order in which subclasses add
        // fields.
        return new LinkedHashMap<String, Object>();
    }

    /**
     * false - Next не отправляется (например, поле заполнено неверно).
     */
    protected boolean isReady() {
        return true;
    }

    protected void next() {
        // Without a listener, or when isReady is false, the click does nothing and the button
        // stays enabled.
        if (listener != null && isReady()) {
            // Disabled before sending to block a second Next while the action runs;
            // SimpleCancelListener receives the button so it can be enabled again.
            naviPanel.getNextButton().setEnabled(false);
            listener.onAction("Next", getData(), new SimpleCancelListener(naviPanel.getNextButton()));
        }
    }

    /**
     * Введённые значения (InputElement с заголовком, ключ не "#...") строками "заголовок значение";
     * закрытые (PRIVATE) - маской.
     */
    protected void fillRows(JPanel panel, Map<String, Object> data) {
        panel.removeAll();
        // Columns: title at preferred width, a fixed 20-pixel gap, and the value filling the rest;
        // rows start empty and grow one per shown entry.
        TableLayout tl = new TableLayout(new double[]{TableLayout.PREFERRED, 20, -1}, new double[0]);
        panel.setLayout(tl);
        // With null data, the panel is left empty with the fresh layout.
        if (data == null) {
            return;
        }
        for (Map.Entry<String, Object> e : data.entrySet()) {
            if (e.getKey().startsWith("#") || !(e.getValue() instanceof InputElement)) {
                continue;
            }
            InputElement ie = (InputElement) e.getValue();
            if (ie.getKeyTitle() == null || ie.getKeyTitle().isEmpty()) {
                continue;
            }
            // The row index is the current row count, so each entry is appended at the bottom in
            // map order.
            int row = tl.getNumRow();
            tl.insertRow(row, TableLayout.PREFERRED);
            JLabel t = BsButtonFactory.createTextLabel();
            t.setText(ie.getKeyTitle());
            panel.add(t, "0," + row);
            JLabel v = BsButtonFactory.createTextLabel();
            // A PRIVATE value shows its mask; otherwise the display title if set, else the raw
            // value.
            v.setText(ie.hasFlag(InputElementConsts.PRIVATE) ? ie.getMaskedValue()
                    : (ie.getValueTitle() != null ? ie.getValueTitle() : ie.getValue()));
            panel.add(v, "2," + row);
        }
    }

    protected void updateBalance() {
        // Without a current keeper, the balance shows Sum(0).
        naviPanel.getRightInfoLabel().setText(Session.getInstance().getCurrentKeeper() == null ? new Sum(0).toString() : Session.getInstance().getCurrentKeeper().getSum().toString());
    }

    public void setListener(ScreenListener listener) {
        this.listener = listener;
        // prev and exit were created in the constructor, before a listener existed, so it is
        // handed to them here.
        prev.setListener(listener);
        exit.setListener(listener);
    }

    public KeyboardListener getKeyboardListener() {
        // The base screen has no keyboard listener and, below, no action notifier.
        return null;
    }

    public JPanel getPanel() {
        return main;
    }

    /**
     * Любое событие обновляет баланс.
     */
    public void onEvent(Event e) {
        updateBalance();
    }

    public ActionNotifier getActionNotifier() {
        return null;
    }
}
