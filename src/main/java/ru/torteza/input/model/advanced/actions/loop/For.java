/*
 * Loop action for scripts, configured through setters, that runs its body once per iteration in a
 * fresh child context and then resumes the caller. With key set, it iterates over a List, or a
 * Data's elements, found under that key, exposing "#for-index" and "#for-element". Otherwise it
 * counts from from up to to, exclusive, by step, resolving each through ContextHelper.getIntParam.
 * Iteration contexts hang off one temporary context built from the caller's environment, data and
 * id service. That context's data is merged back into the caller before the caller continues.
 */
package ru.torteza.input.model.advanced.actions.loop;

import java.util.ArrayList;
import java.util.List;

import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ContextHelper;
import ru.torteza.input.model.advanced.actions.ExecuteException;

public class For implements ActionElement {
    public static final long serialVersionUID = 0L;

    /**
     * When non-null, selects list mode, and from, to and step are ignored.
     */
    private String key;

    private String from;

    private String to;

    /**
     * Optional; a null step means 1.
     */
    private String step;

    private List<ActionElement> body;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getStep() {
        return step;
    }

    public void setStep(String step) {
        this.step = step;
    }

    public List<ActionElement> getBody() {
        return body;
    }

    public void setBody(List<ActionElement> body) {
        this.body = body;
    }

    @SuppressWarnings({"unchecked", "Duplicates"})
    @Override
    public void execute(ActionContext context)
            throws ExecuteException {
        // Each iteration context is a child of this temporary context rather than of the caller.
        ActionContext tmpContext =
                new ActionContext(context.getEnvironment(), null, new ArrayList<ActionElement>(), context.getData(), context.getIdService());

        if ( key != null ) {
            Object value = context.get(key);
            List list;
            // A List is used as is and a Data gives its elements; anything else, including no
            // value at all, throws.
            if ( value instanceof List ) {
                list = (List) value;
            } else if ( value instanceof Data ) {
                Data data = (Data) value;
                list = data.getElements();
            } else {
                throw new ExecuteException("Unsupported data type: "+value);
            }
            for ( int for_index = 0; for_index < list.size(); for_index++) {
                String contextName = "for[0, "+list.size()+"] from "+key+": "+for_index;
                ActionContext local = new ActionContext(contextName, tmpContext, body);
                local.put("#for-index", new InputElement("#for_index","#for_index", Integer.toString(for_index)));
                local.put("#for-element", list.get(for_index));
                local.execute();
                // Loop variables are removed after each pass, so they are not among the data
                // merged into the caller.
                tmpContext.remove("#for-index");
                tmpContext.remove("#for-element");
            }
        } else {
            int localFrom = ContextHelper.getIntParam(from, context);
            int localTo = ContextHelper.getIntParam(to, context);
            int localStep = step != null ? ContextHelper.getIntParam(step, context) : 1;
            // The check fires only when the loop would run: from 0 to 5 with step 0 throws, while
            // from 5 to 0 with step 0 runs zero times.
            if ( localStep <= 0 && localFrom < localTo ) {
                throw new ExecuteException("Unsupported step: "+localStep);
            }

            // To is exclusive: from 0, to 5, step 2 gives indexes 0, 2 and 4.
            for (int for_index = localFrom; for_index < localTo; for_index += localStep) {
                String contextName = "for[" + localFrom + ", " + localTo + ": " + for_index;
                ActionContext local = new ActionContext(contextName, tmpContext, body);
                local.put("#for-index", new InputElement("#for_index", "#for_index", Integer.toString(for_index)));
                local.execute();
                tmpContext.remove("#for-index");
            }
        }
        // Data left in the temporary context is copied into the caller, then the caller's script
        // resumes.
        context.putAll(tmpContext.getData());
        context.execute();
    }

    @Override
    public String toString() {
        return "For{" +
                "key=" + key +
                ", from=" + from +
                ", to=" + to +
                ", step=" + step +
                ", body=" + body +
                '}';
    }
}
