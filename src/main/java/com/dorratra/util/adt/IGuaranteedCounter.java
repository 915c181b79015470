package com.dorratra.util.adt;

/**
 * Sequence counter; getNewInstance gives an independent counter of the same kind.
 */
public interface IGuaranteedCounter {
    /**
     * Returns the next sequence number.
     */
    public int next();

    /**
     * Return the previous sequence number.
     */
    public int prev();

    /**
     * reset counter to zero
     */
    public void reset();

    /**
     * Create a new instance of this guaranteed counter.
     */
    public IGuaranteedCounter getNewInstance();

    /**
     * Return the current counter value without incrementing it.
     */
    public int peek();

    /**
     * Return the current counter value, and reset the counter to the new value.
     */
    public int getAndSet(int newValue);
}
