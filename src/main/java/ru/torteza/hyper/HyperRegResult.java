/*
 * Immutable pair of a success flag and a template string returned by a registration step.
 */
package ru.torteza.hyper;

public class HyperRegResult {
    private boolean result;
    private String template;

    public HyperRegResult(boolean result, String template) {
        this.result = result;
        this.template = template;
    }

    public boolean isResult() {
        return result;
    }

    public String getTemplate() {
        return template;
    }

    @Override
    public String toString() {
        return "HyperRegResult{result=" + result + ",template=" + template + '}';
    }

}
