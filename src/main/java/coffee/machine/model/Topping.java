/*
 * Stores a topping's result, id, count, cost and name, either as an empty default or copied from a
 * topping reply.
 */
package coffee.machine.model;

import coffee.machine.model.Answer.ToppingAnswer;

public class Topping implements java.io.Serializable {
    private int result;
    private int id;
    private int count;
    private int cost;
    private String name;

    /**
     * The default has all numbers at zero and an empty name, which is what a new Drink holds
     * before a topping is set.
     */
    public Topping() {
        result = 0;
        id = 0;
        count = 0;
        cost = 0;
        name = "";
    }

    /**
     * Copies the reply's values; ToppingAnswer has already replaced a null name with "-" or
     * trimmed it, so the name is never null here.
     */
    public Topping(ToppingAnswer ans) {
        result = ans.getResult();
        id = ans.getId();
        count = ans.getCount();
        cost = ans.getCost();
        name = ans.getName();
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

    public int getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "Topping{" + "id=" + id + ", result=" + result + ", count=" + count + ", cost=" + cost + ", name=" + name + '}';
    }
}
