/*
 * Adds topping lines below the ingredients. After the parent fill, each entry of a "#toppings" map
 * becomes "key. name", using getName for Topping values and String.valueOf for others.
 */
package ru.torteza.skin.ntspay.content.universal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import coffee.machine.model.Topping;
import ru.torteza.input.model.field.InitException;

/**
 * Настройка напитка с топпингом ("coffee-info-topping"): ещё поле номера топпинга и список
 * топпингов ("#toppings": номер - топпинг).
 */
public class BsInfoCoffeeToppingScreen extends BsInfoCoffeeIngredientsScreen {

    @Override
    protected void fill() throws InitException {
        super.fill();
        Object toppings = si.getData() == null ? null : si.getData().get("#toppings");
        if (toppings instanceof Map) {
            List<String> lines = new ArrayList<String>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) toppings).entrySet()) {
                Object t = e.getValue();
                // Key 2 mapped to a Topping gives "2. " followed by its name; lines follow the
                // map's iteration order.
                lines.add(e.getKey() + ". " + (t instanceof Topping ? ((Topping) t).getName() : String.valueOf(t)));
            }
            addLines(lines);
        }
    }
}
