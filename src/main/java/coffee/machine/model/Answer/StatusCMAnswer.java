/*
 * Unpacks a status reply: slot 0 goes to the Answer base, then slots 2 to 7 become the mode,
 * status, error status, temperature, current drink and drink count. The array therefore needs at
 * least eight elements.
 */
package coffee.machine.model.Answer;

public class StatusCMAnswer extends Answer {
    private int mode;
    private int status;
    private int statusError;
    private int temperature;
    private int drink;
    private int countDrink;
    
    public StatusCMAnswer(int[] answer) {
        super(answer[0]);
        // Here the mode sits in slot 2, while the mode-change reply keeps it in slot 3, after a
        // block code.
        mode = answer[2];
        status = answer[3];
        statusError = answer[4];
        temperature = answer[5];
        drink = answer[6];
        countDrink = answer[7];
    }

    public int getMode() {
        return mode;
    }

    public int getStatus() {
        return status;
    }

    public int getStatusError() {
        return statusError;
    }

    public int getTemperature() {
        return temperature;
    }

    public int getDrink() {
        return drink;
    }

    public int getCountDrink() {
        return countDrink;
    }
}
