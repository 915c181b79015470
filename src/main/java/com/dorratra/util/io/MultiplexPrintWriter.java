/*
 * Fans each print, println, write, flush and close call out to a fixed array of target
 * PrintWriters, visiting them in array order while holding this object's lock. The inherited
 * PrintWriter machinery is pointed at a private in-memory buffer, so only the overridden methods
 * reach the targets. String arguments to print and println pass through XSSUtil.esEncode before
 * being forwarded, and every println flushes each target right after writing.
 */
package com.dorratra.util.io;

import com.dorratra.util.xss.XSSUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

/**
 *  Send <code>PrintWriter</code>output to an array of <code>PrintWriters</code>
 *
 */
public class MultiplexPrintWriter extends PrintWriter {

    /**
     * the array of <code>PrintWriter</code>
     */
    protected PrintWriter[] fOutStreams;

    /**
     *  Use a <code>ByteArrayOutputStream</code> to prevent any output from escaping.
     *
     * @param outStreams the writers the output is sent to
     */
    public MultiplexPrintWriter(PrintWriter[] outStreams) {
        // The superclass needs some sink; this byte buffer is never read, so anything written to
        // the inherited stream without going through an override stays there and never reaches a
        // target.
        super(new ByteArrayOutputStream());
        // Cloning the array means later changes to the caller's array do not alter the targets,
        // though the writers themselves are still shared. A null array fails here; an empty one
        // makes every call a no-op and checkError return false.
        fOutStreams = outStreams.clone();
    }

    /** {@inheritDoc} */
    public synchronized void flush() {
        for (int i = 0; i < fOutStreams.length; i++) {
            fOutStreams[i].flush();
        }
    }

    /** {@inheritDoc} */
    public synchronized void close() {
        // Each target is closed, so callers must not keep writing to them afterwards; the
        // inherited buffer is not closed by this override.
        for (int i = 0; i < fOutStreams.length; i++) {
            fOutStreams[i].close();
        }
    }

    /** {@inheritDoc} */
    public boolean checkError() {
        // Stops at the first target reporting an error, so later targets are neither queried nor
        // flushed (PrintWriter.checkError flushes first). With writers A and B, an error on A
        // returns true without touching B.
        boolean returnValue = false;
        for (int i = 0; i < fOutStreams.length; i++) {
            if (fOutStreams[i].checkError()) {
                returnValue = true;
                break;
            }
        }
        return returnValue;
    }

    /** {@inheritDoc} */
    public synchronized void write(int b) {
        for (int i = 0; i < fOutStreams.length; i++) {
            fOutStreams[i].write(b);
        }
    }

    /** {@inheritDoc} */
    public synchronized void write(char[] buf, int off, int len) {
        for (int i = 0; i < fOutStreams.length; i++) {
            fOutStreams[i].write(buf, off, len);
        }
    }

    /** {@inheritDoc} */
    public synchronized void write(char[] buf) {
        for (int i = 0; i < fOutStreams.length; i++) {
            fOutStreams[i].write(buf);
        }
    }

    /** {@inheritDoc} */
    public synchronized void write(String s, int off, int len) {
        for (int i = 0; i < fOutStreams.length; i++) {
            fOutStreams[i].write(s, off, len);
        }
    }

    /** {@inheritDoc} */
    public synchronized void write(String s) {
        for (int i = 0; i < fOutStreams.length; i++) {
            fOutStreams[i].write(s);
        }
    }

    /** {@inheritDoc} */
    public synchronized void print(boolean b) {
        for (int i = 0; i < fOutStreams.length; i++) {
            fOutStreams[i].print(b);
        }
    }

    /** {@inheritDoc} */
    public synchronized void print(char c) {
        for (int i = 0; i < fOutStreams.length; i++) {
            fOutStreams[i].print(c);
        }
    }

    /** {@inheritDoc} */
    public synchronized void print(int integer) {
        for (int i = 0; i < fOutStreams.length; i++) {
            fOutStreams[i].print(integer);
        }
    }

