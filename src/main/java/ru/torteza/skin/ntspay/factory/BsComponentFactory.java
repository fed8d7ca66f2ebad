/*
 * Supplies the components of one GUI skin by mapping screen type strings, dialog types,
 * wait-screen decors and panel codes to skin-specific classes, and returns null for keys it does
 * not recognise. loadPreferences creates the image store and then reads the messages bundle and
 * params.properties from the skin folder. It writes the skin code, colours and information service
 * id into static BsConstants fields, the fonts into the FontFactory singleton, and the menu
 * options into this instance's fields. createMenu reads those instance fields, so it sees the
 * configured values only when called after loadPreferences. If loading fails, the error is logged
 * and all four fonts fall back to the Swing label font, while any settings applied before the
 * failure stay in place.
 */
package ru.torteza.skin.ntspay.factory;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Properties;

import javax.swing.UIManager;

import org.apache.log4j.Logger;

import ru.torteza.gui.bundle.FileControl;
import ru.torteza.gui.factory.AbstractComponentFactory;
import ru.torteza.gui.factory.ContentScreenType;
import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.gui.screen.content.menu.MenuScreen;
import ru.torteza.gui.screen.popup.cbc.BasePinCodeScreen;
import ru.torteza.gui.screen.popup.dialog.BaseDialog;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.DisplayedUserCase;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.advanced.AdvancedBaseDialog;
import ru.torteza.gui.screen.popup.dialog.custom.CustomPanel;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui.screen.shell.Shell;
import ru.torteza.gui.utils.ImageStore;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.custom.ComplexLockScreen;
import ru.torteza.input.model.advanced.actions.dialog.DialogAction;
import ru.torteza.reference.service.Service;
import ru.torteza.skin.ntspay.BsConstants;
import ru.torteza.skin.ntspay.BsImageStore;
import ru.torteza.skin.ntspay.bundle.FontFactory;
import ru.torteza.skin.ntspay.bundle.bb;
import ru.torteza.skin.ntspay.content.screen.BsComplexLockScreen;
import ru.torteza.skin.ntspay.content.screen.menu.BsMenuScreen;
import ru.torteza.skin.ntspay.content.universal.BsCardInfoScreen;
import ru.torteza.skin.ntspay.content.universal.BsCardsSumConfirmScreen;
import ru.torteza.skin.ntspay.content.universal.BsCommonConfirmScreen;
import ru.torteza.skin.ntspay.content.universal.BsCommonSumScreenB;
import ru.torteza.skin.ntspay.content.universal.BsCommonSumScreenC;
import ru.torteza.skin.ntspay.content.universal.BsCommonSumScreenCredit;
import ru.torteza.skin.ntspay.content.universal.BsCommonSumScreenD;
import ru.torteza.skin.ntspay.content.universal.BsCommonSumScreenE;
import ru.torteza.skin.ntspay.content.universal.BsCommonSumScreenF;
import ru.torteza.skin.ntspay.content.universal.BsCommonSumScreenG;
import ru.torteza.skin.ntspay.content.universal.BsDigitalDiffScreen;
import ru.torteza.skin.ntspay.content.universal.BsInfoCoffeeCommonScreen;
import ru.torteza.skin.ntspay.content.universal.BsInfoCoffeeIngredientsScreen;
import ru.torteza.skin.ntspay.content.universal.BsInfoCoffeeToppingScreen;
import ru.torteza.skin.ntspay.content.universal.BsInfoContextCommonScreen;
import ru.torteza.skin.ntspay.content.universal.BsInfoSnackCountScreen;
import ru.torteza.skin.ntspay.content.universal.BsNumericCommonScreen;
import ru.torteza.skin.ntspay.content.universal.BsSelectorCoffeeCommonScreen;
import ru.torteza.skin.ntspay.content.universal.BsSelectorCommonScreen;
import ru.torteza.skin.ntspay.content.universal.BsSelectorSnackScreen;
import ru.torteza.skin.ntspay.content.universal.BsUniversalCommonScreen;
import ru.torteza.skin.ntspay.popup.panel.BsAdvtCustomPanel;
import ru.torteza.skin.ntspay.popup.panel.BsCalibratePanel;
import ru.torteza.skin.ntspay.popup.panel.BsCoffeeWaitFinalScreen;
import ru.torteza.skin.ntspay.popup.panel.BsCoffeeWaitScreen;
import ru.torteza.skin.ntspay.popup.panel.BsCommissionPanel;
import ru.torteza.skin.ntspay.popup.panel.BsCompletePanel;
import ru.torteza.skin.ntspay.popup.panel.BsCollectorPasswordPanel;
import ru.torteza.skin.ntspay.popup.panel.BsDialogCoffeePanel;
import ru.torteza.skin.ntspay.popup.panel.BsDialogPanel;
import ru.torteza.skin.ntspay.popup.panel.BsPinCodePanel;
import ru.torteza.skin.ntspay.popup.panel.BsPopularServicesPanel;
import ru.torteza.skin.ntspay.popup.panel.BsWaitScreen;
import ru.torteza.skin.ntspay.popup.panel.FinalCoffePanel;
import ru.torteza.skin.ntspay.shell.BsShell;
import ru.torteza.system.util.FontLoader;
import ru.torteza.system.util.PathUtils;

