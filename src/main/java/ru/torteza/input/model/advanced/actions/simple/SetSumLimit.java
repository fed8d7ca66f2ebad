/*
 * Stores a minimum or maximum transaction sum in the action context and then runs the context. The
 * value is read from the context parameter named by key: as a float when type is "units", as an
 * int when type is "decimals". Target "min" puts it under "#sum-min" and "max" under "#sum-max".
 * Any other type or target raises ExecuteException.
 */
package ru.torteza.input.model.advanced.actions.simple;

import com.fasterxml.jackson.annotation.JsonInclude;

import ru.torteza.input.model.TransactionSum;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ContextHelper;
import ru.torteza.input.model.advanced.actions.ExecuteException;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SetSumLimit implements ActionElement {
    public static final long serialVersionUID = 0;

    public SetSumLimit() {
        super();
    }

    /**
     * Nothing is checked here; an unknown type or target is reported only when execute runs.
     */
    public SetSumLimit(String key, String type, String target) {
        this.key = key;
        this.type = type;
        this.target = target;
    }

    private String key;
    private String type;
    private String target;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    @Override
    public String toString() {
        return "SetSumLimit{" + "key=" + key + ", type=" + type + ", target=" + target + '}';
    }

    @Override
    public void execute(ActionContext context) throws ExecuteException {
        // Type is checked before target, so an unknown type fails at the final else without the
        // parameter being read.
        if ("units".equals(this.type)) {
            if ("min".equals(this.target)) {
                context.put("#sum-min", new TransactionSum(ContextHelper.getFloatParam(key, context)));
            } else if ("max".equals(this.target)) {
                context.put("#sum-max", new TransactionSum(ContextHelper.getFloatParam(key, context)));
            } else {
                throw new ExecuteException("Incorrect type of sum:" + type);
            }
            // Reached only after one of the two puts, so the context always holds the new limit
            // when it is executed; a bad target throws before this call.
            context.execute();
        } else if ("decimals".equals(this.type)) {
                if ("min".equals(this.target)) {
                    context.put("#sum-min", new TransactionSum(ContextHelper.getIntParam(key, context)));
                } else if ("max".equals(this.target)) {
                    context.put("#sum-max", new TransactionSum(ContextHelper.getIntParam(key, context)));
                } else {
                    throw new ExecuteException("Incorrect type of sum:" + type);
                }
            context.execute();

        } else {
            // Nothing has been put into the context at this point, so a failed action leaves any
            // earlier limits unchanged.
            throw new ExecuteException("Incorrect type of unit: "+type);
        }

    }
}
