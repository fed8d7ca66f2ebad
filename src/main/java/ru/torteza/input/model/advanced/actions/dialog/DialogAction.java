/*
 * Describes a dialog and reacts to the user's answer to it. `execute` records the calling context
 * and hands itself to the environment for display. The dialog then reads the title, message and
 * action map, and answers through onSelectAction or onCancel. Message placeholders are filled from
 * variables of the recorded context. Because of that, `execute` must run before the message
 * parameters are resolved and before either callback, which both use that context.
 */
package ru.torteza.input.model.advanced.actions.dialog;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.text.MessageFormat;
import java.util.List;

import ru.torteza.input.model.advanced.actions.Action;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ActionMap;
import ru.torteza.input.model.advanced.actions.ContextHelper;
import ru.torteza.input.model.advanced.actions.ExecuteException;

public class DialogAction implements ActionElement {

    public static final long serialVersionUID = 0L;
    /**
     * Set only by execute and kept out of JSON; null until the dialog has been executed.
     */
    @JsonIgnore
    private ActionContext ownContext;
    private DialogType type;
    private String title;
    private String titleId;
    private String message;
    private String messageId;
    private List<String> messParams;
    private int timeout;
    private String defaultAction;
    private ActionMap actionMap;

    public DialogAction() {
    }


    /**
     * titleId, messageId and actionMap stay null with this constructor.
     */
    public DialogAction(DialogType type, String title, String message, int timeout, String defaultAction) {
        this.type = type;
        this.title = title;
        this.message = message;
        this.timeout = timeout;
        this.defaultAction = defaultAction;
        this.messParams = null;
    }

    public String getDefaultAction() {
        return defaultAction;
    }

    public void setDefaultAction(String defaultAction) {
        this.defaultAction = defaultAction;
    }

    public String getMessage() {
        Object[] objs = null;
        // Parameters are resolved only after execute has stored the context and when the list is
        // non-empty; otherwise no arguments are passed.
        if ((ownContext != null) && (messParams != null) && (!messParams.isEmpty())) {
            objs = new Object[messParams.size()];
            for (int i = 0; i < objs.length; i++) {
                try {
                    objs[i] = ContextHelper.getStringParam(messParams.get(i), ownContext);
                } catch (Exception e) {
                    // A parameter that fails to resolve becomes an empty string, so one bad name
                    // does not stop the message.
                    objs[i] = "";
                }
            }
        }

        // Placeholders follow MessageFormat rules: "Total: {0}" with a first parameter of "42"
        // gives "Total: 42". Single quotes act as quoting characters.
        MessageFormat mf = new MessageFormat(message);
        return mf.format(objs, new StringBuffer(), null).toString();
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public DialogType getType() {
        return type;
    }

    public void setType(DialogType type) {
        this.type = type;
    }

    public ActionMap getActionMap() {
        return actionMap;
    }

    public void setActionMap(ActionMap actionMap) {
        this.actionMap = actionMap;
    }

    public ActionContext getOwnContext() {
        return ownContext;
    }

    public List<String> getMessParams() {
        return messParams;
    }

    public void setMessParams(List<String> messParams) {
        this.messParams = messParams;
    }

    public String getTitleId() {
        return titleId;
    }

    public void setTitleId(String titleId) {
        this.titleId = titleId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    @Override
    public String toString() {
        return "DialogAction{" 
               + "type=" + type
               + ", title=" + title
               + ", message=" + message
               + ", timeout=" + timeout
               + ", defaultAction=" + defaultAction
               + ", actionMap=" + actionMap
               + '}';
    }

    public void onSelectAction(String type) {
        Action action = actionMap.getActionByType(type);
        // Runs the selected action's sequence in a child context named "dialog_" plus the type,
        // whose parent is the context saved by execute.
        ActionContext local = new ActionContext("dialog_" + type, ownContext, action.getSequence());
        local.execute();
    }

    public void onCancel() {
        // Cancels the script through the context that showed the dialog.
        ownContext.cancelScript();
    }

    @Override
    public void execute(ActionContext context) throws ExecuteException {
        // The context is stored first so the environment can read resolved messages and trigger
        // the callbacks.
        ownContext = context;
        context.getEnvironment().showDialog(this);
    }
}
