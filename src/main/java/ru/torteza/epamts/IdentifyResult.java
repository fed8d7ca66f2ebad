/*
 * Holds the result of an identify request: a success flag, a region, a context id and lists of
 * plan and service offers.
 */
package ru.torteza.epamts;

import java.util.List;

public class IdentifyResult {

    private boolean result;
    private String region;
    /**
     * Neither constructor sets this, so it stays 0 until setContextId is called.
     */
    private long contextId;
    private List<Offer> plans;
    private List<Offer> services;

    /**
     * Leaves region, plans and services null; use it for a result that carries only the flag.
     */
    public IdentifyResult(boolean result) {
        this.result = result;
    }

    public IdentifyResult(boolean result, String region, List<Offer> plans, List<Offer> services) {
        this.result = result;
        this.region = region;
        this.plans = plans;
        this.services = services;
    }

    public long getContextId() {
        return contextId;
    }

    public void setContextId(long contextId) {
        this.contextId = contextId;
    }

    public void setPlans(List<Offer> plans) {
        this.plans = plans;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public void setServices(List<Offer> services) {
        this.services = services;
    }

    public List<Offer> getPlans() {
        return plans;
    }

    public String getRegion() {
        return region;
    }

    public boolean isResult() {
        return result;
    }

    public List<Offer> getServices() {
        return services;
    }

    @Override
    public String toString() {
        return "IdentifyResult{" + "result=" + result + ",region=" + region + ",contextId=" + contextId + ",plans=" + plans + ",services=" + services + '}';
    }

}
