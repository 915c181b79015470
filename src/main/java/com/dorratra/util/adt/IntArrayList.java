/*
 * Keeps int primitives in an array that doubles when full, with a minimum capacity of 2, and
 * counts used slots in fCurrentIndex. get checks the index against that count. listIterator builds
 * a two-way cursor over the array and count as they are at the moment of the call. Later adds are
 * therefore not seen by an existing iterator, and after a growth the iterator still reads the old
 * array.
 */
package com.dorratra.util.adt;

import java.util.NoSuchElementException;

/**
 * A growable list which works with int primitives.
 */
public class IntArrayList
{
    public static final int kDefaultCapacity = 32;

    private int[] fList;
    private int fCurrentIndex;

    public IntArrayList()
    {
        this(kDefaultCapacity);
    }

    public IntArrayList(int initialCapacity)
    {
        if (initialCapacity < 0)
        {
            throw new IllegalArgumentException("illegal initial capacity: " + initialCapacity);
        }

        // A capacity of 0 would stay 0 when doubled, so the first add would write past the end.
        // Raising it to at least 2 keeps doubling meaningful.
        if (initialCapacity < 2)
            initialCapacity = 2;

        fList = new int[initialCapacity];
    }


    public void add(int num)
    {
        // Growth happens only when every slot is used; with the default 32, the 33rd add copies
        // into a new array of 64.
        if (fCurrentIndex == fList.length)
            increaseListCapacity();
        fList[fCurrentIndex++] = num;
    }

    private void increaseListCapacity()
    {
        int []newList = new int[fList.length * 2];
        System.arraycopy(fList, 0, newList, 0, fList.length);
        fList = newList;
    }

    public int size()
    {
        return fCurrentIndex;
    }

    public int get(int index)
    {
        // Only the upper bound is checked here; a negative index reaches the array access, which
        // throws ArrayIndexOutOfBoundsException, a subclass of the same exception.
        if (index >= fCurrentIndex)
            throw new IndexOutOfBoundsException("illegal index:" + index);
        return fList[index];
    }

    public IntListIterator listIterator(int index)
    {
        // index may equal size(), which places the cursor after the last element so that only
        // previous() yields values.
        if (index < 0 || index > fCurrentIndex)
        {
            throw new IndexOutOfBoundsException("illegal index: " + index);
        }

        return new IntListIteratorImpl(index, fList, fCurrentIndex);
    }

    public static interface IntListIterator
    {
        boolean hasNext();

        boolean hasPrevious();

        int next();

        int previous();
    }

    /**
     * The cursor sits between elements: next returns the value at the cursor and then advances,
     * while previous steps back first and then returns. For example, with the list [4, 7] and
     * start 1, previous() returns 4 and a following next() returns 4 again. Its own fList and
     * fCurrentIndex hide the outer list's fields.
     */
    private class IntListIteratorImpl implements IntListIterator
    {
        private final int [] fList;
        private final int fListSize;
        private int fCurrentIndex;

        public IntListIteratorImpl(int startIndex, int []list, int listSize)
        {
            this.fList = list;
            this.fListSize = listSize;
            this.fCurrentIndex = startIndex;
        }

        public boolean hasNext()
        {
            if (fCurrentIndex < fListSize)
                return true;
            return false;
        }

        public boolean hasPrevious()
        {
            if (fCurrentIndex > 0)
                return true;
            return false;
        }

        public int next()
        {
            if (fCurrentIndex == fListSize)
                throw new NoSuchElementException();
            return fList[fCurrentIndex++];
        }

        public int previous()
        {
            if (fCurrentIndex == 0)
                throw new NoSuchElementException();
            return fList[--fCurrentIndex];
        }
    }
}
