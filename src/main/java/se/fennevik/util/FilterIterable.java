/*
 * Wraps an Iterable so that iteration yields only the items its Filter accepts. Each call to
 * iterator() pairs the filter with a fresh iterator over the wrapped data. That iterator looks one
 * accepted item ahead and holds it in next, while hasNextDirty records whether that item has
 * already been handed out.
 */
package se.fennevik.util;

import java.util.Iterator;

/**
 * An Iterable that wraps an other Iterable and filters the items.
 * Not thread safe.
 */
public class FilterIterable<T> implements Iterable<T> {
    private final Iterable<T> data;
    private final Filter<T> filter;

    public FilterIterable(Iterable<T> data, Filter<T> filter) {
        if (data == null) {
            throw new NullPointerException("data");
        }
        if (filter == null) {
            throw new NullPointerException("filter");
        }
        this.data = data;
        this.filter = filter;
    }

    public interface Filter<T> {
        boolean accept(T item);
    }

    public Iterator<T> iterator() {
        return new FilterIterator<T>(filter, data.iterator());
    }

    private static class FilterIterator<T> implements Iterator<T> {
        private final Filter<T> filter;
        private final Iterator<T> it;
        private T next;
        /**
         * True when no item is held or the held one was already returned, so updateNext must
         * advance the wrapped iterator.
         */
        private boolean hasNextDirty = true;
        private boolean hasNext = true;

        private FilterIterator(Filter<T> filter, Iterator<T> it) {
            this.filter = filter;
            this.it = it;
            updateNext();
        }

        private void updateNext() {
            if (!hasNextDirty || !hasNext) {
                return;
            }
            hasNextDirty = false;
            while (it.hasNext()) {
                next = it.next();
                if (filter.accept(next)) {
                    return;
                }
            }
            hasNext = false;
            next = null;
        }

        public boolean hasNext() {
            updateNext();
            return hasNext;
        }

        /**
         * Returns null rather than throwing once the data is exhausted.
         */
        public T next() {
            if (hasNext()) {
                hasNextDirty = true;
                return next;
            }
            return null;
        }

        /**
         * Delegates only while the wrapped iterator still sits on the item just returned; after
         * hasNext() has looked ahead it sits on a later item, and removing then would delete that
         * one.
         */
        public void remove() {
            if (hasNextDirty) {
                it.remove();
            } else {
                throw new UnsupportedOperationException("Operation is only supported if hasNext() has not been called after previous call to next()");
            }
        }
    }
}
