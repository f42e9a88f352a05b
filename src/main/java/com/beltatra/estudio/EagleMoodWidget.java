/*
 * Keeps home-screen widgets, the launcher icon and one refresh alarm in step with the learner's
 * stored streak. Callers store progress through saveFlight, record app visibility through
 * setAppVisible, or wipe everything with clearFlight. Each of these ends in refresh, as do widget
 * updates, option changes, disabling and the listed system broadcasts. refresh reads the
 * preferences, asks EagleMood for the face and its next change, and runs GracieReminders and
 * GracieWordWidget. It then renders each widget instance for its size and sets the alarm whose
 * broadcast returns through onReceive.
 */
package com.beltatra.estudio;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;

/** Home-screen widget showing the eagle's mood, the streak and the daily word. */
public final class EagleMoodWidget extends AppWidgetProvider {
  /**
   * Set to true by saveFlight and removed only by clearFlight.
   */
  private static final String PROFILE = "active_profile";
  private static final String NAME = "learner_name";
  private static final String PRACTICED = "practiced_day";
  private static final String LESSONS = "lessons_today";
  private static final String EXPIRATION = "expiration_day";
  private static final String DAYS = "streak_days";
  /**
   * Epoch millis when the app was last hidden, or 0 while visible; EagleMood treats 0 as never
   * left.
   */
  private static final String LEFT_AT = "left_at";
  /**
   * Action of the alarm broadcast built by refreshIntent, recognised in onReceive to run refresh.
   */
  private static final String REFRESH = "com.beltatra.estudio.REFRESH_EAGLE_MOOD";
  /**
   * Held only in memory, so a new process starts with false until setAppVisible is called.
   */
  private static boolean appVisible;

  @Override
  public void onReceive(Context ctx, Intent intent) {
    // Calling super first lets AppWidgetProvider dispatch standard widget broadcasts to the
    // overridden callbacks below, which refresh on their own.
    super.onReceive(ctx, intent);
    final var action = intent.getAction();
    if (REFRESH.equals(action)
        || Intent.ACTION_BOOT_COMPLETED.equals(action)
        || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
        || Intent.ACTION_TIME_CHANGED.equals(action)
        || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
      EagleMoodWidget.refresh(ctx);
    }
  }

  @Override
  public void onUpdate(Context ctx, AppWidgetManager widgets, int[] ids) {
    EagleMoodWidget.refresh(ctx);
  }

  @Override
  public void onDisabled(Context ctx) {
    // Even with the last widget gone, refresh still recomputes reminders, the alarm and the icon.
    EagleMoodWidget.refresh(ctx);
  }

  @Override
  public void onAppWidgetOptionsChanged(
      Context ctx,
      AppWidgetManager widgets,
      int id,
      Bundle options
  ) {
    EagleMoodWidget.refresh(ctx);
  }

  static void saveFlight(
      Context ctx,
      String practicedDay,
      int lessonsToday,
      String expirationDay,
      int streakDays,
      String learnerName
  ) {
    // The whole update is rejected when a string is null, a count is negative, or a non-empty date
    // fails readDate. An empty date is accepted, stored, and later read as no date.
    if (practicedDay == null || expirationDay == null
        || lessonsToday < 0 || streakDays < 0
        || !practicedDay.isEmpty() && EagleMoodWidget.readDate(practicedDay) == null
        || !expirationDay.isEmpty() && EagleMoodWidget.readDate(expirationDay) == null) {
      return;
    }
    final var storage = EagleMoodWidget.preferences(ctx);
    // The 40-character limit is checked before trimming. A null or longer name is stored as empty.
    final var safeName = learnerName == null || learnerName.length() > 40
        ? ""
        : learnerName.trim();
    // When every stored value already matches and the profile flag is set, the method returns
    // early, so repeated identical calls cost only reads.
    if (practicedDay.equals(storage.getString(PRACTICED, ""))
        && lessonsToday == storage.getInt(LESSONS, 0)
        && expirationDay.equals(storage.getString(EXPIRATION, ""))
        && streakDays == storage.getInt(DAYS, 0)
        && safeName.equals(storage.getString(NAME, ""))
        && storage.getBoolean(PROFILE, false)) {
      return;
    }
    // apply updates the in-memory preferences at once, so the refresh below already sees the new
    // values.
    storage.edit()
        .putString(PRACTICED, practicedDay)
        .putInt(LESSONS, lessonsToday)
        .putString(EXPIRATION, expirationDay)
        .putInt(DAYS, streakDays)
        .putBoolean(PROFILE, true)
        .putString(NAME, safeName)
        .apply();
    EagleMoodWidget.refresh(ctx);
  }

