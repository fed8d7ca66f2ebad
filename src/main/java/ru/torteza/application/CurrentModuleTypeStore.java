package ru.torteza.application;

import ru.torteza.module.ModuleTypeListener;

/**
 * Хранит тип текущего модуля (-1, пока модуль не выбран).
 */
public class CurrentModuleTypeStore implements ModuleTypeListener {

    private static final CurrentModuleTypeStore instance = new CurrentModuleTypeStore();

    private volatile int moduleType = -1;

    private CurrentModuleTypeStore() {
    }

    public static CurrentModuleTypeStore getInstance() {
        return instance;
    }

    @Override
    public void onChange(int moduleType) {
        this.moduleType = moduleType;
    }

    public int getModuleType() {
        return moduleType;
    }
}