public class BsComponentFactory implements AbstractComponentFactory {
    /**
     * Loading progress and errors from loadByFolder are written to the "gui" logger.
     */
    private Logger log = Logger.getLogger("gui");
    /**
     * Set from screen.menu.button.state.visible and passed to BsMenuScreen by createMenu.
     */
    private boolean showStateButton = true;
    /**
     * Set from screen.menu.button.hot.fill and passed to BsMenuScreen by createMenu.
     */
    private boolean addHotToMax = true;
    private String faceType;
    /**
     * Holds the screen.sum.default value, or null when the key is absent.
     */
    private String sumType;
    /**
     * Set to true only when screen.numeric.custom is "true" in any case, and false otherwise.
     */
    private boolean customNumeric;

    /**
     * Branch order matters because the prefix tests run before later exact tests. For example,
     * "Selector-Main" lower-cases to "selector-main" and reaches the selector prefix branch,
     * giving BsSelectorCommonScreen. "Sum" matches no branch, since the sum tests are exact and
     * case-sensitive, so it returns null.
     */
    @Override
    public CommonScreen create(String type, String decor) {
        if (type == null) return null;
        // Prefix checks lower-case the type first, while exact matches below are case-sensitive. A
        // null type returns null, and so does any type that matches no branch.
        if (type.toLowerCase().startsWith("letter") || type.toLowerCase().startsWith("group")) {
            // Covers any type beginning with letter or group in any case, such as "LETTER-A" or
            // "group1".
            return new BsUniversalCommonScreen();
        } else
        if ("digital".equals(type) || type.toLowerCase().startsWith("numeric")) {
            return new BsNumericCommonScreen();
        } else
        if ("selector-coffee".equals(type)) {
            return new BsSelectorCoffeeCommonScreen();
        }
        // The prefix test also catches variants such as "Confirm-Pay", so no later branch can be
        // reached by a type starting with confirm.
        if ("confirm".equals(type) || type.toLowerCase().startsWith("confirm")) {
            return new BsCommonConfirmScreen();
        } else
        if ("sum".equals(type)) {
            return new BsCommonSumScreenC();
        } else
        if ("sum-comunal".equals(type)) {
            return new BsCommonSumScreenD();
        } else
        if ("sum-trade".equals(type)) {
            return new BsCommonSumScreenB();
        } else
        if ("sum-coffee".equals(type)) {
            return new BsCommonSumScreenE();
        } else
        if ("sum-orange".equals(type)) {
            return new BsCommonSumScreenF();
        } else
        if ("sum-important".equals(type)) {
            return new BsCommonSumScreenG();
        } else
        if ("sum-credit".equals(type)) {
            return new BsCommonSumScreenCredit();
        } else
        if ("info".equals(type) || "info-context".equals(type)) {
            return new BsInfoContextCommonScreen();
        } else
        if ("coffee-info".equals(type)) {
            return new BsInfoCoffeeIngredientsScreen();
        } else
        if ("coffee-info-topping".equals(type)) {
            return new BsInfoCoffeeToppingScreen();
        } else
        if ("info-coffee-bonus".equals(type)) {
            return new BsInfoCoffeeCommonScreen();
        } else
        if ("selector-snack".equals(type)) {
            return new BsSelectorSnackScreen();
        } else
        if ("snack-count".equals(type)) {
            return new BsInfoSnackCountScreen();
        } else
        if ("selector".equals(type) || type.toLowerCase().startsWith("selector")) {
            return new BsSelectorCommonScreen();
        } else
        if ("card/info".equals(type)) {
            return new BsCardInfoScreen(decor);
        } else
        if ("cards-sum-confirm".equals(type)) {
            return new BsCardsSumConfirmScreen();
        } else
        if ("digital-diff".equals(type)) {
            return new BsDigitalDiffScreen();
        } else
        // Types the preloader asks for and scenarios may name: the skin's field screens show them.
        if ("communal".equals(type) || "search-provider".equals(type) || "barcode".equals(type)) {
            return new BsUniversalCommonScreen();
        } else
        if ("communal-counter".equals(type)) {
            return new BsNumericCommonScreen();
        } else
        if ("table".equals(type)) {
            return new BsCommonConfirmScreen();
        }
        return null;
    }

