package coffee.machine.api;

import coffee.machine.model.Answer.Answer;
import coffee.machine.model.Answer.ChangeModeAnswer;
import coffee.machine.model.Answer.FullnessContainerAnswer;
import coffee.machine.model.Answer.GetRecipeAnswer;
import coffee.machine.model.Answer.IsReadyForPrepareAnswer;
import coffee.machine.model.Answer.PrepareDrinkAnswer;
import coffee.machine.model.Answer.StatusCMAnswer;
import coffee.machine.model.Answer.ToppingAnswer;
import coffee.machine.model.Drink;
import coffee.machine.model.StatusCM;
import coffee.machine.model.StatusChangeMode;
import coffee.machine.model.Topping;
import coffee.machine.model.code.CMB;
import coffee.machine.model.code.CME;
import coffee.machine.model.code.CMM;
import coffee.machine.model.code.CMS;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class CoffeeMachine {

    /**
     * Shared instance for callers that use getDefaultInstance; it stays null until
     * setDefaultInstance is called, so getDefaultInstance returns null before that.
     */
    private static CoffeeMachine instance;

    /**
     * The one connection all requests go through; the synchronized methods keep one request/answer
     * exchange on it at a time.
     */
    private final CoffeeMachineAPI api;
    /**
     * Number of containers polled or updated by the bulk methods, which use indices 0 through 11.
     */
    private final int countContainer;

    private final Logger log = Logger.getLogger("pay");

    /**
     * No connection is opened here; the first operation that checks isConnected opens it lazily.
     */
    public CoffeeMachine() {
        api = new CoffeeMachineAPI("127.0.0.1", 2080);
        countContainer = 12;
    }

    public static CoffeeMachine getDefaultInstance() {
        return instance;
    }

    public static void setDefaultInstance(CoffeeMachine instance) {
        CoffeeMachine.instance = instance;
    }

    public synchronized boolean isConnected() { return api.isConnected(); }

    public synchronized void connect() throws IOException {
        api.connect();
    }

    public synchronized Drink getRecipe(int drink) throws Exception {

        if (!isConnected()) connect();

        GetRecipeAnswer answer = (GetRecipeAnswer) api.getRecipeDrink(drink);

        Drink d = new Drink(answer);

        log.info("Received recipe for " + d.getNameDrink());
        log.info("Count ingredient " + d.getNameDrink());

        return d;
    }

    public synchronized StatusCM getStatusCM() throws Exception {

        if (!isConnected()) connect();

        StatusCM status = new StatusCM(
                (StatusCMAnswer) api.getStatus());

        log.info("Current status\n" + status);

        return status;
    }

    public synchronized StatusChangeMode setMode(int mode) throws Exception {

        if (!isConnected()) connect();

        return new StatusChangeMode((ChangeModeAnswer) api.changeMode(mode));
    }

    /**
     * Sends one request per container index 0 to 11 and keys the result by the container number
     * each answer reports, not by the loop index. The TreeMap returns entries sorted by that
     * number, and two answers reporting the same container leave only the later fullness.
     */
    public synchronized Map<Integer, Double> getFullnessContainers() throws Exception {

        if (!isConnected()) connect();

        FullnessContainerAnswer res;

        TreeMap<Integer, Double> answer = new TreeMap<>();

        for (int i = 0; i < countContainer; i++) {
            res = (FullnessContainerAnswer) api.getFullnessContainer(i);
            answer.put(res.getContainer(),res.getFullness());
        }

        log.info("Current fullness of conteiner: " + answer);

        return answer;
    }

    /**
     * Sends the same fullness value to each of the 12 containers in turn. An exception on one
     * request stops the loop, so containers before it keep the new value and later ones are not
     * sent.
     */
    public synchronized void updateFullnessAll(double fullness) throws Exception {

        if (!isConnected()) connect();

        Answer ans;
        for (int i = 0; i < countContainer; i++) {
            ans = api.updateFullness(i, fullness);
            log.info("Update fullness of conteiner: " + ans);
        }
    }

    public synchronized void updateFullness(int container, double fullness) throws Exception {

        if (!isConnected()) connect();

        Answer ans;
        ans = api.updateFullness(container, fullness);

        log.info("Update fullness of conteiner: " + ans);
    }

    /**
     * The sugar range 0 to 6 is checked locally after connecting but before any request, so an
     * out-of-range value fails without contacting the machine. Only block code 0 yields true;
     * CMB.getString turns the code into text for the log.
     */
    public synchronized boolean isAvailable(Drink drink) throws Exception {

        if (!isConnected()) connect();

        if (drink.getSugar() < 0 || drink.getSugar() > 6)
            throw new Exception("invalid amount sugar");

        IsReadyForPrepareAnswer answer =
                (IsReadyForPrepareAnswer) api.isReadyForPrepare(drink.getNumber(), drink.getSugar());

        boolean res;
        if (answer.getBlockCode() == 0) res = true;
        else res = false;

        log.info(drink.getNameDrink() + " is available: " + CMB.getString(answer.getBlockCode()));

        return res;
    }

    public synchronized boolean isAvailable(int drink, int sugar) throws Exception {

        if (!isConnected()) connect();

        if (sugar < 0 || sugar > 6)
            throw new Exception("invalid amount sugar");

        IsReadyForPrepareAnswer answer =
                (IsReadyForPrepareAnswer) api.isReadyForPrepare(drink, sugar);

        boolean res;
        if (answer.getBlockCode() == 0) res = true;
        else res = false;

        log.info(drink + " drink (" + sugar + " sugar) is available: " + CMB.getString(answer.getBlockCode()));

        return res;
    }

    /**
     * Asks about readiness with sugar 6, the top of the range the other overloads accept, instead
     * of taking an amount from the caller.
     */
    public synchronized boolean isAvailable(int drink) throws Exception {

        if (!isConnected()) connect();

        IsReadyForPrepareAnswer answer =
                (IsReadyForPrepareAnswer) api.isReadyForPrepare(drink, 6);

        boolean res;
        if (answer.getBlockCode() == 0) res = true;
        else res = false;

        log.info(drink + " drink is available: " + CMB.getString(answer.getBlockCode()));

        return res;
    }

    /**
     * Combines the recipe request with a readiness check at sugar 0, and marks the Drink available
     * only when that check returns block code 0.
     */
    public synchronized Drink getDrink(int number) throws Exception {

        if (!isConnected()) connect();

        GetRecipeAnswer answer = (GetRecipeAnswer) api.getRecipeDrink(number);

        Drink drink = new Drink(answer);

        IsReadyForPrepareAnswer result = (IsReadyForPrepareAnswer)
                api.isReadyForPrepare(number, 0);

        if (result.getBlockCode() == 0) {
            drink.setAvailable(true);
        } else drink.setAvailable(false);

        log.info("Recived drink: " + drink);

        return drink;
    }

    /**
     * Returns the answer only when its block code is 0. Any other code is logged and then thrown
     * as an Exception whose message is the CMB text of that code.
     */
    public synchronized PrepareDrinkAnswer prepareDrink(int drinkNumber,
                                                        int amountSugar,
                                                        int toppingNo) throws Exception {
        if (!isConnected()) connect();

        PrepareDrinkAnswer answer =
                (PrepareDrinkAnswer) api.makeDrink(drinkNumber, amountSugar, toppingNo);

        log.info("Result of prepare:  " + CMB.getString(answer.getBlockCode()));

        if (answer.getBlockCode() != 0)
            throw new Exception(CMB.getString(answer.getBlockCode()));

        return answer;
    }

    /**
     * Same success rule as the numeric overload. The topping id comes from drink.getAddTopping(),
     * so a Drink without a topping fails with a NullPointerException before anything is sent.
     */
    public synchronized PrepareDrinkAnswer prepareDrink(Drink drink) throws Exception {

        if (!isConnected()) connect();

        PrepareDrinkAnswer answer =
                (PrepareDrinkAnswer) api.makeDrink(drink.getNumber(), drink.getSugar(), drink.getAddTopping().getId());

        log.info("Result of prepare:  " + CMB.getString(answer.getBlockCode()));

        if (answer.getBlockCode() != 0)
            throw new Exception(CMB.getString(answer.getBlockCode()));

        return answer;
    }

    /**
     * Polls the status about once per second while the status is neither 1000 nor 1001 and the
     * mode is not 0. It also returns early when the mode is 4 and the status is 0. The limit
     * counter rises on each pass and returns StatusCM(-1, ...) when it reaches 601, so about 600
     * one-second sleeps happen before giving up. On interruption the thread's interrupt flag is
     * restored and the InterruptedException is rethrown.
     */
    public synchronized StatusCM getStatus() throws Exception {

        if (!isConnected()) connect();

        StatusCMAnswer answer = (StatusCMAnswer) api.getStatus();

        int limit = 0;

        while (answer.getStatus() != 1000 &&
                answer.getStatus() != 1001 &&
                answer.getMode() != 0) {

            if (answer.getMode() == 4
                    && answer.getStatus() == 0) {
                return new StatusCM(answer);
            }

            limit++;

            log.info("Current status\n mode: " + CMM.getString(answer.getMode()) +
                    "\n status: " + CMS.getString(answer.getStatus()) +
                    "\n error status: " + CME.getString(answer.getStatusError()));

            if (limit > 600) {
                return new StatusCM(-1,
                        0, 0, 0.0, 0, 0);
            }

            try {
                Thread.sleep(1000);
                log.info("Thread sleeps");
            } catch (InterruptedException ex) {
                log.info(ex, ex);

                Thread.currentThread().interrupt();
                throw ex;
            }

            answer = (StatusCMAnswer) api.getStatus();
        }

        return new StatusCM(answer);
    }

    /**
     * Walks the recipe list starting at drink 1, asking next for the returned drink number plus
     * one, until an answer carries block code 100. A LinkedHashMap keeps the drinks in the order
     * they were received. Each drink is then checked at sugar 6.
     */
    public synchronized HashMap<String, Drink> getDrinks() throws Exception {

        if (!isConnected()) connect();

        HashMap<String, Drink> drinks = new LinkedHashMap<>();

        int number = 1;

        GetRecipeAnswer answer = (GetRecipeAnswer)
                api.getRecipeDrink(number);

        IsReadyForPrepareAnswer result;

        // block code 100 marks the end of the drink list
        while (answer.getBlockCode() != 100) {
            // The key is the drink number the answer reports, as a string, so a repeated number
            // would replace the earlier Drink.
            drinks.put("" + answer.getDrink(), new Drink(answer));
            answer = (GetRecipeAnswer)
                    api.getRecipeDrink(answer.getDrink() + 1);
        }

        // Keys are drink numbers as strings. Every listed drink is checked by its own number.
        // Both block code 0 and block code 103 mark a drink available.
        for (String key : drinks.keySet()) {
            int i = Integer.parseInt(key);

            result = (IsReadyForPrepareAnswer)
                    api.isReadyForPrepare(i, 6);

            Drink drink = drinks.get("" + i);

            if (drink == null) continue;

            if (result.getBlockCode() == 0 ||
                    result.getBlockCode() == 103)
                drink.setAvailable(true);
            else
                drink.setAvailable(false);

            log.info(drink.getNameDrink() + " is available for prepare: " + drink.isAvailable());

            // Replacing the value of an existing key is not a structural change, so doing this
            // while iterating keySet does not raise ConcurrentModificationException.
            drinks.put("" + i, drink);
        }

        return drinks;
    }

    /**
     * The count comes from the status answer, not from walking the recipe list as getDrinks does.
     */
    public synchronized Integer getCountDrinks() throws Exception {

        if (!isConnected()) connect();

        return ((StatusCMAnswer) api.getStatus()).getCountDrink();
    }

    /**
     * Returns null when the answer's id is 0 or negative, so callers must handle a missing
     * topping.
     */
    public synchronized Topping getTopping(int toppingNo) throws Exception {

        if (!isConnected()) connect();

        ToppingAnswer ta = (ToppingAnswer) api.getTopping(toppingNo);

        if (ta.getId() > 0) {
            return new Topping(ta);
        }

        return null;
    }
}