    /** {@inheritDoc} */
    public synchronized void print(long l) {
        for (int i = 0; i < fOutStreams.length; i++) {
            fOutStreams[i].print(l);
        }
    }

    /** {@inheritDoc} */
    public synchronized void print(float f) {
        for (int i = 0; i < fOutStreams.length; i++) {
            fOutStreams[i].print(f);
        }
    }

    /** {@inheritDoc} */
    public synchronized void print(double d) {
        for (int i = 0; i < fOutStreams.length; i++) {
            fOutStreams[i].print(d);
        }
    }

    /** {@inheritDoc} */
    public synchronized void print(char s[]) {
        for (int i = 0; i < fOutStreams.length; i++) {
            fOutStreams[i].print(s);
        }
    }

    /** {@inheritDoc} */
    public synchronized void print(String s) {
        for (int i = 0; i < fOutStreams.length; i++) {
            // Only this String overload and println(String) encode; a String passed as an Object,
            // for example print((Object) "x"), takes the print(Object) path and is forwarded
            // unencoded. Encoding runs once per target, so with three targets esEncode is called
            // three times.
            fOutStreams[i].print(XSSUtil.esEncode(s));
        }
    }

    /** {@inheritDoc} */
    public synchronized void print(Object obj) {
        for (int i = 0; i < fOutStreams.length; i++) {
            // Forwarded unchanged, with no encoding, even when obj is a String at runtime.
            fOutStreams[i].print(obj);
        }
    }

    /** {@inheritDoc} */
    public synchronized void println() {
        for (int i = 0; i < fOutStreams.length; i++) {
            fOutStreams[i].println();
            // Flushing right after each line pushes every completed line through to all targets
            // without waiting for an explicit flush.
            fOutStreams[i].flush();
        }
    }

    /** {@inheritDoc} */
    public synchronized void println(boolean x) {
        for (int i = 0; i < fOutStreams.length; i++) {
            fOutStreams[i].println(x);
            fOutStreams[i].flush();
        }
    }

    /** {@inheritDoc} */
    public synchronized void println(char x) {
        for (int i = 0; i < fOutStreams.length; i++) {
            fOutStreams[i].println(x);
            fOutStreams[i].flush();
        }
    }

    /** {@inheritDoc} */
    public synchronized void println(int x) {
        for (int i = 0; i < fOutStreams.length; i++) {
            fOutStreams[i].println(x);
            fOutStreams[i].flush();
        }
    }

    /** {@inheritDoc} */
    public synchronized void println(long x) {
        for (int i = 0; i < fOutStreams.length; i++) {
            fOutStreams[i].println(x);
            fOutStreams[i].flush();
        }
    }

    /** {@inheritDoc} */
    public synchronized void println(float x) {
        for (int i = 0; i < fOutStreams.length; i++) {
            fOutStreams[i].println(x);
            fOutStreams[i].flush();
        }
    }

    /** {@inheritDoc} */
    public synchronized void println(double x) {
        for (int i = 0; i < fOutStreams.length; i++) {
            fOutStreams[i].println(x);
            fOutStreams[i].flush();
        }
    }

    /** {@inheritDoc} */
    public synchronized void println(char x[]) {
        for (int i = 0; i < fOutStreams.length; i++) {
            fOutStreams[i].println(x);
            fOutStreams[i].flush();
        }
    }

    /** {@inheritDoc} */
    public synchronized void println(String x) {
        for (int i = 0; i < fOutStreams.length; i++) {
            // Same encoding rule as print(String): the text is encoded per target, then that
            // target is flushed.
            fOutStreams[i].println(XSSUtil.esEncode(x));
            fOutStreams[i].flush();
        }
    }

    /** {@inheritDoc} */
    public synchronized void println(Object x) {
        for (int i = 0; i < fOutStreams.length; i++) {
            // Like print(Object), this does not encode; only a call whose static argument type is
            // String is encoded.
            fOutStreams[i].println(x);
            fOutStreams[i].flush();
        }
    }
}
