package ru.torteza.module;

/**
 * Told the type of each module that becomes current.
 */
public interface ModuleTypeListener {

    void onChange(int moduleType);
}
