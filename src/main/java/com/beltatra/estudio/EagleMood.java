/*
 * Derives the eagle's face from the clock and stored progress, together with the instant that face
 * may next change, so that callers know when to recompute. The checks run in priority order. First
 * come the last three hours before the expiration day's midnight. Next is sleep, long after
 * expiry. Then comes a two-minute window after the app was left. Last is today's practice.
 */
package com.beltatra.estudio;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

/** Pure state machine for the home-screen eagle. */
record EagleMood(Face face, long countdownTo, long refreshAt) {
  private static final long SLEEP_AFTER = 48L * 60L * 60L * 1_000L;
  private static final long MINUTE = 60_000L;
  private static final long HOUR = 3_600_000L;

  enum Face { CALM, HAPPY, NOSTALGIC, LOVE, SCARED, ANGRY, ASLEEP }

  static EagleMood at(
      long now,
      ZoneId zone,
      LocalDate practicedDay,
      int lessonsToday,
      LocalDate expirationDay,
      long leftAt
  ) {
    final var today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate();
    final var practiced = today.equals(practicedDay);
    var refreshAt = practiced
        ? EagleMood.startOfDay(today.plusDays(1), zone)
        : Long.MAX_VALUE;

    if (expirationDay != null) {
      final var expiresAt = EagleMood.startOfDay(expirationDay, zone);
      final var timeLeft = expiresAt - now;
      // With expiration at midnight and now at 22:30, timeLeft is 1.5 hours, so the next branch
      // returns SCARED and refreshes at 23:00. From 23:00 this branch returns ANGRY, counting down
      // to midnight.
      if (timeLeft > 0 && timeLeft <= HOUR) {
        return new EagleMood(Face.ANGRY, expiresAt, expiresAt);
      }
      if (timeLeft > HOUR && timeLeft <= 3 * HOUR) {
        return new EagleMood(Face.SCARED, 0, expiresAt - HOUR);
      }
      if (timeLeft > 3 * HOUR) {
        refreshAt = Math.min(refreshAt, expiresAt - 3 * HOUR);
      }
      // Sleep needs the expiry passed, no practice today and a recorded leave time not in the
      // future. It starts 48 hours after whichever of expiry and leaving is later, and until then
      // the refresh is pulled to that moment.
      if (timeLeft <= 0 && !practiced && leftAt > 0 && leftAt <= now) {
        final var sleepAt = Math.max(expiresAt, leftAt) + SLEEP_AFTER;
        if (now >= sleepAt) {
          return new EagleMood(Face.ASLEEP, 0, Long.MAX_VALUE);
        }
        refreshAt = Math.min(refreshAt, sleepAt);
      }
    }

    final var returning = 2 * MINUTE;
    if (leftAt > 0 && now >= leftAt && now < leftAt + returning) {
      return new EagleMood(Face.NOSTALGIC, 0, Math.min(refreshAt, leftAt + returning));
    }
    if (practiced) {
      final var face = lessonsToday >= 3 ? Face.LOVE : Face.HAPPY;
      return new EagleMood(face, 0, refreshAt);
    }
    return new EagleMood(Face.CALM, 0, refreshAt);
  }

  private static long startOfDay(LocalDate day, ZoneId zone) {
    return day.atStartOfDay(zone).toInstant().toEpochMilli();
  }

  /**
   * A streak counts only while today is before its expiration day. A missing or reached expiration
   * day gives 0.
   */
  static int activeDays(LocalDate today, LocalDate expirationDay, int streakDays) {
    return expirationDay == null || !today.isBefore(expirationDay) ? 0 : streakDays;
  }
}
