/*
 * Checks the home-screen widgets and reminders under Robolectric: EagleMoodWidget's face, streak
 * text and word drawn from saved state, its redraw and midnight alarm on broadcasts,
 * GracieWordWidget's daily word, the launcher alias that follows app visibility, and
 * GracieReminders' once-a-day notifications. Tests that move the default time zone put it back
 * afterwards, and reminder times are built from fixed instants, so their results do not depend on
 * the real clock.
 */
package com.beltatra.estudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EagleMoodWidgetTest {
  private static final ZoneId UTC = ZoneOffset.UTC;
  private static final long HOUR = 3_600_000L;
  /**
   * Captured when the test instance is built, before any test changes it, so restoreZone can put
   * it back.
   */
  private final TimeZone zone = TimeZone.getDefault();
  private final Context ctx = RuntimeEnvironment.getApplication();
  private final AppWidgetManager manager = AppWidgetManager.getInstance(ctx);

  @After
  public void restoreZone() {
    TimeZone.setDefault(zone);
  }

  private String text(View widget, int id) {
    return ((TextView) widget.findViewById(id)).getText().toString();
  }

  /**
   * Reads which drawable resource an ImageView's image, or another view's background, was created
   * from, so assertions compare resource ids.
   */
  private static int resource(View view) {
    return shadowOf(view instanceof ImageView
        ? ((ImageView) view).getDrawable() : view.getBackground()).getCreatedFromResId();
  }

  /**
   * Parses ISO-8601 instant text into epoch milliseconds, the clock value GracieReminders.refresh
   * takes and returns.
   */
  private static long at(String time) {
    return Instant.parse(time).toEpochMilli();
  }

  @Test
  public void eagleWidgetShowsTheMoodStreakAndWordOfTheDay() {
    final var id = shadowOf(manager).createWidget(EagleMoodWidget.class, R.layout.eagle_mood_widget);
    final var today = LocalDate.now();
    // Practice dated today, three lessons and a four-day streak expiring in two days must show the
    // love face and background, the practised-today status and no countdown clock.
    EagleMoodWidget.saveFlight(ctx, today.toString(), 3, today.plusDays(2).toString(), 4, "Ana");
    final var widget = shadowOf(manager).getViewFor(id);
    assertEquals(R.drawable.eagle_mood_love, resource(widget.findViewById(R.id.eagle_mood_face)));
    assertEquals(R.drawable.gracie_widget_love, resource(widget.findViewById(R.id.eagle_mood_root)));
    assertEquals("4 días", text(widget, R.id.eagle_streak_days));
    assertEquals("¡Hoy ya practicaste!", text(widget, R.id.eagle_streak_status));
    assertEquals("3 lecciones hoy", text(widget, R.id.eagle_streak_lessons));
    // The word rows must match EagleDailyWord for the same local day, with the pronunciation
    // behind its label.
    final var word = EagleDailyWord.forDay(today);
    assertEquals(word.polish(), text(widget, R.id.eagle_word_polish));
    assertEquals(word.meaning(), text(widget, R.id.eagle_word_meaning));
    assertEquals("Se dice: " + word.pronunciation(), text(widget, R.id.eagle_word_pronunciation));
    assertEquals(View.GONE, widget.findViewById(R.id.eagle_mood_clock).getVisibility());
  }

  @Test
  public void lastHourShowsTheAngryFaceAndTheCountdown() {
    // A zone where it is now 23:xx, so a streak that ends at midnight has under an hour left.
    final var hour = Instant.now().atZone(UTC).getHour();
    // Offset -1-hour for UTC hours 0 to 10 and 23-hour for 11 to 23 both make local time 23:xx
    // while staying inside the ±18 hours ZoneOffset accepts: UTC hour 5 gives -6, hour 15 gives
    // +8.
    TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(hour < 11 ? -1 - hour : 23 - hour)));
    // Read after the zone change, so today is the date in that zone, which can differ from the UTC
    // date.
    final var today = LocalDate.now();
    final var id = shadowOf(manager).createWidget(EagleMoodWidget.class, R.layout.eagle_mood_widget);
    // Practice dated yesterday with a six-day streak must, per the assertions below, show the
    // angry face, the clock, the fire and the last-hour label.
    EagleMoodWidget.saveFlight(ctx, today.minusDays(1).toString(), 1, today.plusDays(1).toString(), 6, "");
    final var widget = shadowOf(manager).getViewFor(id);
    assertEquals(R.drawable.eagle_mood_angry, resource(widget.findViewById(R.id.eagle_mood_face)));
    assertEquals(View.VISIBLE, widget.findViewById(R.id.eagle_mood_clock).getVisibility());
    assertEquals(View.VISIBLE, widget.findViewById(R.id.eagle_mood_fire).getVisibility());
    assertEquals("¡Última hora!", text(widget, R.id.eagle_streak_label));
    assertEquals("6 días", text(widget, R.id.eagle_streak_days));
  }

  @Test
  public void refreshBroadcastsRedrawAndKeepOneAlarm() {
    final var alarms = shadowOf(ctx.getSystemService(AlarmManager.class));
    EagleMoodWidget.refresh(ctx);
    // With no widget placed, refresh schedules no alarm.
    assertTrue(alarms.getScheduledAlarms().isEmpty());
    final var id = shadowOf(manager).createWidget(EagleMoodWidget.class, R.layout.eagle_mood_widget);
    // Writes the widget's preference file directly, so the broadcast must redraw from stored state
    // rather than from a saveFlight call.
    ctx.getSharedPreferences("eagle_mood", Context.MODE_PRIVATE).edit()
        .putInt("streak_days", 9).putString("expiration_day", LocalDate.now().plusDays(2).toString())
        .commit();
    new EagleMoodWidget().onReceive(ctx,
        new Intent("com.beltatra.estudio.REFRESH_EAGLE_MOOD"));
    assertEquals("9 días", text(shadowOf(manager).getViewFor(id), R.id.eagle_streak_days));
    // A time zone change leaves exactly one alarm, set to the next local midnight.
    new EagleMoodWidget().onReceive(ctx, new Intent(Intent.ACTION_TIMEZONE_CHANGED));
    assertEquals(1, alarms.getScheduledAlarms().size());
    final var midnight = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault());
    assertEquals(midnight.toInstant().toEpochMilli(), alarms.peekNextScheduledAlarm().getTriggerAtMs());
  }

  @Test
  public void wordWidgetShowsTheDaysWordAndTheNextDayTheNext() {
    final var id = shadowOf(manager).createWidget(GracieWordWidget.class, R.layout.gracie_word_widget);
    final var today = LocalDate.now();
    assertEquals(EagleDailyWord.forDay(today).polish(),
        text(shadowOf(manager).getViewFor(id), R.id.eagle_word_polish));
    // Passing the next day draws that day's word; consecutive epoch days map to distinct entries
    // of the twelve-word table, so the words differ.
    GracieWordWidget.update(ctx, manager, today.plusDays(1));
    final var next = shadowOf(manager).getViewFor(id);
    assertEquals(EagleDailyWord.forDay(today.plusDays(1)).polish(), text(next, R.id.eagle_word_polish));
    assertNotEquals(EagleDailyWord.forDay(today).polish(), text(next, R.id.eagle_word_polish));
    // Epoch day -1 must still index the table.
    assertNotNull(EagleDailyWord.forDay(LocalDate.of(1969, 12, 31)));
  }

  @Test
  public void launcherIconFollowsTheMoodWhileTheAppIsHidden() {
    final var packages = ctx.getPackageManager();
    final var calm = new ComponentName(ctx, "com.beltatra.estudio.LauncherCALM");
    final var nostalgic = new ComponentName(ctx, "com.beltatra.estudio.LauncherNOSTALGIC");
    // While the app is visible the calm launcher alias keeps its manifest default state.
    EagleMoodWidget.setAppVisible(ctx, true);
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
        packages.getComponentEnabledSetting(calm));
    // Leaving the app makes the eagle nostalgic for two minutes.
    EagleMoodWidget.setAppVisible(ctx, false);
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        packages.getComponentEnabledSetting(nostalgic));
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        packages.getComponentEnabledSetting(calm));
  }

  @Test
  public void remindersPostEachKindOnceADay() {
    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    final var notifications = shadowOf(ctx.getSystemService(NotificationManager.class));
    final var day = LocalDate.parse("2026-03-10");
    // Reminders are off until setEnabled, so refresh posts nothing and returns Long.MAX_VALUE.
    assertEquals(Long.MAX_VALUE, GracieReminders.refresh(ctx, at("2026-03-10T19:00:00Z"), UTC,
        null, day.plusDays(1), 3, true, "Ana"));
    GracieReminders.setEnabled(ctx, true);
    // Once enabled, a refresh at 19:00 UTC posts one notification and returns the 23:00 UTC
    // instant.
    assertEquals(at("2026-03-10T23:00:00Z"), GracieReminders.refresh(ctx,
        at("2026-03-10T19:00:00Z"), UTC, null, day.plusDays(1), 3, true, "Ana"));
    assertEquals(1, notifications.size());
    final var evening = notifications.getAllNotifications().get(0);
    assertTrue(evening.extras.getString("android.title").startsWith("Gracie · "));
    assertTrue(evening.extras.getString("android.text").startsWith("Ana, "));
    ctx.getSystemService(NotificationManager.class).cancelAll();
    // After cancelAll, a refresh an hour later posts nothing, so that kind is not repeated the
    // same day.
    GracieReminders.refresh(ctx, at("2026-03-10T20:00:00Z"), UTC, null, day.plusDays(1), 3, true, "Ana");
    assertEquals(0, notifications.size());
    // Past 23:00 a second kind is posted once.
    GracieReminders.refresh(ctx, at("2026-03-10T23:10:00Z"), UTC, null, day.plusDays(1), 3, true, "Ana");
    assertEquals(1, notifications.size());
    // With the fourth argument set to the same day instead of null, a refresh posts nothing.
    GracieReminders.refresh(ctx, at("2026-03-10T23:20:00Z"), UTC, day, day.plusDays(1), 3, true, "Ana");
    assertEquals(0, notifications.size());
    GracieReminders.setEnabled(ctx, false);
    // After disabling, refresh on the following day returns Long.MAX_VALUE again.
    assertEquals(Long.MAX_VALUE, GracieReminders.refresh(ctx, at("2026-03-11T19:00:00Z"), UTC,
        null, day.plusDays(2), 3, true, "Ana"));
  }
}
