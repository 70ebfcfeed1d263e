/*
 * Works like PEvent, but fire hands one value of type T to each listener. remove drops only the
 * first matching entry. The list is changed and walked under one private lock, so listeners run
 * while that lock is held.
 */
package ru.ixtalia.tools.event;

import java.util.ArrayList;

public class ParamPEvent<T> {
    Object sync = new Object();
    ArrayList<ParamePEventListener<T>> listeners = new ArrayList<ParamePEventListener<T>>();

    public void addListener(ParamePEventListener<T> l){
        synchronized (sync){
            listeners.add(l);
        }
    }

    public void removeListener(ParamePEventListener<T> l){
        synchronized (sync){
            listeners.remove(l);
        }
    }

    public void fire(T param){
        synchronized (sync){
            for(ParamePEventListener<T> l : listeners)
                l.onEvent(param);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        synchronized (sync) {
            listeners.clear();
        }
        super.finalize();
    }
}
