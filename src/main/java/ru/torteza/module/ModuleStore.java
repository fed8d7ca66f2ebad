/*
 * Holds the current module and tells every registered listener the type of each non-null module
 * set.
 */
package ru.torteza.module;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Holds the current module and tells the listeners the type of every module set.
 */
public class ModuleStore {

    private static final Logger log = Logger.getLogger("gui");

    /**
     * Copy-on-write, so listeners can be added during a notification loop.
     */
    private final List<ModuleTypeListener> listeners = new CopyOnWriteArrayList<ModuleTypeListener>();

    /**
     * Volatile, so other threads see the latest module.
     */
    private volatile Module module;

    public Module getModule() {
        return module;
    }

    public void setModule(Module module) {
        this.module = module;
        // Null clears the current module with no notification.
        if (module == null) {
            return;
        }
        int type = module.getType();
        for (ModuleTypeListener listener : listeners) {
            try {
                listener.onChange(type);
            } catch (Exception ex) {
                log.error("Module type listener failed: " + listener.getClass().getName(), ex);
            }
        }
    }

    public void addListener(ModuleTypeListener listener) {
        // Null and duplicate listeners are ignored.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
}
