/*
 * Collects printed text in a growable char array so a stack trace can be read back as a String:
 * callers reset, print into it, then call getString. The overridden print and println methods
 * never write to the wrapped stream.
 */
package com.dorratra.introscope.agent.exception;

import java.io.OutputStream;
import java.io.PrintStream;

final class StackTracePrintStream extends PrintStream
{
	//--------Constants
	private static final String kLineSeparatorPropertyName = "line.separator";
	

	//--------Fields
	private final char[] fLineSeparator = System.getProperty(kLineSeparatorPropertyName).toCharArray();
	/**
	 * Next free slot in fChars; it is also the length of the text that getString returns.
	 */
	private int fCursor = 0;
	private char[] fChars;
	private int fCharCount;


	
	//--------Methods
	public StackTracePrintStream(OutputStream dummy, int initialSize) {
		super(dummy);
		fChars = new char[initialSize];
		fCharCount = initialSize; }
	
	public synchronized void print(char[] data) {
		while ((fCursor + data.length) > fCharCount) {
			growBuffer(); }
		System.arraycopy(data, 0, fChars, fCursor, data.length);
		fCursor += data.length; }
	
	public synchronized void print(String s) {
		if (s == null) { s = "null"; }
		final int length = s.length();
		// Doubles capacity until the text fits. For example, at 1024 chars with the cursor at
		// 1000, a 100-char string grows the buffer once, to 2048.
		while ((fCursor + length) > fCharCount) {
			growBuffer(); }
		s.getChars(0, length, fChars, fCursor);
		fCursor += length; }
	
	public synchronized void print(Object obj) {
		this.print(String.valueOf(obj)); }
	
	public synchronized void println(char[] data) {
		this.print(data);
		this.printSeparator(); }
	
	public synchronized void println(String s) {
		this.print(s);
		this.printSeparator(); }
	
	public synchronized void println(Object obj) {
		this.print(obj);
		this.printSeparator(); }
	
	public synchronized void println() {
		this.printSeparator(); }
	
	/**
	 * Overridden to do nothing, so the wrapped stream is not flushed.
	 */
	public void flush() {}
	
	private void printSeparator() {
		this.print(fLineSeparator); }
	
	private void growBuffer() {
		final int newSize = (fCharCount*2);
		final char[] newBuffer = new char[newSize];
		System.arraycopy(fChars, 0, newBuffer, 0, fCharCount);
		fCharCount = newSize;
		fChars = newBuffer; }
	
	public String getString() {
		return new String(fChars, 0, fCursor); }
	
	public void reset() {
		// Rewinds the cursor but keeps the grown buffer, so later traces reuse it.
		fCursor = 0; }
	
}