  static void setAppVisible(Context ctx, boolean visible) {
    EagleMoodWidget.appVisible = visible;
    final var storage = EagleMoodWidget.preferences(ctx);
    // The leave time starts EagleMood's two-minute NOSTALGIC window and its sleep timer. Becoming
    // visible resets it to 0.
    storage.edit()
        .putLong(LEFT_AT, visible ? 0 : System.currentTimeMillis())
        .apply();
    EagleMoodWidget.refresh(ctx);
  }

  static void clearFlight(Context ctx) {
    // Clearing also drops the profile flag and leave time, so refresh then sees no dates, an
    // inactive profile and no leave.
    EagleMoodWidget.preferences(ctx).edit().clear().apply();
    EagleMoodWidget.refresh(ctx);
  }

  static void refresh(Context ctx) {
    final var widgets = AppWidgetManager.getInstance(ctx);
    final var provider = new ComponentName(ctx, EagleMoodWidget.class);
    final var ids = widgets.getAppWidgetIds(provider);
    // A single clock reading and zone feed the mood, the reminders, rendering and the midnight
    // cap, so they all agree.
    final var now = System.currentTimeMillis();
    final var zone = ZoneId.systemDefault();
    final var today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate();
    final var storage = EagleMoodWidget.preferences(ctx);
    // Missing or malformed dates read as null, which EagleMood treats as not practiced and no
    // expiration.
    final var practicedDay = EagleMoodWidget.readDate(storage.getString(PRACTICED, ""));
    final var expirationDay = EagleMoodWidget.readDate(storage.getString(EXPIRATION, ""));
    final var lessonsToday = storage.getInt(LESSONS, 0);
    final var mood = EagleMood.at(
        now,
        zone,
        practicedDay,
        lessonsToday,
        expirationDay,
        storage.getLong(LEFT_AT, 0)
    );
    final var days = EagleMood.activeDays(today, expirationDay, storage.getInt(DAYS, 0));
    // Before saveFlight has ever set the flag, the profile counts as active when either date
    // parsed.
    final var active = storage.getBoolean(
        PROFILE,
        practicedDay != null || expirationDay != null
    );
    // The value GracieReminders returns is merged with the mood's change time by taking the
    // earlier one, so a single alarm serves both.
    final var sharedRefresh = Math.min(mood.refreshAt(), GracieReminders.refresh(
        ctx,
        now,
        zone,
        practicedDay,
        expirationDay,
        days,
        active,
        storage.getString(NAME, "")
    ));
    // Lessons are passed only when practice happened today, so a stored count from an earlier day
    // renders as 0.
    final var practiced = today.equals(practicedDay);

    for (var id : ids) {
      final var options = widgets.getAppWidgetOptions(id);
      // Each instance is built through GracieWidgetSize.render from its own options, with a
      // builder that receives the resolved size.
      widgets.updateAppWidget(
          id,
          GracieWidgetSize.render(
              options,
              size -> widget(
                  ctx,
                  mood,
                  now,
                  today,
                  practiced,
                  days,
                  practiced ? lessonsToday : 0,
                  size
              )
          )
      );
    }
    // When GracieWordWidget.update returns true or this provider has instances, the alarm is also
    // capped at next midnight. Otherwise only the shared time counts, and Long.MAX_VALUE there
    // cancels the alarm.
    boolean words = GracieWordWidget.update(ctx, widgets, today);
    EagleMoodWidget.schedule(
        ctx,
        words || ids.length > 0
            ? Math.min(
                sharedRefresh,
                today.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
            )
            : sharedRefresh
    );
    // The launcher icon changes only while the app is neither marked visible nor holding a task
    // with a base activity.
    if (!appVisible && !hasActivityTask(ctx)) {
      EagleMoodIcon.show(ctx, mood.face());
    }
  }

  private static boolean hasActivityTask(Context ctx) {
    for (var task : ctx.getSystemService(ActivityManager.class).getAppTasks()) {
      // A task whose info lookup throws IllegalArgumentException is skipped rather than counted.
      try {
        if (task.getTaskInfo().baseActivity != null) return true;
      } catch (IllegalArgumentException ignored) {
      }
    }
    return false;
  }

