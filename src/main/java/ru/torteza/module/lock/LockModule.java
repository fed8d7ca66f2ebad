/*
 * Lock module contract: a Module that can be started.
 */
package ru.torteza.module.lock;

import ru.torteza.module.Module;

public interface LockModule extends Module {
    
    /**
     * Start lock module.
     */
    void start();
    
}
