package coffee.machine.model.Answer;

import coffee.machine.model.Ingredient;
import coffee.machine.utils.Converter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Recipe reply (command 11). The int array comes from CoffeeMachineAPI: index 2 block code, 3 drink,
 * 4 sugar (-1 = sugar is asked from the buyer), 5 mixer, 6 ingredient count, 7 topping, then six
 * slots per ingredient from index 8. The double amounts come apart, one per ingredient.
 * The 104-byte tail: cost in cents (u16, low byte first), drink id (u16), short name and full name
 * (50 bytes each, cp1251 like the snack machine strings, padded with zeros).
 */
public class GetRecipeAnswer extends Answer {
    private int blockCode;
    private int drink;
    private int amountSugar;
    private int isMixer;
    private int toppingNo;
    private int cost;
    private int id;
    private String nameDrink;
    private String fullNameDrink;
    private List<Ingredient> ingredients;

    public GetRecipeAnswer(int[] answer, byte[] add, double[] amounts) throws UnsupportedEncodingException {
        super(answer[0]);
        blockCode = answer[2];
        drink = answer[3];
        amountSugar = answer[4];
        isMixer = answer[5];
        toppingNo = answer[7];
        ingredients = new ArrayList<Ingredient>();
        for (int i = 0; i < answer[6]; i++) {
            ingredients.add(new Ingredient(answer[8 + i * 6], answer[9 + i * 6], amounts[i],
                    answer[11 + i * 6], answer[12 + i * 6], answer[13 + i * 6]));
        }
        cost = Converter.toUInt16(add[0], add[1]);
        id = Converter.toUInt16(add[2], add[3]);
        nameDrink = new String(Arrays.copyOfRange(add, 4, 54), "cp1251").trim();
        fullNameDrink = new String(Arrays.copyOfRange(add, 54, 104), "cp1251").trim();
    }

    public int getBlockCode() {
        return blockCode;
    }

    public int getDrink() {
        return drink;
    }

    public int getAmountSugar() {
        return amountSugar;
    }

    public int getIsMixer() {
        return isMixer;
    }

    public int getToppingNo() {
        return toppingNo;
    }

    public int getCost() {
        return cost;
    }

    public int getId() {
        return id;
    }

    public String getNameDrink() {
        return nameDrink;
    }

    public String getFullNameDrink() {
        return fullNameDrink;
    }

    public List<Ingredient> getIngredients() {
        return ingredients;
    }
}
