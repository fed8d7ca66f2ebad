/*
 * Fills prebuilt button arrays from the root group of a LayerData for the two kinds of layer. For
 * the main screen, it walks the whole visible tree, splits items into hot and special lists, sorts
 * the hot ones by hotkey position, and fills the service, group and special buttons. For a group
 * grid, it places visible subgroups first and items after them. Buttons beyond the available
 * entries are hidden rather than removed, so the arrays keep their fixed sizes.
 */
package ru.torteza.skin.ntspay.content.screen.menu;

import info.clearthought.layout.TableLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JPanel;

import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.components.button.LabeledClickButton;
import ru.torteza.gui.screen.content.menu.StateUtil;
import ru.torteza.gui.screen.menu.LayerData;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.skin.ntspay.utils.ButtonHelper;

/**
 * Раскладка услуг и групп меню по кнопкам слоёв. Кнопка хранит свой пункт (MenuItem или
 * ServiceType) в client property "item", его читает обработчик нажатия.
 */
public class MenuHelper {

    /**
     * Главный экран: горячие услуги дерева меню (по hotkeyPosition), группы корня и спецкнопки.
     */
    public static void initMainKeys(ClickButton[] serviceButtons, ClickButton[] groupButtons,
            LabeledClickButton[] specialButtons, JPanel specialPanel, LayerData data) {
        List<MenuItem> hot = new ArrayList<MenuItem>();
        List<MenuItem> special = new ArrayList<MenuItem>();
        // Depth-first walk over the root and all visible subgroups, so hot and special items may
        // come from any level.
        collect(data.getRoot(), hot, special);
        // Items without a hotkeyPosition count as Integer.MAX_VALUE and sort last.
        // Collections.sort is stable, so equal positions keep tree order; positions 3, null, 1
        // sort to 1, 3, null.
        Collections.sort(hot, new Comparator<MenuItem>() {
            public int compare(MenuItem a, MenuItem b) {
                int pa = a.getHotkeyPosition() == null ? Integer.MAX_VALUE : a.getHotkeyPosition();
                int pb = b.getHotkeyPosition() == null ? Integer.MAX_VALUE : b.getHotkeyPosition();
                // Explicit comparison instead of subtraction avoids int overflow when MAX_VALUE is
                // involved.
                return pa < pb ? -1 : (pa == pb ? 0 : 1);
            }
        });

        // Hot items beyond the number of service buttons are not shown.
        for (int i = 0; i < serviceButtons.length; i++) {
            if (i < hot.size()) {
                ButtonHelper.initMenuFaceButton(serviceButtons[i], hot.get(i), StateUtil.getState(hot.get(i), data.getMenuItemStates()), data.getLocale());
                serviceButtons[i].setVisible(true);
            } else {
                serviceButtons[i].setVisible(false);
            }
        }

        // Only the root's own visible groups get face group buttons; deeper groups are reached by
        // opening them.
        ServiceType[] types = data.getRoot().getVisibleTypes();
        for (int i = 0; i < groupButtons.length; i++) {
            if (i < types.length) {
                ButtonHelper.initFaceGroupButton(groupButtons[i], types[i], data.getLocale());
                groupButtons[i].setVisible(true);
            } else {
                groupButtons[i].setVisible(false);
            }
        }

        // The special panel is rebuilt on every call, with one FILL row per shown button so the
        // rows share the height equally.
        specialPanel.removeAll();
        // Capped at the button count, so five special items with three buttons show only the first
        // three.
        int n = Math.min(special.size(), specialButtons.length);
        double[] rows = new double[n];
        for (int i = 0; i < n; i++) {
            rows[i] = TableLayout.FILL;
        }
        specialPanel.setLayout(new TableLayout(new double[]{TableLayout.FILL}, rows));
        for (int i = 0; i < n; i++) {
            ButtonHelper.initSmallButton(specialButtons[i], special.get(i), StateUtil.getState(special.get(i), data.getMenuItemStates()), data.getLocale());
            specialButtons[i].setVisible(true);
            // Cell "0,i,c,c" centres the button horizontally and vertically in row i.
            specialPanel.add(specialButtons[i], "0," + i + ",c,c");
        }
        // With no special items, the panel is hidden along with its zero-row layout.
        specialPanel.setVisible(n > 0);
    }

    /**
     * Сетка группы: сначала подгруппы, потом услуги; лишние кнопки скрыты.
     */
    public static void initServiceKeys(LabeledClickButton[] buttons, int type, LayerData data) {
        // Index i maps first to types and then to items[i - types.length]; with 2 types, 3 items
        // and 6 buttons, buttons 0-1 are groups, 2-4 are items and 5 is hidden.
        ServiceType[] types = data.getRoot().getVisibleTypes();
        MenuItem[] items = data.getRoot().getVisibleMenuItems();
        for (int i = 0; i < buttons.length; i++) {
            if (i < types.length) {
                ButtonHelper.initSmallButton(buttons[i], types[i], data.getLocale());
                buttons[i].setVisible(true);
            } else if (i < types.length + items.length) {
                MenuItem mi = items[i - types.length];
                ButtonHelper.initSmallButton(buttons[i], mi, StateUtil.getState(mi, data.getMenuItemStates()), data.getLocale());
                buttons[i].setVisible(true);
            } else {
                buttons[i].setVisible(false);
            }
        }
    }

    private static void collect(ServiceType st, List<MenuItem> hot, List<MenuItem> special) {
        for (MenuItem mi : st.getVisibleMenuItems()) {
            // An item flagged as both special and hot goes only to the special list.
            if (mi.isSpecialButton()) {
                special.add(mi);
            } else if (mi.isHotKey()) {
                hot.add(mi);
            }
        }
        // Recursion depth follows the depth of the menu tree.
        for (ServiceType sub : st.getVisibleTypes()) {
            collect(sub, hot, special);
        }
    }
}
