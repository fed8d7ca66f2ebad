/*
 * Runs the skin menu by swapping one layer panel at a time into a single-cell main panel. The path
 * list holds the groups opened since the root, with the last one current. openGroup pushes a group
 * and picks the 3x2 or 3x3 layer by its count of visible subgroups and items; show then rebuilds
 * that layer from the stored MenuParams. All layers share one LocalLayerListener, which moves
 * within the menu or forwards service choices to the outer MenuListener.
 */
package ru.torteza.skin.ntspay.content.screen.menu;

import info.clearthought.layout.TableLayout;

import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.JPanel;

import org.apache.log4j.Logger;

import ru.torteza.gui.screen.content.menu.MenuListener;
import ru.torteza.gui.screen.content.menu.MenuParams;
import ru.torteza.gui.screen.content.menu.MenuScreen;
import ru.torteza.gui.screen.menu.LayerData;
import ru.torteza.gui.screen.menu.MenuLayerListener;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;

/**
 * Главное меню скина: слой главного экрана (face) и слои групп (до 6 кнопок - 3x2, больше - 3x3).
 * Группа открывает свой слой, "Назад" возвращает к предыдущему, "Отмена" - к главному экрану.
 */
public class BsMenuScreen implements MenuScreen {
    private Logger log = Logger.getLogger("gui");

    private JPanel main;
    private MenuLayer face;
    private Group3x2Layer group6;
    private Group3x3Layer group9;

    private boolean showStateButton;
    private boolean addHotToMax;

    private MenuParams params;
    private MenuListener listener;
    private ServiceType root;
    /**
     * Stack of opened groups; its size and whether it is empty go into LayerData on each show.
     */
    private LinkedList<ServiceType> path = new LinkedList<ServiceType>();

    public BsMenuScreen(boolean showStateButton, boolean addHotToMax, String faceType) {
        this.showStateButton = showStateButton;
        this.addHotToMax = addHotToMax;
        main = new JPanel(new TableLayout(new double[]{TableLayout.FILL}, new double[]{TableLayout.FILL}));
        group6 = new Group3x2Layer();
        group9 = new Group3x3Layer();
        // face из опций скина называет слой главного экрана; по умолчанию FaceLayer
        if ("group3x2".equals(faceType)) {
            face = group6;
        } else if ("group3x3".equals(faceType)) {
            face = group9;
        } else {
            face = new FaceLayer();
        }
        // One listener instance serves all layers, so every event acts on this screen's single
        // path, whichever layer raised it.
        LocalLayerListener ll = new LocalLayerListener();
        face.addListener(ll);
        group6.addListener(ll);
        group9.addListener(ll);
    }

    public void setMenu(MenuParams params) {
        this.params = params;
        // The root wraps the menu's top-level types; with no menu, it is built from null.
        root = new ServiceType(params.getMenu() == null ? null : params.getMenu().getTypes());
        if (params.getStartGroup() != null) {
            // A start group opens directly with a fresh path, so Back from it returns to the root.
            toServiceType(params.getStartGroup());
        } else {
            toRootLayer();
        }
    }

    public void toRootLayer() {
        path.clear();
        show(face, root);
    }

    public void toServiceType(ServiceType serviceType) {
        path.clear();
        openGroup(serviceType);
    }

    public void restore() {
        if (path.isEmpty()) {
            show(face, root);
        } else {
            // Popping and then calling openGroup pushes the same group back, so the path ends
            // unchanged and the current group is redrawn.
            ServiceType st = path.removeLast();
            openGroup(st);
        }
    }

    public void setListener(MenuListener listener) {
        this.listener = listener;
    }

    public JPanel getPanel() {
        return main;
    }

    public void afterShow() {
    }

    public void afterHide() {
    }

    private void openGroup(ServiceType st) {
        path.add(st);
        // Four subgroups and two items give 6, which uses the 3x2 layer; seven or more switch to
        // 3x3.
        int count = st.getVisibleTypes().length + st.getVisibleMenuItems().length;
        show(count <= 6 ? group6 : group9, st);
    }

    private void show(MenuLayer layer, ServiceType st) {
        // Before setMenu nothing is drawn, although openGroup has already pushed onto path.
        if (params == null) {
            return;
        }
        log.info("Слой меню " + layer + ": " + st.getName());
        // The layer is re-initialised on every show, so states, locale and change values are read
        // fresh from params each time.
        layer.initLayer(new LayerData(st, params.getStates(), params.getDealer(), params.getPoint(), null,
                params.getLocale(), path.size(), !path.isEmpty(), params.getChange(), params.getChangeTimeout()));
        // Remove, add, revalidate, then repaint: without revalidate the new layer would not be
        // laid out, and without repaint the old one could stay on screen.
        main.removeAll();
        main.add(layer.getPanel(), "0,0");
        main.revalidate();
        main.repaint();
    }

    private class LocalLayerListener implements MenuLayerListener {

        /**
         * Forwards only after setListener has been called; otherwise the event is dropped.
         */
        public void onRedirect(int serviceId) {
            if (listener != null) {
                listener.onRedirect(serviceId);
            }
        }

        public void onExit() {
            toRootLayer();
        }

        public void onMenuItem(MenuItem item) {
            if (listener != null) {
                listener.onUserAction(item, new HashMap<String, Object>());
            }
        }

        /**
         * Pushes the chosen subgroup on top of the current path.
         */
        public void onServiceType(ServiceType type) {
            openGroup(type);
        }

        public void onBack() {
            // Drops the current group, then pops the parent and reopens it, so openGroup pushes it
            // back: path [A, B] ends as [A] with A shown. Expects a non-empty path; on an empty
            // one, removeLast throws NoSuchElementException.
            path.removeLast();
            if (path.isEmpty()) {
                show(face, root);
            } else {
                ServiceType st = path.removeLast();
                openGroup(st);
            }
        }
    }
}
