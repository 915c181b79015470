/*
 * Prints a list's class name and size, then each element with its index, to a PrintStream or a
 * PrintWriter. The two overloads write identical text and differ only in the output type.
 */
package com.dorratra.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.List;

public class CollectionUtilities {

    public static void dumpList(
        List collection,
        PrintStream stream ) {
        
        // A null list throws NullPointerException from getClass before anything is printed.
        stream.println ( 
            new StringBuffer().
                append( "class = " ).
                append ( collection.getClass().getName() ).
                append( ", size = " ).
                append( collection.size() ).
                append( ", indexed contents follow:" ).
                toString() );

        // For an ArrayList holding a and b, this prints the header with size = 2, then one
        // tab-indented line each, 0: a and 1: b. Elements are appended through String.valueOf, so
        // a null element prints as null.
        for ( int i = 0; i < collection.size(); i++ ) {
                
            stream.println( 
                new StringBuffer().
                    append( "\t ").
                    append( i ).
                    append( ": " ).
                    append( collection.get( i ) ).
                    toString() );
        }
    }

    public static void dumpList(
        List collection,
        PrintWriter writer ) {
        
        writer.println ( 
            new StringBuffer().
                append( "class = " ).
                append ( collection.getClass().getName() ).
                append( ", size = " ).
                append( collection.size() ).
                append( ", indexed contents follow:" ).
                toString() );

        // Same output as the PrintStream overload, line for line.
        for ( int i = 0; i < collection.size(); i++ ) {
                
            writer.println( 
                new StringBuffer().
                    append( "\t ").
                    append( i ).
                    append( ": " ).
                    append( collection.get( i ) ).
                    toString() );

        }
    }
        
}
