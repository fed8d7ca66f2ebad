/*
 * Contract a skin implements so that the rest of the GUI builds screens without knowing the skin.
 * ComponentFactory creates one by reflection and calls loadPreferences once; after that, screens,
 * dialogs, wait popups, the menu and the shell all come from these methods. Most dialog methods
 * share one parameter list: dialog type, text, timeout, the buttons to show and the case chosen by
 * default. createPayoutDialog adds the service being paid out to.
 */
package ru.torteza.gui.factory;

import java.awt.Color;

import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.gui.screen.content.menu.MenuScreen;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.DisplayedUserCase;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.custom.CustomPanel;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui.screen.shell.Shell;
import ru.torteza.gui.utils.ImageStore;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.custom.ComplexLockScreen;
import ru.torteza.input.model.advanced.actions.dialog.DialogAction;
import ru.torteza.reference.service.Service;

/**
 * What a skin makes: screens, popups and the shell, in its own look.
 */
public interface AbstractComponentFactory {

    /**
     * A screen for a description type and decor; null when the skin has none.
     */
    public CommonScreen create(String type, String decor);

    /**
     * A fixed screen is picked by its ContentScreenType, plus a free-form param whose meaning is
     * left to the skin.
     */
    public ContentScreen createScreen(ContentScreenType type, String param);

    public ComplexLockScreen createLockScreen();

    public DialogScreen createDialog(DialogType type, String text, int timeout, DisplayedUserCase[] buttons, UserCase defaultCase);

    /**
     * Variant that builds the dialog from a DialogAction of the input model instead of from
     * separate arguments.
     */
    public DialogScreen createDialog(DialogAction action);

    public DialogScreen createCompleteDialog(DialogType type, String text, int timeout, DisplayedUserCase[] buttons, UserCase defaultCase);

    public DialogScreen createPayoutDialog(DialogType type, String text, int timeout, DisplayedUserCase[] buttons, UserCase defaultCase, Service payoutTarget);

    public CustomPanel createDialogPanel(String code);

    public WaitScreen createWaitScreen(String msg);

    public WaitScreen createWaitScreen(String decor, String msg);

    public MenuScreen createMenu();

    public Shell createShell();

    public Color getBackGroundColor();

    public String getSkinCode();

    public ImageStore getImageStore();

    /**
     * Reads the skin's options; called once, when the factory is made.
     */
    public void loadPreferences();
}
