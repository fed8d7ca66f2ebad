/*
 * Adds main-menu navigation and module store access to the input module context.
 */
package ru.torteza.app.context;

import ru.torteza.module.ModuleStore;

public interface ApplicationContext extends InputModuleContext {
    void toMainMenu();

    void toMainMenu(int targetId);

    void toMainMenuGroup(int label);

    ModuleStore getModuleStore();
}
