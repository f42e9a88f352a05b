/*
 * Decides, for a moment in time, whether a streak reminder is due and when to check again. The
 * notice is empty, "evening" or "urgent". The result holds that notice, the next wake-up time in
 * epoch milliseconds and the next local midnight. It does no input or output, so the caller acts
 * on the result.
 */
package com.beltatra.estudio;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

/** Pure notification decision with an exclusive one-hour urgent window. */
record GracieReminderSchedule(String notice, long next, long midnight) {

    private static final long HOUR = 3_600_000L;

    /**
     * studiedDay and vulnerableDay may be null, because equals on a LocalDate is false for null.
     * Only the length is tested for being positive.
     */
    static GracieReminderSchedule at(long now, ZoneId zone, LocalDate studiedDay,
                                     LocalDate vulnerableDay, int length) {
        LocalDate today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate();
        LocalDate tomorrow = today.plusDays(1);
        long nextMidnight = tomorrow.atStartOfDay(zone).toInstant().toEpochMilli();
        long todayEvening = evening(today, zone), tomorrowEvening = evening(tomorrow, zone);
        // Once the learner has studied today, nothing is shown until tomorrow's 18:30 check.
        if (today.equals(studiedDay)) return new GracieReminderSchedule("", tomorrowEvening, nextMidnight);
        // Before 18:30 local time nothing is shown yet, and the next check is set for 18:30.
        if (now < todayEvening) return new GracieReminderSchedule("", todayEvening, nextMidnight);
        // The streak is at risk only when it exists and runs out at tonight's midnight.
        if (length > 0 && tomorrow.equals(vulnerableDay)) {
            // The urgent hour ends exactly at midnight. For example, at 23:15 the notice is
            // "urgent", while at 22:00 it is "evening" and the next check is at 23:00.
            long urgentAt = nextMidnight - HOUR;
            if (now >= urgentAt) return new GracieReminderSchedule("urgent", tomorrowEvening, nextMidnight);
            return new GracieReminderSchedule("evening", urgentAt, nextMidnight);
        }
        return new GracieReminderSchedule("evening", tomorrowEvening, nextMidnight);
    }

    private static long evening(LocalDate day, ZoneId zone) {
        // atZone moves a time that falls in a daylight-saving gap forward, so every day yields a
        // valid instant.
        return day.atTime(18, 30).atZone(zone).toInstant().toEpochMilli();
    }
}
