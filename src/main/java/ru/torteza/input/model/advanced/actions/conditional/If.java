/*
 * Decides between two lists of action elements and runs the chosen one in a child context. If
 * `expression` is set, it is evaluated as a Boolean. Otherwise `arg1`, `condition` and `arg2` are
 * first tried as a numeric comparison. When that fails, they are tried again as string, null or
 * regex tests. Each branch method only picks `thenElements` or `elseElements` through
 * createActionContext. `execute` then runs the returned context, whose parent is the caller's
 * context.
 */
package ru.torteza.input.model.advanced.actions.conditional;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.math.BigDecimal;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ContextHelper;
import ru.torteza.input.model.advanced.actions.ExecuteException;
import ru.torteza.input.model.advanced.expression.calculator.CalculateException;
import ru.torteza.input.model.advanced.expression.calculator.ExpressionCalculator;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class If implements ActionElement {

    public static final long serialVersionUID = 0L;
    /**
     * When non-null, this takes precedence and arg1, arg2 and condition are not read at all.
     */
    private String expression;

    /**
     * Operands are resolved through ContextHelper, except in the "~" test, where arg2 is the regex
     * text itself and is not resolved.
     */
    private String arg1;
    private String arg2;
    /**
     * Accepted operators: >, gt, <, lt, ==, !=, >=, ge, <=, le numerically; ==, !=, is-null,
     * is-not-null and ~ as strings.
     */
    private String condition;

    private List<ActionElement> thenElements;
    private List<ActionElement> elseElements;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public List<ActionElement> getElseElements() {
        return elseElements;
    }

    public void setElseElements(List<ActionElement> elseElements) {
        this.elseElements = elseElements;
    }

    public String getArg1() {
        return arg1;
    }

    public void setArg1(String arg1) {
        this.arg1 = arg1;
    }

    public String getArg2() {
        return arg2;
    }

    public void setArg2(String arg2) {
        this.arg2 = arg2;
    }

    public List<ActionElement> getThenElements() {
        return thenElements;
    }

    public void setThenElements(List<ActionElement> thenElements) {
        this.thenElements = thenElements;
    }

    @Override
    public void execute(ActionContext context) throws ExecuteException {
        // The context holding the chosen branch; it is built first and executed once at the end.
        ActionContext local;
        if (expression != null) {
            local = expressionBranch(context);
        } else {
            // Any ExecuteException from the numeric attempt triggers the string attempt. This
            // covers non-numeric operands and operators with no numeric meaning.
            try {
                    local = numericBranch(context);
            } catch (ExecuteException ex) {
                    // Exceptions thrown by stringBranch leave this catch block directly; the
                    // sibling catch below does not see them.
                    local = stringBranch(context);
                    if (local == null) {

                        throw new ExecuteException("Unknown condition(str): '" + condition + "'", ex);
                    }
                } catch (Exception ex) {
                    // Wraps failures of the numeric attempt other than ExecuteException.
                    throw new ExecuteException(ex);
                }
            }
            local.execute();
    }

    private ActionContext expressionBranch(ActionContext parentContext) throws ExecuteException {
        try {
            // The calculator reads variables from the parent context's data; a null or non-Boolean
            // result is rejected below.
            Object result = ExpressionCalculator.calculate(expression, parentContext.getData());

            if (result == null) {
                throw new ExecuteException("Result is null");
            } else if (result instanceof Boolean) {
                return createActionContext("if_" + expression, parentContext, (Boolean) result);
            } else {
                throw new ExecuteException("Incorrect result type: " + result.getClass().getName());
            }
        } catch (CalculateException ex) {
            throw new ExecuteException(ex.getMessage(), ex);
        }
    }

    private ActionContext numericBranch(ActionContext parentContext) throws ExecuteException {
        // For example, arg1 "a", condition ">" and arg2 "5" give the name "if_a_>_5".
        String contextName = "if_" + arg1 + "_" + condition + "_" + arg2;
        try {
            // compareTo ignores scale, so operands "2.0" and "2.00" compare equal under "==".
            // Equals on BigDecimal would treat them as different.
            BigDecimal v1 = new BigDecimal(ContextHelper.getStringParam(arg1, parentContext));
            BigDecimal v2 = new BigDecimal(ContextHelper.getStringParam(arg2, parentContext));
            if (">".equals(condition) || "gt".equals(condition)) {
                return createActionContext(contextName, parentContext, v1.compareTo(v2) > 0);
            } else if ("<".equals(condition) || "lt".equals(condition)) {
                return createActionContext(contextName, parentContext, v1.compareTo(v2) < 0);
            } else if ("==".equals(condition)) {
                return createActionContext(contextName, parentContext, v1.compareTo(v2) == 0);
            } else if ("!=".equals(condition)) {
                return createActionContext(contextName, parentContext, v1.compareTo(v2) != 0);
            } else if (">=".equals(condition) || "ge".equals(condition)) {
                return createActionContext(contextName, parentContext, v1.compareTo(v2) >= 0);
            } else if ("<=".equals(condition) || "le".equals(condition)) {
                return createActionContext(contextName, parentContext, v1.compareTo(v2) <= 0);
            }
        } catch (NumberFormatException ex) {
            // Turning the parse error into an ExecuteException is what makes execute retry the
            // test as a string comparison.
            throw new ExecuteException(ex);
        }

        // Reached for operators such as "is-null" or "~"; execute then retries them in
        // stringBranch.
        throw new ExecuteException("Unknown condition(float): '" + condition + "'");
    }

    private ActionContext stringBranch(ActionContext context) throws ExecuteException {
        String contextName = "if_" + arg1 + "_" + condition + "_" + arg2;
        if ("==".equals(condition)) {
            // Equality is plain String.equals on the resolved values, so "2.0" and "2" differ
            // here.
            checkArguments(context, arg1, arg2);
            String arg1s = ContextHelper.getStringParam2(arg1, context);
            String arg2s = ContextHelper.getStringParam2(arg2, context);
            return createActionContext(contextName, context, arg1s.equals(arg2s));
        } else if ("!=".equals(condition)) {
            checkArguments(context, arg1, arg2);
            String arg1s = ContextHelper.getStringParam2(arg1, context);
            String arg2s = ContextHelper.getStringParam2(arg2, context);
            return createActionContext(contextName, context, !arg1s.equals(arg2s));
        } else if ("is-null".equals(condition)) {
            // The raw arg1 name is looked up in the context without parameter substitution.
            return createActionContext(contextName, context, context.get(arg1)==null);
        } else if ("is-not-null".equals(condition)) {
            return createActionContext(contextName, context, context.get(arg1)!=null);
        } else if ("~".equals(condition)) {
            // Unlike is-null, the regex test requires the variable to exist before resolving it.
            if (context.get(arg1) == null) {
                throw new ExecuteException(String.format("Argument %s was not found", arg1));
            }

            String value = ContextHelper.getStringParam2(arg1, context);
            if (value == null) {
                throw new ExecuteException("Unknown variable '" + arg1 + "'");
            }

            // Surrounding whitespace is dropped; a regex that is empty after trimming is refused.
            String regex = arg2.trim();
            if (regex.isEmpty()) {
                throw new ExecuteException("Void regex");
            }

            try {
                // String.matches must match the whole value. So "abc123" matches "[a-z]+\d+", but
                // "abc" does not match "b".
                return createActionContext(contextName, context, value.matches(regex));
            } catch (PatternSyntaxException ex) {
                throw new ExecuteException("Wrong regex: " + regex, ex);
            }
        }

        // Null tells execute that no string operator matched, so it reports an unknown condition.
        return null;
    }

    /**
     * True selects thenElements and false selects elseElements; the list is handed to the new
     * context as is.
     */
    private ActionContext createActionContext(String contextName, ActionContext parentContext, boolean conditions) {
        if(conditions) {
            return new ActionContext(contextName, parentContext, thenElements);
        } else {
            return new ActionContext(contextName, parentContext, elseElements);
        }

    }

    /**
     * Checks that at least one operand name exists in the context after parameter substitution.
     */
    private void checkArguments(ActionContext context, String arg1, String arg2) throws ExecuteException {
        // Writes both substituted operand names to standard output on every string == or != test.
        System.out.println("Arg 1: " + ContextHelper.replaceParams(arg1, context) );
        System.out.println("Arg 2: " + ContextHelper.replaceParams(arg2, context) );

        // Throws only when both lookups are null, so a literal compared with an existing variable
        // passes.
        if ((context.get(ContextHelper.replaceParams(arg1, context)) == null)
                && (context.get(ContextHelper.replaceParams(arg2, context)) == null)) {
            throw new ExecuteException(String.format("%s, %s: both arguments were not found.", arg1, arg2));
        }
    }

    @Override
    public String toString() {
        return "If{"
               + "arg1=" + arg1
               + ", arg2=" + arg2
               + ", condition=" + condition
               +  ", thenElements=" + thenElements
               + ", elseElements=" + elseElements
               + '}';
    }
}
