/*
 * Shows a local HTML page in an embedded browser. The page is site/<"site" property> under the
 * application home, or index.html when the property is absent. If the path is not a regular file,
 * an error is shown. Otherwise one SiteScreen, created on first use and then reused, navigates to
 * the file's URI and is shown. Its exit button cancels the module.
 */
package ru.torteza.module.input.site;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JPanel;

import chrriis.dj.nativeswing.swtimpl.components.JWebBrowser;
import i18n.B;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.BaseInputModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.system.util.PathUtils;

/**
 * Локальный сайт: страница $APP_HOME/site/&lt;свойство услуги "site"&gt; (по умолчанию index.html)
 * во встроенном браузере, кнопка выхода возвращает в меню.
 */
public class LocalSiteInputModule extends BaseInputModule {

    private SiteScreen screen;

    public LocalSiteInputModule(ApplicationContext context) {
        super(context);
    }

    protected void _start(Environment environment, Restorable parent)
            throws DescriptionException, ModuleInitException {
        String page = environment.getMenuItem().getService().getProperties() == null ? null
                : environment.getMenuItem().getService().getProperties().get("site");
        // No properties map, or no "site" key, falls back to index.html.
        File f = new File(PathUtils.getAppHome() + "/site/" + (page == null ? "index.html" : page));
        // False for a missing path and for a directory, and both show the not-found error.
        if (!f.isFile()) {
            showError(B.get("Module.input.site.notfound", environment.getLocale()));
            return;
        }
        // The screen and its browser are created once and reused by every later start of this
        // module instance.
        if (screen == null) {
            screen = new SiteScreen();
        }
        // The button text is set on each start, so it follows the current locale.
        screen.exit.setText(B.get("DC.button.exit", environment.getLocale()));
        log.info("Open local site: " + f);
        screen.browser.navigate(f.toURI().toString());
        context.showScreen(screen);
    }

    /**
     * Shows the same screen without navigating, so the browser keeps whatever page it was on.
     */
    protected void _restore() {
        context.showScreen(screen);
    }

    private class SiteScreen implements ContentScreen {

        private final JPanel panel = new JPanel(new BorderLayout());
        /**
         * Uses the library's destroyOnFinalization option for the native browser.
         */
        private final JWebBrowser browser = new JWebBrowser(JWebBrowser.destroyOnFinalization());
        private final JButton exit = new JButton();

        private SiteScreen() {
            browser.setBarsVisible(false);
            panel.add(browser, BorderLayout.CENTER);
            panel.add(exit, BorderLayout.SOUTH);
            exit.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Exit ends the module through cancel(null), like the exit action in the other
                    // input modules.
                    cancel(null);
                }
            });
        }

        public JPanel getPanel() {
            return panel;
        }

        public void afterShow() {
        }

        public void afterHide() {
        }
    }
}
