/*
 * Checks CronService scheduling in two ways: next-run times found by adding a job and driving the
 * service's private per-minute tick from a chosen start, and schedule strings that
 * validateSchedule must reject with CronEntryScheduleException. Each check builds its own service
 * through the same helper, so no job or state is shared between checks. The tick helper returns
 * the first simulated minute at which the job ran, or -1 if it did not run within 31 days.
 */
package com.dorratra.introscope.epagent.cron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dorratra.util.RecordingChannels;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

/**
 * Finds a schedule's next run by letting the service tick each minute from a start time, as its
 * heartbeat does once a minute.
 */
public class CronServiceTest {

    @Test
    public void nextRunOfASchedule() throws Exception {
        // 2 Jan 2027 is a Saturday: the next weekday run is Monday at 9:30.
        assertEquals(time(2027, 1, 4, 9, 30), nextRun("30 9 * * Mon-Fri", time(2027, 1, 2, 0, 0)));
        // With both day fields given, either one matching is enough: a Friday, or the 13th.
        assertEquals(time(2027, 1, 8, 12, 0), nextRun("0 12 13 * fri", time(2027, 1, 1, 13, 0)));
        // From Saturday the 9th, the 13th (a Wednesday) comes before the next Friday, the 15th, so
        // here the day-of-month field decides the run.
        assertEquals(time(2027, 1, 13, 12, 0), nextRun("0 12 13 * fri", time(2027, 1, 9, 0, 0)));
        // Starting at 0:01 skips minute 0, so the first quarter-hour match is 0:15; a start of
        // 0:00 would have matched at once.
        assertEquals(time(2027, 1, 1, 0, 15), nextRun("*/15 * * Jan *", time(2027, 1, 1, 0, 1)));
    }

    @Test
    public void rejectsBadSchedules() {
        // Four fields instead of five, a minute of 60 beyond 0 to 59, an unknown month name, and
        // an at-sign word the service does not accept.
        String[] bad = { "* * * *", "60 * * * *", "* * * Foo *", "@sometimes" };
        for (int i = 0; i < bad.length; i++) {
            try {
                service().validateSchedule(bad[i]);
                // Reached only if validation accepted the string; the failure message is the
                // offending schedule.
                fail(bad[i]);
            } catch (CronEntryScheduleException expected) {
            }
        }
    }

    /**
     * The timeout turns a hang into a failure, since stepping through a field by 0 would never
     * advance.
     */
    @Test(timeout = 10000)
    public void rejectsAZeroOrNonNumericStep() {
        String[] bad = { "*/0 * * * *", "*/x * * * *" };
        for (int i = 0; i < bad.length; i++) {
            try {
                service().validateSchedule(bad[i]);
                fail(bad[i]);
            } catch (CronEntryScheduleException expected) {
            }
        }
    }

    /**
     * Each call gives a fresh service, with feedback recorded into throwaway lists and a heartbeat
     * named test, so jobs never carry over between checks.
     */
    private static CronService service() {
        return new CronService(RecordingChannels.feedback(new ArrayList()), RecordingChannels.localizer(),
            new IntervalHeartbeat("test", RecordingChannels.feedback(new ArrayList()), RecordingChannels.localizer()));
    }

    private static long nextRun(String schedule, long from) throws Exception {
        // One-element arrays let the anonymous job write the run time and read the simulated
        // clock; -1 means not run yet.
        final long[] ranAt = { -1 };
        final long[] now = { from };
        CronService service = service();
        service.addJob(new ICronJob() {
            public String ICronJob_getName() {
                return "job";
            }

            public void ICronJob_run() {
                // Records the simulated tick time, not the wall clock, so the result is exactly
                // the minute that matched.
                ranAt[0] = now[0];
            }
        }, schedule);
        // doTick is private, so it is reached by reflection; it takes the current time in
        // milliseconds.
        Method tick = CronService.class.getDeclaredMethod("doTick", long.class);
        tick.setAccessible(true);
        // Stops at the first run or after 31 days of one-minute steps; 31L keeps the bound in long
        // arithmetic, since 31*24*3600*1000 = 2,678,400,000 overflows an int.
        for (; ranAt[0] < 0 && now[0] < from + 31L * 24 * 3600 * 1000; now[0] += 60000) {
            tick.invoke(service, now[0]);
        }
        return ranAt[0];
    }

    private static long time(int year, int month, int day, int hour, int minute) {
        // GregorianCalendar months are zero-based, so January becomes 0; the time is taken in the
        // default time zone.
        return new GregorianCalendar(year, month - 1, day, hour, minute).getTimeInMillis();
    }
}