    /**
     * Returns null for every type and param.
     */
    @Override
    public ContentScreen createScreen(ContentScreenType type, String param) {
        return null;
    }

    @Override
    public ComplexLockScreen createLockScreen() {
        return new BsComplexLockScreen();
    }

    /**
     * The panel choice depends only on type. text, timeout, buttons and defaultCase go to
     * BaseDialog unchanged.
     */
    @Override
    public DialogScreen createDialog(DialogType type, String text, int timeout, DisplayedUserCase[] buttons, UserCase defaultCase) {
        // Only the Custom type gets the coffee panel; every other type uses the standard dialog
        // panel.
        if (type == DialogType.Custom) {
            return new BaseDialog(new BsDialogCoffeePanel(), type, text, timeout, buttons, defaultCase);
        } else {
            return new BaseDialog(new BsDialogPanel(), type, text, timeout, buttons, defaultCase);
        }
    }

    /**
     * Always uses the standard dialog panel, whatever the action holds.
     */
    @Override
    public DialogScreen createDialog(DialogAction action) {
        return new AdvancedBaseDialog(new BsDialogPanel(), action);
    }

    /**
     * Same result as the two-argument version with a decor it does not recognise.
     */
    @Override
    public WaitScreen createWaitScreen(String msg) {
        return new BsWaitScreen(msg);
    }

    @Override
    public WaitScreen createWaitScreen(String decor, String msg) {
        // Unknown or null decor falls back to the standard wait screen.
        if ("coffee".equals(decor)) {
            return new BsCoffeeWaitScreen(msg);
        } else if ("coffee-final".equals(decor)) {
            return new BsCoffeeWaitFinalScreen(msg);
        } else {
            return new BsWaitScreen(msg);
        }
    }

    @Override
    public MenuScreen createMenu() {
		// Uses the values read by loadByFolder. Before loadPreferences runs, both flags are true
		// and faceType is null.
		return new BsMenuScreen(showStateButton, addHotToMax, faceType);
    }

    @Override
    public Shell createShell() {
        return new BsShell();
    }

    /**
     * Returns a fixed colour built anew on each call. It does not follow the color.background
     * setting, which goes to BsConstants.backColor.
     */
    @Override
    public Color getBackGroundColor() {
        return new Color(109, 207, 246);
    }

