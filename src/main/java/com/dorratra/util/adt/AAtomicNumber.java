/*
 * Holds one AtomicLong and exposes it as both a 64-bit and a 32-bit atomic number. Every update
 * acts on the full long, and the int variants only narrow the result they return. The getInstance
 * methods let the object act as a factory for new, independent numbers.
 */
package com.dorratra.util.adt;

import java.util.concurrent.atomic.AtomicLong;

public class AAtomicNumber implements IAtomicNumber, IAtomicNumberFactory {
    private final AtomicLong number = new AtomicLong(0);

    public AAtomicNumber() {}

    public AAtomicNumber(int initialValue) {
        number.set(initialValue);
    }

    public AAtomicNumber(long initialValue) {
        number.set(initialValue);
    }

    public IAtomicNumber getInstance(int initialValue) {
        return new AAtomicNumber(initialValue);
    }

    public IAtomicNumber getInstance(long initialValue) {
        return new AAtomicNumber(initialValue);
    }
    
    public int getIntAtomic() {
        // The cast keeps only the low 32 bits, so a stored 2147483648 reads back as -2147483648.
        return (int) number.get();
    }

    public long getLongAtomic() {
        return number.get();
    }
    
    public int getIntAndSet(int value) {
       return (int) number.getAndSet(value);
    }
    
    public long getLongAndSet(long value) {
        return number.getAndSet(value);
    }

    public int incrementIntAndGet() {
        // Incrementing past Integer.MAX_VALUE does not wrap the stored long. Only the returned int
        // wraps, so getLongAtomic still sees 2147483648.
        return (int) number.incrementAndGet();
    }
    
    public long incrementLongAndGet() {
       return number.incrementAndGet();
    }
    
    public int addIntAndGet(int value) {
        return (int) number.addAndGet(value);
    }
        
    public long addLongAndGet(long value) {
        return number.addAndGet(value);
    }

    public int decrementIntAndGet() {
        return (int) number.decrementAndGet();
    }

    public long decrementLongAndGet() {
        return number.decrementAndGet();
    }
}
