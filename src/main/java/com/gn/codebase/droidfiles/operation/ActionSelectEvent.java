/*
 * Immutable event carrying one int, set once in its constructor.
 */
package com.gn.codebase.droidfiles.operation;

/**
 * Posted when an entry of the actions drawer is chosen; action is the entry's id (1 to 11).
 */
public class ActionSelectEvent {
    public final int action;

    public ActionSelectEvent(int action) {
        this.action = action;
    }
}