    /**
     * Reads the static field at call time, so after loadPreferences it returns the code from
     * params.properties if one was set.
     */
    @Override
    public String getSkinCode() {
        return BsConstants.SkinCode;
    }

	@Override
    public ImageStore getImageStore() {
		return BsImageStore.getInstance();
	}

    /**
     * The image store is created before the options are read, so it exists even when loadByFolder
     * fails.
     */
    @Override
    public void loadPreferences() {
        // The image store and the options folder are both keyed by the same folder name, "ntspay".
        BsImageStore.createInstance("ntspay");
        loadByFolder("ntspay");
    }

    /**
     * Each setting is applied as soon as it is read. An exception partway through therefore leaves
     * the earlier settings applied and the later ones at their previous values. For example, a
     * missing params.properties throws FileNotFoundException after bb.control has been replaced,
     * so the skin code, colours and flags stay unchanged and only the fonts are reset by the catch
     * block.
     */
    protected void loadByFolder(String folderName) {
        Properties p = new Properties();
        try {
            log.info("Пробую загрузить опции скина...");
            // The message bundle is read from img/<folder>/messages under the application home.
            bb.control = new FileControl(new File(PathUtils.getAppHome(), "/img/"+folderName+"/messages/"));
            // The bundle locale is the JVM default locale, not a value from the skin options.
            bb.setLocale(Locale.getDefault());
            // The file is read as UTF-8 through a reader, unlike Properties.load on a raw stream,
            // which assumes ISO-8859-1.
            FileInputStream in = new FileInputStream(PathUtils.getAppHome() + File.separator + "img" + File.separator + folderName + File.separator + "params.properties");
            try {
                p.load(new InputStreamReader(in, "utf-8"));
            } finally {
                // Closing in finally releases the file handle even when load throws.
                in.close();
            }
            log.info("загружено");
            // The "code" key overrides the skin code that getSkinCode returns.
            String prop = p.getProperty("code");
            // A missing or empty code keeps the current BsConstants.SkinCode.
            if (prop != null && !prop.isEmpty()) {
                log.info("код скина: " + prop);
                BsConstants.SkinCode = prop;
            } else {
                log.info("код скина не найден");
            }
            // One key sets both the regular and the action text colour. The action colour can be
            // replaced again further down.
            Color color = loadColor(p, "color.text.regular");
            if (color != null) {
                log.info("Установлен цвет текста: "+color);
                BsConstants.textColor = color;
                BsConstants.actionTextColor = color;
            } else {
                log.info("цвет текста не найден");
            }

            // One setting drives all three blue text variants.
            color = loadColor(p, "color.text.blue");
            if (color != null) {
                log.info("Установлен цвет текста blue: "+color);
                BsConstants.textColorBlue = color;
                BsConstants.textColorBlue1 = color;
                BsConstants.textColorBlue2 = color;
            } else {
                log.info("цвет текста не найден");
            }
            // This runs after the regular text colour, which also set actionTextColor. A dedicated
            // action colour therefore overrides it, and without one, action text follows the
            // regular colour.
            color = loadColor(p, "color.text.action.regular");
            if (color != null) {
                log.info("Установлен цвет текста на action кнопках: " + color);
                BsConstants.actionTextColor = color;
            } else {
                log.info("цвет текста на action кнопках не найден");
            }
            // The border colour is kept separate from the text colour, so setting one leaves the
            // other at its current value.
            color = loadColor(p, "color.text.regular.border");
            if (color != null) {
                log.info("Установлен цвет рамки текста: "+color);
                BsConstants.textBorderColor = color;
            } else {
                log.info("цвет рамки текста не найден");
            }
            color = loadColor(p, "color.text.red");
            if (color != null) {
                log.info("Установлен красный цвет текста: " + color);
                BsConstants.textColorRed = color;
            } else {
                log.info("красный цвет текста не найден");
            }
            color = loadColor(p, "color.text.red.border");
            if (color != null) {
                log.info("Установлен цвет рамки красного текста: " + color);
                BsConstants.textBorderColorRed = color;
            } else {
                log.info("красный цвет рамки красного текста не найден");
            }
            // This updates BsConstants.backColor only. getBackGroundColor keeps returning its
            // fixed value.
            color = loadColor(p, "color.background");
            if (color != null) {
                log.info("Установлен фона: "+color);
                BsConstants.backColor = color;
            } else {
                log.info("цвет фона не найден");
            }
            
            // Unlike the other colours, panel.background is applied without any log line, whether
            // it is found or not.
            color = loadColor(p, "panel.background");
            if (color != null) {
                BsConstants.panelColor = color;
            }

            color = loadColor(p, "color.dialog.text");
            if (color != null) {
                log.info("Установлен текста диалога: " + color);
                BsConstants.dialogTextColor = color;
            } else {
                log.info("цвет текста диалога не найден");
            }

            // Only "true", in any case, enables these flags. A missing key defaults to true, but
            // any other value turns the flag off.
            String payStateVisible = p.getProperty("screen.menu.button.state.visible", "true");
            showStateButton = Boolean.parseBoolean(payStateVisible);
            addHotToMax = Boolean.parseBoolean(p.getProperty("screen.menu.button.hot.fill", "true"));
            // May be null when the key is absent; createMenu passes it on as is.
            faceType = p.getProperty("face");
            log.info("Face screen type: " + faceType);
            // Like faceType, this stays null when the key is absent.
            sumType = p.getProperty("screen.sum.default");
            log.info("Sum screen type: " + sumType);

            // A non-numeric id leaves infoServiceId unchanged. A missing key sets it to 0.
            try {
                BsConstants.infoServiceId = Integer.parseInt(p.getProperty("information.service.id", "0"));
            } catch (Exception ign) {
            }

            // Any value other than "external" ignores the font.* keys and loads the fixed Tahoma
            // and Gotham files instead.
            String fontType = p.getProperty("font.type", "external");
            // In external mode each font key falls back to its own default file name. Fonts are
            // loaded in order, so if the bold font fails after the regular one was set, loadFont
            // throws and the catch block replaces all four.
            if ("external".equals(fontType)) {
                FontFactory.getInstance().setRegularFont(loadFont(p.getProperty("font.regular","freesetctt.ttf")));
                FontFactory.getInstance().setBoldFont(loadFont(p.getProperty("font.bold", "freesetcttb.ttf")));
                FontFactory.getInstance().setTahomaFont(loadFont(p.getProperty("font.tahoma.bold", "tahomabd.ttf")));
                FontFactory.getInstance().setGothamFont(loadFont(p.getProperty("font.gotham.bold", "gothamrndb.ttf")));
            } else {
                UIManager.getDefaults().getFont("Label.font");
                // Here the same file is loaded for both the regular and Tahoma slots.
                FontFactory.getInstance().setRegularFont(loadFont("tahoma.ttf"));
                FontFactory.getInstance().setBoldFont(loadFont("tahomabd.ttf"));
                FontFactory.getInstance().setTahomaFont(loadFont("tahoma.ttf"));
                FontFactory.getInstance().setGothamFont(loadFont("gothamrndb.ttf"));
            }

            // A missing key gives parseBoolean(null), which is false.
            customNumeric = Boolean.TRUE.equals(Boolean.parseBoolean(p.getProperty("screen.numeric.custom")));
        } catch (Exception ex) {
            // Any exception from the steps above ends up here, including a font that could not be
            // loaded, a bad bundle folder or a malformed properties file.
            log.error("Ошибка при загрузке опций.", ex);
            // The bold slot gets a bold variant derived from the label font. The Tahoma and Gotham
            // slots get the plain label font.
            Font baseFont = UIManager.getDefaults().getFont("Label.font");
            FontFactory.getInstance().setRegularFont(baseFont);
            FontFactory.getInstance().setBoldFont(baseFont.deriveFont(Font.BOLD));
            FontFactory.getInstance().setTahomaFont(baseFont);
            FontFactory.getInstance().setGothamFont(baseFont);
        }
    }

