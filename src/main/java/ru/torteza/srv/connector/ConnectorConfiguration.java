/*
 * Holds a connector type and its string parameters. The constructor copies the given entries into
 * a map of its own, so later changes to the caller's map are not seen here.
 */
package ru.torteza.srv.connector;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Настройки коннектора: тип и параметры (point, private-key, public-key, server, port, http-port,
 * scheme, timeout).
 */
public class ConnectorConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;
    private Map<String, String> params = new HashMap<String, String>();

    /**
     * A null params map leaves the parameter map empty rather than null.
     */
    public ConnectorConfiguration(String type, Map<String, String> params) {
        this.type = type;
        if (params != null) {
            this.params.putAll(params);
        }
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the internal map itself, so edits through it change this configuration.
     */
    public Map<String, String> getParams() {
        return params;
    }
}
