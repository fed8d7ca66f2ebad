/*
 * Serializable JAXB bean carrying environment risk factors as string key/value pairs, sent through
 * SecurityInterface.sendEnvRiskFactors.
 */
package ru.torteza.srv.api.security;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Факторы риска окружения терминала.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class EnvRiskFactors implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set; the accessors hand the same HashMap in and out without copying.
     */
    private java.util.HashMap<String, String> factors;

    public EnvRiskFactors() {
    }

    public java.util.HashMap<String, String> getFactors() {
        return factors;
    }

    public void setFactors(java.util.HashMap<String, String> factors) {
        this.factors = factors;
    }
}
