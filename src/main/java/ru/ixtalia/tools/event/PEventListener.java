/*
 * Callback with no arguments, called by PEvent.fire for each registered listener.
 */
package ru.ixtalia.tools.event;

public interface PEventListener {
    public void onEvent();
}
