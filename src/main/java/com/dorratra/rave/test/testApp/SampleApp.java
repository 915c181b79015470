package com.dorratra.rave.test.testApp;

import java.io.InputStreamReader;

/**
 * Standalone test application. The main method waits for input and then blocks,
 * so the running process can be inspected.
 */
public class SampleApp {
    
    static InputStreamReader in = new InputStreamReader(System.in);

    public static char getChar() {
        try {
            // read() returns -1 at end of stream, which the cast turns into the char 0xFFFF.
            return (char) in.read();        
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("Exception caught! Returning empty char.");
            // A blank stands in for any read failure so main still proceeds to block.
            return ' ';
        }
    }
    
    public static void main(String[] args) {
        
        System.out.println("StandaloneTestApp Started!");       
        
        System.out.println("Press <ENTER> to exit...");
        getChar();
        
        // Block so the process stays alive.
        try{
            // Sleeping for Long.MAX_VALUE keeps the process alive indefinitely; only an interrupt
            // reaches the final message.
            Thread.sleep(Long.MAX_VALUE);
        }
        catch(InterruptedException ie){
            ie.printStackTrace();
        }
        
        System.out.println("StandaloneTestApp Ended!");        
    }

}
