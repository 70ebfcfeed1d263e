/*
 * First-in-first-out queue that keeps at most sizeLimit elements by dropping the oldest once an
 * add goes past the limit; reading or removing the head of an empty queue throws
 * NoSuchElementException.
 */
package ru.ixtalia.tools.queue;

import java.util.LinkedList;

public class LimitedSizeQueue<E> {
    private LinkedList<E> list = new LinkedList<E>();
    private final int sizeLimit;

    public LimitedSizeQueue(int sizeLimit) {
        this.sizeLimit = sizeLimit;
    }

    public int size() {
        return this.list.size();
    }

    public E getFirst() {
        return this.list.element();
    }

    public E getFirstAndRemove() {
        return list.remove();
    }

    public void addToEnd(E element) {
        list.add(element);
        if (list.size() > sizeLimit)
            list.remove();
    }

    public void erase() {
        list.clear();
    }
}
