/*
 * Builds a topping reply from an int array, with slots 2 to 5 giving the result, id, count and
 * cost, plus a name passed separately.
 */
package coffee.machine.model.Answer;

public class ToppingAnswer extends Answer {
    private int result;
    private int id;
    private int count;
    private int cost;
    private String name;

    public ToppingAnswer(int[] command, String name) {
        super(command[0]);
        result = command[2];
        id = command[3];
        count = command[4];
        cost = command[5];
        // A null name becomes "-", and any other name has surrounding whitespace trimmed, so
        // getName never returns null.
        this.name = name == null ? "-" : name.trim();
    }

    public int getResult() {
        return result;
    }

    public int getId() {
        return id;
    }

    public int getCount() {
        return count;
    }

    public int getCost() {
        return cost;
    }

    public String getName() {
        return name;
    }
}