    /**
     * Returns null for a missing or malformed value, so callers keep their current colour.
     */
    protected Color loadColor(Properties p, String name) {
        String prop = p.getProperty(name);
        if (prop == null) {
            return null;
        }
        // The pattern accepts 0 to 999 per component, with no spaces. "109,207,246" passes, "255,
        // 0, 0" is rejected here, and "300,0,0" passes but makes the Color constructor throw, so
        // it also yields null.
        if (!prop.matches("\\d{1,3},\\d{1,3},\\d{1,3}")) {
            return null;
        }
        // The pattern check above guarantees exactly three numeric parts, so indexes 0 to 2 always
        // exist.
        String[] comp = prop.split(",");
        try {
            // Color rejects components above 255 with an exception, so a value such as "300,0,0"
            // ends in the catch below.
            return new Color(Integer.parseInt(comp[0]), Integer.parseInt(comp[1]), Integer.parseInt(comp[2]));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Builds the same dialog as createDialog, so Custom still gets the coffee panel and every
     * other type gets the standard one.
     */
    @Override
    public DialogScreen createCompleteDialog(DialogType type, String text, int timeout, DisplayedUserCase[] buttons, UserCase defaultCase) {
        return createDialog(type, text, timeout, buttons, defaultCase);
    }

    /**
     * Only "cbc" wraps its panel, putting BsPinCodePanel inside a BasePinCodeScreen. Every other
     * known code returns its panel directly, and the codes are matched exactly and
     * case-sensitively.
     */
    @Override
    public CustomPanel createDialogPanel(String code) {
        // Unknown codes return null.
        if ("cbc".equals(code)) {
            return new BasePinCodeScreen(new BsPinCodePanel());
        } else if ("panel.calibrate".equals(code)) {
            return new BsCalibratePanel();
        } else if ("final.coffee".equals(code)) {
            return new FinalCoffePanel();
        } else if ("advt".equals(code)) {
            return new BsAdvtCustomPanel();
        } else if ("complete".equals(code)) {
            return new BsCompletePanel();
        } else if ("commission".equals(code)) {
            return new BsCommissionPanel();
        } else if ("popular-services".equals(code)) {
            return new BsPopularServicesPanel();
        } else if ("panel.collector.password".equals(code)) {
            return new BsCollectorPasswordPanel();
        }
        return null;
    }

    /**
     * Turns a missing font into an exception so that loadByFolder's catch block can switch every
     * slot to the label font. It logs each step of loading and registration along the way.
     */
    private Font loadFont(String name) {
        log.info("Try to load font: " + name);
        Font f = FontLoader.fromBasePath(name);
        log.info(f == null ? "Can't load font" : "Font loaded " + f.getName());
        // Throwing is what sends loadByFolder into its fallback fonts. Returning null instead
        // would hand null fonts to FontFactory.
        if (f == null) {
            throw new NullPointerException("Can't load font");
        }
        // Registering with the local graphics environment also makes the font findable by family
        // name within this JVM.
        GraphicsEnvironment evn = GraphicsEnvironment.getLocalGraphicsEnvironment();
        // A failed registration is only logged. The font is still returned and used.
        boolean reg = evn.registerFont(f);
        if (reg) {
            log.info("Successfully registered");
        } else {
            log.info("Registration is not successful");
        }
        log.info("Font family: " + f.getFamily());
        log.info("Font name: " + f.getName());
        return f;
    }

    /**
     * Produces the same dialog as createDialog. payoutTarget is not passed to the dialog.
     */
    @Override
    public DialogScreen createPayoutDialog(DialogType type, String text, int timeout, DisplayedUserCase[] buttons, UserCase defaultCase, Service payoutTarget) {
        return createDialog(type, text, timeout, buttons, defaultCase);
    }
}
