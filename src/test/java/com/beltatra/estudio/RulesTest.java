/*
 * Checks the pure rules that the widgets, the icon and the reminders rest on: the eagle's face and
 * its next refresh time, the reminder schedule and copy, the widget size brackets, and the record
 * hash and text helpers. Every instant is written as a UTC ISO string and turned into epoch
 * milliseconds, and the zone is UTC. That makes each day boundary a plain "T00:00:00Z" value in
 * the expectations.
 */
package com.beltatra.estudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.beltatra.estudio.EagleMood.Face;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;

import org.junit.Test;

/** The pure rules that the widgets, the icon and the reminders rest on. */
public class RulesTest {
  /**
   * With UTC as the zone, local midnight after DAY is exactly 2026-03-11T00:00:00Z, which several
   * expectations below use directly.
   */
  private static final ZoneId UTC = ZoneOffset.UTC;
  private static final LocalDate DAY = LocalDate.parse("2026-03-10");

  /**
   * Epoch milliseconds are the unit that EagleMood.at and GracieReminderSchedule.at take and give
   * back, so expected times are built the same way.
   */
  private static long at(String time) {
    return Instant.parse(time).toEpochMilli();
  }

  /**
   * A null leftAt is passed as 0, the value the cases without leaving use.
   */
  private static EagleMood mood(String now, LocalDate practiced, int lessons, LocalDate expires,
      String leftAt) {
    return EagleMood.at(at(now), UTC, practiced, lessons, expires, leftAt == null ? 0 : at(leftAt));
  }

  @Test
  public void eagleMoodFollowsPracticeExpirationAndLeaving() {
    // Three lessons on the practiced day give LOVE, refreshing at the next midnight; two lessons
    // give only HAPPY.
    assertEquals(new EagleMood(Face.LOVE, 0, at("2026-03-11T00:00:00Z")),
        mood("2026-03-10T12:00:00Z", DAY, 3, DAY.plusDays(2), null));
    assertEquals(Face.HAPPY, mood("2026-03-10T12:00:00Z", DAY, 2, DAY.plusDays(2), null).face());
    // Not practiced and expiring tomorrow, the face gets worse as the night goes on. It is CALM at
    // noon until 21:00, then SCARED at 22:00 until 23:00. From 23:00 it is ANGRY, with both the
    // middle value and refreshAt at midnight.
    assertEquals(new EagleMood(Face.CALM, 0, at("2026-03-10T21:00:00Z")),
        mood("2026-03-10T12:00:00Z", null, 0, DAY.plusDays(1), null));
    assertEquals(new EagleMood(Face.SCARED, 0, at("2026-03-10T23:00:00Z")),
        mood("2026-03-10T22:00:00Z", null, 0, DAY.plusDays(1), null));
    final var midnight = at("2026-03-11T00:00:00Z");
    assertEquals(new EagleMood(Face.ANGRY, midnight, midnight),
        mood("2026-03-10T23:00:00Z", null, 0, DAY.plusDays(1), null));
    // Leaving at 11:59 gives NOSTALGIC at 12:00, refreshing at 12:01, two minutes after leaving.
    assertEquals(new EagleMood(Face.NOSTALGIC, 0, at("2026-03-10T12:01:00Z")),
        mood("2026-03-10T12:00:00Z", null, 0, null, "2026-03-10T11:59:00Z"));
    // Expired at midnight, left at 06:00: asleep from 06:00 two days on.
    assertEquals(new EagleMood(Face.CALM, 0, at("2026-03-12T06:00:00Z")),
        mood("2026-03-12T05:00:00Z", null, 0, DAY, "2026-03-10T06:00:00Z"));
    // Long.MAX_VALUE as refreshAt means ASLEEP has no later refresh.
    assertEquals(new EagleMood(Face.ASLEEP, 0, Long.MAX_VALUE),
        mood("2026-03-12T06:00:00Z", null, 0, DAY, "2026-03-10T06:00:00Z"));
    // activeDays gives 0 when the second date is null or equal to the first, and the count 5 when
    // it is a day later.
    assertEquals(0, EagleMood.activeDays(DAY, null, 5));
    assertEquals(0, EagleMood.activeDays(DAY, DAY, 5));
    assertEquals(5, EagleMood.activeDays(DAY, DAY.plusDays(1), 5));
  }

