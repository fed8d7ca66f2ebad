package ru.torteza.input.model.advanced.actions.conditional;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.TransactionSum;
import ru.torteza.input.model.advanced.TestEnvironment;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionElement;

public class ConditionTest {

    private final List<String> log = new ArrayList<String>();

    private ActionElement mark(final String name) {
        return c -> { log.add(name); c.execute(); };
    }

    private void run(ActionElement element, Map<String, Object> data) {
        new ActionContext(new TestEnvironment() {
            public void showError(Exception ex) { log.add("error:" + ex.getMessage()); }
        }, () -> log.add("cancelled"), Arrays.asList(element, mark("after")), data, (short) 1).execute();
    }

    /** An If expression over the form data picks its branch, then the script goes on. */
    @Test
    public void ifExpressionTrueAndFalse() {
        If i = new If();
        i.setExpression("${#sum} >= 100 && account == '42' && !(${sms-agree} == null)");
        i.setThenElements(Collections.singletonList(mark("then")));
        i.setElseElements(Collections.singletonList(mark("else")));

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("#sum", new TransactionSum(150f));
        data.put("account", new InputElement("account", "Счет", "42"));
        data.put("sms-agree", new InputElement("sms-agree", "", "1"));
        run(i, data);
        assertEquals("[then, after]", log.toString());

        log.clear();
        data.put("#sum", new TransactionSum(99.5f));
        run(i, data);
        assertEquals("[else, after]", log.toString());

        log.clear();
        i.setExpression("${#sum} + 1");
        run(i, data);
        assertEquals("[error:Incorrect result type: java.lang.Double, cancelled]", log.toString());
    }

    /** Switch matches a computed value against its cases, or the first true case expression, else the default. */
    @Test
    public void switchByValueAndByCaseExpression() {
        Case one = new Case();
        one.setValue("5");
        one.setExpression("${n} < 3");
        one.setSequence(Collections.singletonList(mark("small")));
        Case two = new Case();
        two.setValue("7.5");
        two.setExpression("${n} >= 3 && ${n} < 10");
        two.setSequence(Collections.singletonList(mark("middle")));
        Case def = new Case();
        def.setSequence(Collections.singletonList(mark("default")));
        Switch sw = new Switch();
        sw.setCases(Arrays.asList(one, two));
        sw.setDefaultCase(def);

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("n", new InputElement("n", "n", "5"));
        sw.setExpression("${n} * 1.5");
        run(sw, data);
        assertEquals("[middle, after]", log.toString());

        log.clear();
        sw.setExpression(null);
        run(sw, data);
        data.put("n", new InputElement("n", "n", "2"));
        run(sw, data);
        data.put("n", new InputElement("n", "n", "12"));
        run(sw, data);
        assertEquals("[middle, after, small, after, default, after]", log.toString());
    }
}
