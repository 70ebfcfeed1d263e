/*
 * Callback that receives the value passed to ParamPEvent.fire.
 */
package ru.ixtalia.tools.event;

public interface ParamePEventListener<T> {
    public void onEvent(T t);
}
