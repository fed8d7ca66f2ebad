/*
 * Holds one recipe ingredient as values set only in the constructor: an ingredient number, an id,
 * a fractional amount, two delays and a water amount. It is Serializable, so it can be carried
 * inside a Drink's ingredient list.
 */
package coffee.machine.model;

public class Ingredient implements java.io.Serializable {

    private int ingredient;
    private int id;
    private double amount;
    private int delayMixer;
    private int delayNext;
    private int amountWater;

    public int getIngredient() {
        return ingredient;
    }

    public double getAmount() {
        return amount;
    }

    public int getDelayMixer() {
        return delayMixer;
    }

    public int getDelayNext() {
        return delayNext;
    }

    public int getAmountWater() {
        return amountWater;
    }
    
    public int getId(){
        return id;
    }

    /**
     * Arguments are stored as given, with no range checks, so negative delays or amounts pass
     * through unchanged.
     */
    public Ingredient(int ingredient, int id, double amount, int delayMixer, int delayNext, int amountWater) {
        this.ingredient = ingredient;
        this.id = id;
        this.amount = amount;
        this.delayMixer = delayMixer;
        this.delayNext = delayNext;
        this.amountWater = amountWater;
    }

    @Override
    public String toString() {
        return "Ingredient{"
                + "ingredient=" + ingredient + ", id=" + id + ", amount=" + amount + ", delayMixer=" 
                + delayMixer + ", delayNext=" + delayNext + ", amountWater=" + amountWater + '}';
    }
}
