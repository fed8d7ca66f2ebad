package ru.torteza.module;

import java.util.Map;

/**
 * Hands the payment over to another service (by its id) with optional initial data.
 */
public interface RedirectProxy {

    void redirect(int serviceId, Map<String, Object> data);
}
