package com.dorratra.example;

/**
 * Example application for the Java agent (not part of the product): calls work() a few times a
 * second for the given number of seconds (default 300), so that the agent's sample directives,
 * which probe work(), have calls to measure.
 */
public class SampleApp {

    /** Takes 10 to 50 ms. */
    public int work(int round) throws InterruptedException {
        Thread.sleep(10 + round % 5 * 10);
        return round * 2;
    }

    public static void main(String[] args) throws Exception {
        long seconds = args.length > 0 ? Long.parseLong(args[0]) : 300;
        long end = System.currentTimeMillis() + seconds * 1000;
        SampleApp app = new SampleApp();
        int round = 0;
        while (System.currentTimeMillis() < end) {
            app.work(round++);
            if (round % 50 == 0) {
                System.out.println("SampleApp: " + round + " calls of work()");
            }
            Thread.sleep(100);
        }
    }
}
