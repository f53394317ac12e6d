package se.fennevik.util;

import java.util.Iterator;

/**
 * An Iterable that takes two or more other Iterables and in affect chains these into one Iterator.
 * That is when the first underlying Iterable is consumed the next begins to be consumed.
 * Not thread safe.
 */
public class ChainIterable<T> implements Iterable<T> {
    private final Iterable<T>[] underlying;

    public ChainIterable(Iterable... iterable) {
        this.underlying = iterable;
        for (Iterable it : underlying) {
            if (it == null) {
                throw new NullPointerException();
            }
        }
    }

    public Iterator<T> iterator() {
        return new ChainIterator<T>(underlying);
    }

    private static class ChainIterator<T> implements Iterator<T> {
        private final Iterator<T>[] iterators;
        private Iterator<T> curIt;
        private int curIdx;

        private ChainIterator(Iterable<T>[] underlying) {
            iterators = new Iterator[underlying.length];
            for (int i = 0; i < iterators.length; i++) {
                iterators[i] = underlying[i].iterator();
            }
            if (iterators.length != 0) {
                curIt = iterators[0];
            }
        }

        public boolean hasNext() {
            while (curIt != null) {
                if (curIt.hasNext()) {
                    return true;
                }
                curIdx++;
                if (curIdx < iterators.length) {
                    curIt = iterators[curIdx];
                } else {
                    curIt = null;
                }
            }
            return false;
        }

        public T next() {
            if (!hasNext()) {
                return null;
            }
            return curIt.next();
        }

        public void remove() {
            curIt.remove();
        }
    }
}
