/*
 * Runs a scenario one step at a time. Each execute call takes the next ActionElement, and that
 * element continues the run by calling execute again, or pauses by not calling it. A child context
 * shares its parent's data map, environment and service id, and when its own list ends it resumes
 * the parent by calling parent.execute(). The cancelled flag is set only on the root: cancelScript
 * climbs up to it, and isCancelled walks up the chain unless a context is transparent.
 */
package ru.torteza.input.model.advanced.actions;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.input.model.advanced.Environment;

/**
 * Контекст выполнения сценария: последовательность элементов, данные и окружение.
 * execute() запускает следующий элемент; элемент сам продолжает сценарий вызовом execute().
 * Когда последовательность дочернего контекста закончилась, продолжается родительский.
 * Дочерний контекст работает с данными родителя.
 */
public class ActionContext {

    private static final Logger log = Logger.getLogger("adv");

    private final String name;
    private final ActionContext parent;
    private final List<ActionElement> sequence;
    private final Map<String, Object> data;
    private final Environment environment;
    private final Runnable cancel;
    private final short idService;
    /**
     * Index of the next element to run. It only grows, so calling execute on a finished context
     * just forwards to the parent.
     */
    private int index;
    private boolean cancelled;
    /**
     * When true, isCancelled stops asking the parent, so this context, and any children that check
     * through it, keep running after cancelScript. On the root it has no effect, because the root
     * checks only its own flag.
     */
    private boolean transparent;

    public ActionContext(Environment environment, Runnable cancel, List<ActionElement> sequence,
            Map<String, Object> data, short idService) {
        this.name = "root";
        this.parent = null;
        this.environment = environment;
        this.cancel = cancel;
        // A null sequence becomes an empty list and null data becomes a new HashMap, so execute on
        // an empty root does nothing.
        this.sequence = sequence != null ? sequence : Collections.<ActionElement>emptyList();
        this.data = data != null ? data : new HashMap<String, Object>();
        this.idService = idService;
    }

    public ActionContext(String name, ActionContext parent, List<ActionElement> sequence) {
        this.name = name;
        this.parent = parent;
        this.environment = parent.getEnvironment();
        // A child has no cancel handler. It never needs one, because cancelScript forwards to the
        // parent before reading it.
        this.cancel = null;
        this.sequence = sequence != null ? sequence : Collections.<ActionElement>emptyList();
        // This is the parent's own map object, so values put by child elements stay visible to the
        // parent after the child ends.
        this.data = parent.getData();
        this.idService = parent.getIdService();
    }

    /**
     * Выполняет следующий элемент; в конце последовательности продолжает родителя.
     * Отмененный сценарий не продолжается (кроме "прозрачного" контекста).
     */
    public void execute() {
        if (isCancelled()) {
            log.info("Script cancelled, context " + name + " stopped");
            return;
        }
        if (index < sequence.size()) {
            // The index is advanced before the element runs, so when the element calls execute()
            // again from inside itself it gets the next element, not itself.
            ActionElement element = sequence.get(index++);
            log.debug(name + ": " + element);
            try {
                element.execute(this);
            } catch (ExecuteException ex) {
                log.error(name + ": " + ex, ex);
                environment.showError(ex);
                // After this, every non-transparent context returns at once from execute.
                cancelScript();
            }
        } else if (parent != null) {
            // Example: a child with two elements finds index 2 equal to the size on its third
            // call, and the parent resumes from its own index.
            parent.execute();
        }
    }

    private boolean isCancelled() {
        if (cancelled) {
            return true;
        }
        // Example: for root (cancelled) <- A (transparent) <- B, B asks A; A's own flag is false
        // and transparency stops the walk, so B keeps running.
        return !transparent && parent != null && parent.isCancelled();
    }

    /**
     * Отменяет весь сценарий (корневой контекст) и вызывает его обработчик отмены.
     */
    public void cancelScript() {
        if (parent != null) {
            parent.cancelScript();
            return;
        }
        // The guard makes the cancel handler run at most once, even if cancelScript is called
        // again.
        if (!cancelled) {
            cancelled = true;
            if (cancel != null) {
                cancel.run();
            }
        }
    }

    /**
     * Прозрачный контекст выполняется и после отмены сценария.
     */
    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    public Object get(String key) {
        return data.get(key);
    }

    public void put(String key, Object value) {
        data.put(key, value);
    }

    public void putAll(Map<String, Object> values) {
        data.putAll(values);
    }

    public Object remove(String key) {
        return data.remove(key);
    }

    public Map<String, Object> getData() {
        return data;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public short getIdService() {
        return idService;
    }
}
