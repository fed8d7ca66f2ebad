/*
 * Represents one drink built from a recipe reply. It copies the reply's number, sugar, mixer,
 * ingredients, recipe topping, price, names and id, then keeps mutable selections such as
 * availability, sugar and an added topping. The constructor derives two values: a price divided by
 * 100 and a needSugar flag set when sugar is -1. It is Serializable, so its list and topping must
 * hold serializable objects, which Ingredient and Topping are.
 */
package coffee.machine.model;

import coffee.machine.model.Answer.GetRecipeAnswer;

import java.util.List;

public class Drink implements java.io.Serializable {

    private int number;
    private int sugar;
    private boolean needSugar;
    private int mixer;
    private boolean available;
    private List<Ingredient> ingredients;
    /**
     * This is the topping number from the recipe. It is kept apart from addToppingNo, which is
     * never set by the constructor, so it starts at 0 until setAddToppingNo is called.
     */
    private int toppingByRecipe;
    private int addToppingNo;
    private Topping addTopping;
    private double cost;
    private String nameDrink;
    private String fullNameDrink;
    private int id;

    public Drink(GetRecipeAnswer answer) {
        number = answer.getDrink();
        sugar = answer.getAmountSugar();
        mixer = answer.getIsMixer();
        ingredients = answer.getIngredients();
        toppingByRecipe = answer.getToppingNo();
        // Dividing by 100.0 rather than 100 keeps the fraction: a recipe cost of 250 becomes 2.5,
        // where integer division would give 2.
        cost = answer.getCost() / 100.0;
        nameDrink = answer.getNameDrink();
        fullNameDrink = answer.getFullNameDrink();
        // Every new drink starts unavailable until setAvailable(true) is called.
        available = false;
        // needSugar is true only when the recipe sugar is -1 and is fixed here; later setSugar
        // calls do not change it.
        needSugar = sugar == -1;
        id = answer.getId();
        // A default Topping with id 0 and an empty name gives addTopping a non-null starting
        // value; toString calls addTopping.getId(), so setAddTopping must not pass null.
        addTopping = new Topping();
    }

    public boolean isNeedSugar() {
        return needSugar;
    }

    public double getCost() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public String getNameDrink() {
        return nameDrink;
    }

    public void setNameDrink(String nameDrink) {
        this.nameDrink = nameDrink;
    }

    public String getFullNameDrink() {
        return fullNameDrink;
    }

    public void setFullNameDrink(String fullNameDrink) {
        this.fullNameDrink = fullNameDrink;
    }

    public int getNumber() {
        return number;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getSugar() {
        return sugar;
    }

    public int getToppingNoByRecipe() {
        return toppingByRecipe;
    }

    public int getAddToppingNo() {
        return addToppingNo;
    }

    public void setAddToppingNo(int addToppingNo) {
        this.addToppingNo = addToppingNo;
    }

    public Topping getAddTopping() {
        return addTopping;
    }

    public void setAddTopping(Topping addTopping) {
        this.addTopping = addTopping;
    }

    public void setSugar(int sugar) {
        this.sugar = sugar;
    }

    public int getMixer() {
        return mixer;
    }

    public void setMixer(int mixer) {
        this.mixer = mixer;
    }

    public List<Ingredient> getIngredients() {
        return ingredients;
    }

    public void setIngredients(List<Ingredient> ingredients) {
        this.ingredients = ingredients;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "Drink{"
                + "number=" + number + ", sugar=" + sugar + ", addToppingId=" + addTopping.getId()
                + ", addToppingNo=" + addToppingNo + ", toppingByRecipe=" + toppingByRecipe
                + ", needSugar=" + needSugar + ", mixer=" + mixer + ", available=" + available
                + ", ingredients=" + ingredients + ", cost=" + cost + ", nameDrink=" + nameDrink
                + ", fullNameDrink="+fullNameDrink+'}';
    }
}