  private static RemoteViews widget(
      Context ctx,
      EagleMood mood,
      long now,
      LocalDate today,
      boolean practiced,
      int days,
      int lessonsToday,
      GracieWidgetSize size
  ) {
    final var views = new RemoteViews(ctx.getPackageName(), R.layout.eagle_mood_widget);
    // Every face has its own drawable and description. In the background switch, CALM and
    // NOSTALGIC share the default.
    final var image = switch (mood.face()) {
      case CALM -> R.drawable.eagle_mood_calm;
      case HAPPY -> R.drawable.eagle_mood_happy;
      case NOSTALGIC -> R.drawable.eagle_mood_nostalgic;
      case LOVE -> R.drawable.eagle_mood_love;
      case SCARED -> R.drawable.eagle_mood_scared;
      case ANGRY -> R.drawable.eagle_mood_angry;
      case ASLEEP -> R.drawable.eagle_mood_asleep;
    };
    final var description = switch (mood.face()) {
      case CALM -> R.string.eagle_mood_calm;
      case HAPPY -> R.string.eagle_mood_happy;
      case NOSTALGIC -> R.string.eagle_mood_nostalgic;
      case LOVE -> R.string.eagle_mood_love;
      case SCARED -> R.string.eagle_mood_scared;
      case ANGRY -> R.string.eagle_mood_angry;
      case ASLEEP -> R.string.eagle_mood_asleep;
    };
    final var background = switch (mood.face()) {
      case HAPPY -> R.drawable.gracie_widget_happy;
      case LOVE -> R.drawable.gracie_widget_love;
      case SCARED -> R.drawable.gracie_widget_scared;
      case ANGRY -> R.drawable.gracie_widget_angry;
      case ASLEEP -> R.drawable.gracie_widget_asleep;
      default -> R.drawable.eagle_mood_background;
    };
    views.setInt(R.id.eagle_mood_root, "setBackgroundResource", background);
    views.setImageViewResource(R.id.eagle_mood_face, image);
    views.setContentDescription(R.id.eagle_mood_face, ctx.getString(description));
    views.setImageViewResource(R.id.eagle_mood_face_tall, image);
    views.setContentDescription(R.id.eagle_mood_face_tall, ctx.getString(description));
    // Exactly one of the two face views is visible, chosen by size.tall().
    views.setViewVisibility(
        R.id.eagle_mood_face_tall,
        size.tall() ? View.VISIBLE : View.GONE
    );
    views.setViewVisibility(
        R.id.eagle_mood_face,
        size.tall() ? View.GONE : View.VISIBLE
    );
    views.setTextViewText(
        R.id.eagle_streak_days,
        ctx.getResources().getQuantityString(R.plurals.eagle_streak_days, days, days)
    );
    // Practiced today takes priority, then SCARED, then ASLEEP. ANGRY falls through to pending,
    // but its status row is hidden anyway because it is counting down.
    final var status = practiced
        ? R.string.eagle_streak_done
        : mood.face() == EagleMood.Face.SCARED
            ? R.string.eagle_streak_risk
            : mood.face() == EagleMood.Face.ASLEEP
                ? R.string.eagle_streak_restart
                : R.string.eagle_streak_pending;
    views.setTextViewText(R.id.eagle_streak_status, ctx.getString(status));
    views.setTextViewText(
        R.id.eagle_streak_lessons,
        ctx.getResources().getQuantityString(
            R.plurals.eagle_streak_lessons_today,
            lessonsToday,
            lessonsToday
        )
    );
    views.setViewVisibility(
        R.id.eagle_streak_lessons,
        size.expanded() ? View.VISIBLE : View.GONE
    );
    views.setViewVisibility(
        R.id.eagle_mood_word,
        size.compact() ? View.GONE : View.VISIBLE
    );
    // The day count shrinks from 22 to 16 when the width is below 150.
    size.textSize(views, R.id.eagle_streak_days, size.width() < 150 ? 16 : 22);
    size.textSize(views, R.id.eagle_streak_status, 12);
    size.textSize(views, R.id.eagle_streak_lessons, 12);
    size.textSize(views, R.id.eagle_word_polish, 15);
    size.textSize(views, R.id.eagle_word_meaning, 12);
    size.textSize(views, R.id.eagle_word_pronunciation, 11);
    showWord(ctx, views, today);
    views.setOnClickPendingIntent(R.id.eagle_mood_root, EagleMoodWidget.openApp(ctx));

    // Only ANGRY sets countdownTo, to the expiration instant. At 23:15 with a midnight expiry this
    // is true and the clock shows 45 minutes.
    final var countingDown = mood.countdownTo() > now;
    views.setViewVisibility(
        R.id.eagle_mood_fire,
        countingDown ? View.VISIBLE : View.GONE
    );
    // Below a height of 67 the status is always hidden, and while counting down the label is
    // hidden as well.
    views.setViewVisibility(
        R.id.eagle_streak_status,
        countingDown || size.height() < 67 ? View.GONE : View.VISIBLE
    );
    views.setViewVisibility(
        R.id.eagle_streak_label,
        countingDown && size.height() < 67 ? View.GONE : View.VISIBLE
    );
    views.setTextViewText(
        R.id.eagle_streak_label,
        ctx.getString(
            countingDown
                ? R.string.eagle_streak_last_hour
                : size.width() < 168
                    ? R.string.eagle_streak_compact
                    : R.string.eagle_streak_label
        )
    );
    if (countingDown) {
      views.setChronometerCountDown(R.id.eagle_mood_clock, true);
      // The chronometer base uses the elapsedRealtime clock, so the remaining wall-clock time is
      // added to the current elapsed time. For example, 45 minutes left gives a base 2,700,000 ms
      // ahead.
      views.setChronometer(
          R.id.eagle_mood_clock,
          SystemClock.elapsedRealtime() + mood.countdownTo() - now,
          null,
          true
      );
    } else {
      // Without a countdown the chronometer is stopped, and the view is hidden just below.
      views.setChronometer(
          R.id.eagle_mood_clock,
          SystemClock.elapsedRealtime(),
          null,
          false
      );
    }
    views.setViewVisibility(
        R.id.eagle_mood_clock,
        countingDown ? View.VISIBLE : View.GONE
    );
    return views;
  }

