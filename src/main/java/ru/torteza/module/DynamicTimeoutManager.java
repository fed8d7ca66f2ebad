package ru.torteza.module;

import ru.torteza.app.configuration.AppDefaults;

/**
 * Timeouts read from params.properties on every call ("Module.timeout.&lt;type&gt;"), so a changed
 * setting takes effect without restart; the default one otherwise.
 */
public class DynamicTimeoutManager extends TimeoutManager {

    @Override
    public int getTimeout(int moduleType) {
        return AppDefaults.getInstance().getIntegerValue("Module.timeout." + moduleType, super.getTimeout(moduleType));
    }
}
