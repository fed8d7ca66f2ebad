/*
 * Runs a coffee machine stub on a daemon thread and connects the API client to it over the
 * loopback address. One scripted exchange is then checked: status, recipes, a drink order and the
 * status change the order causes.
 */
package coffee.machine.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import coffee.machine.model.Drink;
import coffee.machine.model.Answer.GetRecipeAnswer;
import coffee.machine.model.Answer.PrepareDrinkAnswer;
import coffee.machine.model.Answer.StatusCMAnswer;
import coffee.machine.model.code.CMB;
import coffee.machine.model.code.CMS;
import stubs.coffee.CoffeeMachineStub;

public class CoffeeMachineAPITest {

    private CoffeeMachineStub stub;
    private CoffeeMachineAPI api;

    @Before
    public void setUp() throws Exception {
        stub = new CoffeeMachineStub(0, 60000);
        // A daemon thread cannot keep the JVM alive if the stub's run loop never returns.
        Thread t = new Thread(stub::run, "coffee-stub");
        t.setDaemon(true);
        t.start();
        // The client connects to the port the stub reports, not a fixed one.
        api = new CoffeeMachineAPI("127.0.0.1", stub.getPort());
        api.connect();
    }

    @After
    public void tearDown() throws Exception {
        // Closes the client socket before the stub, so each test gets a fresh pair.
        api.closeSocket();
        stub.close();
    }

    /**
     * Within 10 seconds, a fresh stub must report WAIT with no drinks, and recipe 2 must be
     * Cappuccino at 20.0 with sugar and two ingredients. Recipe 4 must be refused, and after drink
     * 2 is ordered the status must count one drink, show drink 2 and have left WAIT.
     */
    @Test(timeout = 10000)
    public void recipeThenDrinkChangesStatus() throws Exception {
        StatusCMAnswer before = (StatusCMAnswer) api.getStatus();
        assertEquals(CMS.WAIT, before.getStatus());
        assertEquals(0, before.getCountDrink());

        Drink drink = new Drink((GetRecipeAnswer) api.getRecipeDrink(2));
        assertEquals("Cappuccino", drink.getNameDrink());
        assertEquals(20.0, drink.getCost(), 0.001);
        assertTrue(drink.isNeedSugar());
        assertEquals(2, drink.getIngredients().size());
        assertEquals(3.0, drink.getIngredients().get(1).getAmount(), 0.001);
        assertEquals(CMB.INVALIDE_DRINK_NUMBER, ((GetRecipeAnswer) api.getRecipeDrink(4)).getBlockCode());

        assertEquals(CMB.OK, ((PrepareDrinkAnswer) api.makeDrink(2, 3, 1)).getBlockCode());
        StatusCMAnswer after = (StatusCMAnswer) api.getStatus();
        assertEquals(1, after.getCountDrink());
        assertEquals(2, after.getDrink());
        assertTrue(after.getStatus() != CMS.WAIT);
        // busy machine refuses the next drink
        assertEquals(CMB.ONLY_FOR_WAIT_MODE, ((PrepareDrinkAnswer) api.makeDrink(1, 0, 0)).getBlockCode());
    }
}
