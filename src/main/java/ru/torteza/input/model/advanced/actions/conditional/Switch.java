/*
 * Picks one case sequence and runs it in a child context. It works in two modes. If `expression`
 * or `value` yields a comparison string, the first case whose `value` resolves to that same string
 * wins. If neither is set, each case's expression is evaluated and the first Boolean true wins.
 * Numbers are turned into strings through `format`, so both sides compare as whole counts of
 * hundredths. `defaultCase` is used when nothing matches, and an empty sequence when there is no
 * default either.
 */
package ru.torteza.input.model.advanced.actions.conditional;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.LinkedList;
import java.util.List;

import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ContextHelper;
import ru.torteza.input.model.advanced.actions.ExecuteException;
import ru.torteza.input.model.advanced.expression.calculator.CalculateException;
import ru.torteza.input.model.advanced.expression.calculator.ExpressionCalculator;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Switch implements ActionElement {

    public static final long serialVersionUID = 0L;

    /**
     * When set, its result is compared with case values; it is not a Boolean test.
     */
    private String expression;
    /**
     * The variable or literal to compare with case values; it is used only when expression is
     * null.
     */
    private String value;
    private List<Case> cases;
    private Case defaultCase;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String condition) {
        this.value = condition;
    }

    public List<Case> getCases() {
        return cases;
    }

    public void setCases(List<Case> cases) {
        this.cases = cases;
    }

    public Case getDefaultCase() {
        return defaultCase;
    }

    public void setDefaultCase(Case defaultCase) {
        this.defaultCase = defaultCase;
    }

    @Override
    public String toString() {
        return "Switch{"
                + "expression=" + expression
                + ", condition=" + value 
                + ", cases=" + cases
                + ", defaultCase=" + defaultCase 
                + '}';
    }
    
    @Override
    public void execute(ActionContext context) throws ExecuteException {
        String contextName = "switch";
        // The comparison value must be computed before the case lookup, because a null value
        // switches getCase into Boolean-expression mode.
        String compValue = getCompValue(context);
        Case c = getCase(compValue, context);
        
        // A switch on value is named after the value; expression and Boolean modes are named after
        // the chosen case.
        if (expression == null && compValue != null) { //If value condition
            contextName += "_" + value;
        } else if (c != null) {
            if (c.equals(defaultCase)) {
                contextName += "_default";
            } else {
                contextName += "_case_" + c.getExpression();
            }
        }

        // An empty sequence still runs through a child context, so the switch finishes without
        // acting.
        if (c == null) {
            c = new Case();
            c.setSequence(new LinkedList<ActionElement>());
        }
        new ActionContext(contextName, context, c.getSequence()).execute();
    }

    private String getCompValue(ActionContext context) throws ExecuteException {
        if (expression != null) {
            try {
                Object result = ExpressionCalculator.calculate(expression, context.getData());

                // Double and Integer results get the same hundredths scaling as case values; any
                // other type uses toString.
                if (result instanceof Double) {
                    return format((Double)result);
                } else if (result instanceof Integer) {
                    return format((Integer)result);
                } else {
                    return result.toString();
                }
            } catch (CalculateException ex) {
                throw new ExecuteException(ex.getMessage(), ex);
            }
        } else if (value != null) {
            // Resolved the same way as case values, so numeric variables and numeric literals
            // compare alike.
            return getArg(value, context);
        } else {
            return null;
        }
    }

    private Case getCase(String compValue, ActionContext context) throws ExecuteException {
        if (compValue != null) {
            // Case order decides ties; the first case whose resolved value equals the comparison
            // string wins.
            for (Case c : cases) {
                if (compValue.equals(getArg(c.getValue(), context))) {
                    return c;
                }
            }
        } else {
            try {
                for (Case c : cases) {
                    // Each case expression must return a Boolean; any other type aborts the switch
                    // with an ExecuteException.
                    Object result = ExpressionCalculator.calculate(c.getExpression(), context.getData());

                    if (!(result instanceof Boolean)) {
                        throw new ExecuteException("Incorrect result type \""
                                + result.getClass().getName()
                                + "\" in " + c);
                    }
                    if ((Boolean)result) {
                        return c;
                    }
                }
            } catch (CalculateException ex) {
                throw new ExecuteException(ex.getMessage(), ex);
            }
        }

        // Can return null when no case matched and no default is set.
        return defaultCase;
    }
    
    private String getArg(String id, ActionContext context) throws ExecuteException {
        try {
            // Numbers are tried first; only when that throws is the value read as a string.
            float val = ContextHelper.getFloatParam(id, context);
            return format(val);
        } catch (ExecuteException ex) {
            return ContextHelper.getStringParam2(id, context);
        }
    }
    
    private String format(double d) {
        // Rounds to hundredths, so 2.5 gives "250", 3 gives "300" and 0.104 gives "10".
        return Long.toString(Math.round(d * 100));
    }
}