  @Test
  public void reminderScheduleHasAnEveningAndAnExclusiveLastHour() {
    // Each expectation holds a label, the next reminder time and midnight, with times on DAY.
    // Practiced already at 20:00, there is no label and the next reminder is tomorrow at 18:30.
    // Unpracticed at 18:29, the next reminder is 18:30. At exactly 18:30 the label is "evening",
    // with the next reminder at 23:00. At exactly 23:00 it is "urgent". At 23:30 with 0 as the
    // last argument it stays "evening".
    final var evening = at("2026-03-10T18:30:00Z");
    final var tomorrowEvening = at("2026-03-11T18:30:00Z");
    final var midnight = at("2026-03-11T00:00:00Z");
    final var tomorrow = DAY.plusDays(1);
    assertEquals(new GracieReminderSchedule("", tomorrowEvening, midnight),
        GracieReminderSchedule.at(at("2026-03-10T20:00:00Z"), UTC, DAY, tomorrow, 3));
    assertEquals(new GracieReminderSchedule("", evening, midnight),
        GracieReminderSchedule.at(at("2026-03-10T18:29:00Z"), UTC, null, tomorrow, 3));
    assertEquals(new GracieReminderSchedule("evening", at("2026-03-10T23:00:00Z"), midnight),
        GracieReminderSchedule.at(evening, UTC, null, tomorrow, 3));
    assertEquals(new GracieReminderSchedule("urgent", tomorrowEvening, midnight),
        GracieReminderSchedule.at(at("2026-03-10T23:00:00Z"), UTC, null, tomorrow, 3));
    assertEquals(new GracieReminderSchedule("evening", tomorrowEvening, midnight),
        GracieReminderSchedule.at(at("2026-03-10T23:30:00Z"), UTC, null, tomorrow, 0));
  }

  @Test
  public void reminderCopyIsFixedPerDayAndKeepsTheNameAsTyped() {
    // With an empty name, DAY has a fixed title and body. Epoch day -1 still gives a title, so
    // days before 1970 are handled. A name holding "%s" and "%" is kept verbatim, and two calls
    // for the same day give equal messages.
    assertEquals(new GracieReminderMessage("Tu racha vence pronto",
            "Si tienes tiempo, practica una lección antes de medianoche."),
        GracieReminderMessage.forDay(DAY, "", true));
    assertEquals("Tu racha de polaco",
        GracieReminderMessage.forDay(LocalDate.ofEpochDay(-1), "Ana", true).title());
    final var message = GracieReminderMessage.forDay(DAY, "Ana %s 100%", false);
    assertEquals(message, GracieReminderMessage.forDay(DAY, "Ana %s 100%", false));
    assertTrue(message.body().startsWith("Ana %s 100%, "));
  }

  @Test
  public void widgetSizeBrackets() {
    // The brackets are tested only at their edges. tall holds at 139 but not at 140 in the first
    // dimension, and compact holds at 87 but not at 88 in the second. expanded holds at 145×132,
    // but not at 144 even with 300 in the second dimension.
    assertTrue(new GracieWidgetSize(139, 160).tall());
    assertFalse(new GracieWidgetSize(140, 160).tall());
    assertTrue(new GracieWidgetSize(300, 87).compact());
    assertFalse(new GracieWidgetSize(300, 88).compact());
    assertTrue(new GracieWidgetSize(145, 132).expanded());
    assertFalse(new GracieWidgetSize(144, 300).expanded());
  }

  @Test
  public void recordMethodsCombineAsWritten() {
    // hash folds left as h*31 + element hash, starting from the first element's hash. For (2, "x")
    // that gives 62 + "x".hashCode(). A null counts as 0, so (1L, 2L, null) is (31+2)*31, and
    // floats use Float.hashCode.
    assertEquals(2 * 31 + "x".hashCode(), RecordMethods.hash(2, "x"));
    assertEquals((1 * 31 + 2) * 31, RecordMethods.hash(1L, 2L, null));
    assertEquals(0, RecordMethods.hash((Object) null, null, null));
    assertEquals(Float.hashCode(1f) * 31 + Float.hashCode(2f),
        RecordMethods.hash(1f, 2f));
    // Names split on ';' are paired in order with the values after the class's simple name. With
    // no values and an empty name list, the result is just "EagleMood[]".
    assertEquals("EagleMood[face=CALM, refreshAt=5]", RecordMethods
        .toStringOf(new Object[] {Face.CALM, 5L}, EagleMood.class, "face;refreshAt"));
    assertEquals("EagleMood[]",
        RecordMethods.toStringOf(new Object[0], EagleMood.class, ""));
  }
}
