/*
 * Holds no-argument listeners and calls them in the order they were added when fire runs. Adding,
 * removing and firing all hold one private lock, so listeners run while that lock is held, and a
 * listener added twice is called twice.
 */
package ru.ixtalia.tools.event;

import java.util.ArrayList;

public class PEvent {

    Object sync = new Object();
    ArrayList<PEventListener> listeners = new ArrayList<PEventListener>();

    public void addListener(PEventListener listener){
        synchronized (sync){
            this.listeners.add(listener);
        }
    }

    public void removeListener(PEventListener listener){
        synchronized (sync){
            this.listeners.remove(listener);
        }
    }

    public void fire(){
        synchronized (sync){
            for (PEventListener l : listeners){
                l.onEvent();
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        synchronized (sync){
            listeners.clear();
        }
        super.finalize();
    }
}
