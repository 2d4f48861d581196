/*
 * A fixed-capacity FIFO that overwrites its oldest item when full. head marks the oldest item,
 * tail the next write slot and size the count, and add, removeOldest and the iterator all index
 * modulo the capacity. Iteration and toArray run from oldest to newest.
 */
package co.garlador.garlador;

import java.util.Iterator;
import java.util.NoSuchElementException;

final class RingBuffer<T> implements Iterable<T> {

    private final T[] items;
    private int size = 0;
    private int head = 0;
    private int tail = 0;

    @SuppressWarnings("unchecked")
    RingBuffer(int capacity) {
        this.items = (T[]) new Object[capacity];
    }

    boolean isEmpty() {
        return size == 0;
    }

    public int size() {
        return size;
    }

    /**
     * Example with capacity 3: adding a, b, c and d leaves d in slot 0, head at 1 and size 3, so
     * iteration yields b, c, d. A capacity of 0 makes the modulo throw ArithmeticException.
     */
    public void add(T item) {
        items[tail] = item;
        tail = (tail + 1) % items.length;
        // When full, the oldest item has just been overwritten
        if (size == items.length) {
            head = (head + 1) % items.length;
        }
        size = Math.min(size + 1, items.length);
    }

    T removeOldest() {
        if (this.isEmpty())
            throw new RuntimeException("Ring buffer underflow");
        T item = items[head];
        items[head] = null;
        size--;
        head = (head + 1) % items.length;
        return item;
    }

    @SuppressWarnings("unchecked")
    T[] toArray() {
        T[] out = (T[]) new Object[this.size];
        int i = 0;
        for (T item : this) {
            out[i] = item;
            i++;
        }
        return out;
    }

    @Override
    public Iterator<T> iterator() {
        return new RingIterator();
    }

    private class RingIterator implements Iterator<T> {
        private int pos = 0;

        @Override
        public boolean hasNext() {
            // Reads the live size and head, so changing the buffer during iteration shifts what
            // later calls return.
            return pos < size;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public T next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            T item = items[(head + pos) % items.length];
            pos++;
            return item;
        }
    }
}
