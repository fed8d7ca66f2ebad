/*
 * A Task that loads the mobile input module, the universal forms and a fixed list of common
 * screens in execute. The message shown while it runs comes from an i18n key. onResult then goes
 * to the main menu and, when the start module property is ADMIN, opens the admin provider.
 */
package ru.torteza.system.util;

import i18n.B;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.configuration.SystemProp;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.task.Task;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.module.input.InputModuleFactory;
import ru.torteza.module.input.universal.FormHelper;
import ru.torteza.provider.ProviderType;

/**
 * Предварительная загрузка модулей, форм и экранов
 */
public class PreloaderTask implements Task {

    private ApplicationContext context;

    public PreloaderTask(ApplicationContext context) {
        this.context = context;
    }

    @Override
    public String getMessage() {
        return B.get("Reference.preloading.wait");
    }

    @Override
    public Object execute() {
        // Each call is made only for its loading side effect, and its return value is dropped. An
        // exception skips the remaining loads silently, and execute still returns normally.
        try {
            InputModuleFactory.getModule(ProviderType.Mobile);
            FormHelper.tryPreloadForms();
            CommonScreenStore.getScreen("barcode");
            CommonScreenStore.getScreen("communal");
            CommonScreenStore.getScreen("communal-counter");
            CommonScreenStore.getScreen("confirm");
            CommonScreenStore.getScreen("confirm-communal");
            CommonScreenStore.getScreen("digital");
            CommonScreenStore.getScreen("digital-diff");
            CommonScreenStore.getScreen("info");
            CommonScreenStore.getScreen("info-context");
            CommonScreenStore.getScreen("letter");
            CommonScreenStore.getScreen("search-provider");
            CommonScreenStore.getScreen("selector");
            CommonScreenStore.getScreen("sum");
            CommonScreenStore.getScreen("table");
        } catch (Exception e) {
            // ошибки предзагрузки игнорируются
        }
        return null;
    }

    @Override
    public void onResult(Object object) {
        // The main menu is shown first, and the admin provider opens after it only for ADMIN.
        // Putting the literal first makes the match case-sensitive and null-safe.
        context.toMainMenu();
        if("ADMIN".equals(SystemProp.getStartModule()))
            AppEnvironment.getInstance().open(ProviderType.AdminProvider);
    }
}
