/*
 * Holds the actions of a screen or dialog in a list and finds one by type with a linear scan that
 * returns the first match. setActions stores the given list as it is, and that list may be null.
 */
package ru.torteza.input.model.advanced.actions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Набор действий экрана или диалога, в порядке описания.
 */
public class ActionMap implements Serializable {

    public static final long serialVersionUID = 0L;

    private List<Action> actions;

    public ActionMap() {
        this.actions = new ArrayList<Action>();
    }

    public ActionMap(Action... actions) {
        // Arrays.asList returns a fixed-size list; copying it into a new ArrayList lets callers
        // add and remove actions.
        this.actions = new ArrayList<Action>(Arrays.asList(actions));
    }

    public List<Action> getActions() {
        return actions;
    }

    public void setActions(List<Action> actions) {
        this.actions = actions;
    }

    /**
     * Первое действие с этим типом, или null.
     */
    public Action getActionByType(String type) {
        // A null list and actions with a null type are skipped rather than causing an exception.
        // With duplicate types only the earliest action is returned, and a null argument never
        // matches.
        if (actions != null) {
            for (Action a : actions) {
                if (a.getType() != null && a.getType().equals(type)) {
                    return a;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "ActionMap{" + actions + '}';
    }
}
