/*
 * Listens for module and service changes and resets BannerManager's banners when either changes. A
 * module change resets only when the type differs from the last one seen; any service notification
 * resets unconditionally. A static default instance can be registered for code that has no direct
 * reference.
 */
package ru.torteza.system.util;

import org.apache.log4j.Logger;

import ru.torteza.gui.screen.content.banner.BannerManager;
import ru.torteza.gui.screen.shell.Shell;
import ru.torteza.module.ModuleTypeListener;
import ru.torteza.module.utils.managerpl.ServiceIdListener;

/**
 * Следит за сменой модуля и услуги для баннеров оболочки: при уходе с экрана смена его баннеров
 * останавливается (баннеры нового экрана ставит сам экран).
 */
public class BannerNotifier implements ModuleTypeListener, ServiceIdListener {

    /**
     * Null until setDefaultInstance is called.
     */
    private static BannerNotifier defaultInstance;

    private final Logger log = Logger.getLogger("gui");
    private final Shell shell;
    /**
     * Starts at -1, so the first notification with any other type resets the banners.
     */
    private int moduleType = -1;

    public BannerNotifier(Shell shell) {
        this.shell = shell;
    }

    public static BannerNotifier getDefaultInstance() {
        return defaultInstance;
    }

    public static void setDefaultInstance(BannerNotifier instance) {
        defaultInstance = instance;
    }

    @Override
    public void onChange(int moduleType) {
        // Repeated notifications for the same module do nothing, so the current banners keep
        // running.
        if (this.moduleType != moduleType) {
            log.debug("Module changed " + this.moduleType + " -> " + moduleType + ", reset banners of " + shell);
            this.moduleType = moduleType;
            BannerManager.getInstance().reset();
        }
    }

    @Override
    public void onServiceIdChange(int idService) {
        log.debug("Service " + idService + ", reset banners");
        // No comparison with the previous service: every notification resets.
        BannerManager.getInstance().reset();
    }
}