  /**
   * Fills the three word views from EagleDailyWord.forDay. The pronunciation is formatted into the
   * eagle_word_sound string.
   */
  static void showWord(Context ctx, RemoteViews views, LocalDate day) {
    final var word = EagleDailyWord.forDay(day);
    views.setTextViewText(R.id.eagle_word_polish, word.polish());
    views.setTextViewText(R.id.eagle_word_meaning, word.meaning());
    views.setTextViewText(
        R.id.eagle_word_pronunciation,
        ctx.getString(R.string.eagle_word_sound, word.pronunciation())
    );
  }

  static PendingIntent openApp(Context ctx) {
    // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity on top instead of stacking a new
    // one. NEW_TASK is required when starting from a non-activity context.
    final var intent = new Intent(ctx, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    return PendingIntent.getActivity(
        ctx,
        0,
        intent,
        PendingIntent.FLAG_IMMUTABLE
    );
  }

  private static void schedule(Context ctx, long at) {
    final var alarms = ctx.getSystemService(AlarmManager.class);
    // refreshIntent always yields an equal PendingIntent, so each call replaces the previously set
    // alarm.
    final var refresh = EagleMoodWidget.refreshIntent(ctx);
    // Long.MAX_VALUE means no change is due, so any pending refresh alarm is cancelled.
    if (at == Long.MAX_VALUE) {
      alarms.cancel(refresh);
    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      alarms.setExactAndAllowWhileIdle(
          AlarmManager.RTC_WAKEUP,
          at,
          refresh
      );
    } else {
      alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, refresh);
    }
  }

  private static PendingIntent refreshIntent(Context ctx) {
    return PendingIntent.getBroadcast(
        ctx,
        0,
        new Intent(ctx, EagleMoodWidget.class).setAction(REFRESH),
        PendingIntent.FLAG_IMMUTABLE
    );
  }

  private static SharedPreferences preferences(Context ctx) {
    return ctx.getSharedPreferences("eagle_mood", Context.MODE_PRIVATE);
  }

  private static LocalDate readDate(String value) {
    // Only 10-character strings that parse as ISO local dates are accepted; an empty string or
    // anything else gives null.
    if (value.length() != 10) return null;
    try {
      return LocalDate.parse(value);
    } catch (DateTimeParseException ignored) {
      return null;
    }
  }
}
