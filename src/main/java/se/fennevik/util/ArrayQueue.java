package se.fennevik.util;

/**
 * Simple queue backed by a circular buffer array.
 *
 * Not thread safe.
 *
 * @param <E>  the type of elements stored in this queue
 */
public final class ArrayQueue<E> {
    private final E[] items;
    private int size;
    private int takeIndex;
    private int putIndex;

    public ArrayQueue(int size) {
        this.items = (E[]) new Object[size];
    }

    /**
     * Add one item (obj) to the end of queue.
     *
     * @return true if added, false of no space on queue
     */
    public final boolean add(E obj) {
        if (size == items.length) {
            return false;
        }

        size++;
        items[putIndex] = obj;
        if (++putIndex == items.length) {
            putIndex = 0;
        }

        return true;
    }

    /**
     * Add one item (obj) to front of queue.
     *
     * @return true if added, false of no space on queue
     */
    public final boolean addFirst(E obj) {
        if (size == items.length) {
            return false;
        }

        if (--takeIndex < 0) {
            takeIndex = items.length-1;
        }
        size++;
        items[takeIndex] = obj;

        return true;
    }

    /**
     * Add one item (obj) to queue.
     * If the queue already is full the last entry on the queue will be replaced by obj.
     *
     * @return true if added, false of queue already full (in which case possibly a different object is on the queue).
     */
    public final boolean addOrReplace(E obj) {
        if (size == items.length) {
            int index = putIndex - 1;
            if (index < 0) {
                index = items.length-1;
            }
            items[index] = obj;
            return false;
        }

        size++;
        items[putIndex] = obj;
        if (++putIndex == items.length) {
            putIndex = 0;
        }

        return true;
    }

    /**
     * Remove first element of queue, and return it, or null if empty.
     */
    public final E remove() {
        if (size == 0) {
            return null;
        }

        size--;

        E obj = items[takeIndex];

        if (++takeIndex == items.length) {
            takeIndex = 0;
        }

        return obj;
    }

    /**
     * Returns (without removing) front of queue or null if empty.
     */
    public final E peek() {
        if (size == 0) {
            return null;
        }

        return items[takeIndex];
    }

    /**
     * Returns (without removing) element at index i from front of queue.
     *
     * @throws ArrayIndexOutOfBoundsException if size() is less than index+1.
     */
    public final E peek(int index) throws ArrayIndexOutOfBoundsException {
        if ((index < 0) || (index >= size)) {
            throw new ArrayIndexOutOfBoundsException();
        }

        return items[(takeIndex + index) % items.length];
    }

    /**
     * Returns current size of queue (in objects).
     */
    public final int size() {
        return size;
    }

    /**
     * Returns capacity of queue (in objects).
     */
    public final int capacity() {
        return items.length;
    }

    public final boolean canAdd() {
        return size < items.length;
    }

    public final boolean canRemove() {
        return size > 0;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public boolean isFull() {
        return size == items.length;
    }
} // class
