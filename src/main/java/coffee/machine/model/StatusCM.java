/*
 * Holds one snapshot of the coffee machine state, built either from a parsed status answer or
 * directly from six values, as when a timed-out wait is recorded with mode -1. Only mode and error
 * code are read back by getters. toString turns the mode, status and error codes into names
 * through CMM, CMS and CME for logging.
 */
package coffee.machine.model;

import coffee.machine.model.Answer.StatusCMAnswer;
import coffee.machine.model.code.CME;
import coffee.machine.model.code.CMM;
import coffee.machine.model.code.CMS;

/**
 * State of the coffee machine from one status poll. Mode -1 (CMM.TIMEOUT) marks a wait that ran
 * out.
 */
public class StatusCM {
    private int mode;
    private int status;
    private int statusError;
    private double temperature;
    private int drink;
    private int countDrink;

    public StatusCM(StatusCMAnswer answer) {
        // Delegates to the value constructor so both ways of building fill the fields in one
        // place.
        this(answer.getMode(), answer.getStatus(), answer.getStatusError(), answer.getTemperature(),
                answer.getDrink(), answer.getCountDrink());
    }

    public StatusCM(int mode, int status, int statusError, double temperature, int drink, int countDrink) {
        this.mode = mode;
        this.status = status;
        this.statusError = statusError;
        this.temperature = temperature;
        this.drink = drink;
        this.countDrink = countDrink;
    }

    public int getMode() {
        return mode;
    }

    public int getStatusError() {
        return statusError;
    }

    @Override
    public String toString() {
        return "StatusCM{" + "mode=" + CMM.getString(mode) + ", status=" + CMS.getString(status)
                + ", statusError=" + CME.getString(statusError) + ", temperature=" + temperature
                + ", drink=" + drink + ", countDrink=" + countDrink + '}';
    }
}
