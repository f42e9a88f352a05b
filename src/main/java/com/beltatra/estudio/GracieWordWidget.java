/*
 * An app widget that shows the shared word of the day, with its visible parts chosen by size. All
 * three system callbacks hand the work to EagleMoodWidget.refresh. update redraws every placed
 * instance for a given day, using GracieWidgetSize to build one layout per reported size.
 */
package com.beltatra.estudio;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.time.LocalDate;

/** Home-screen presentation of the shared Gracie word for the day. */
public final class GracieWordWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        EagleMoodWidget.refresh(context);
    }

    @Override
    public void onDisabled(Context context) {
        EagleMoodWidget.refresh(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager,
                                          int appWidgetId, Bundle options) {
        EagleMoodWidget.refresh(context);
    }

    /**
     * Returns false when no instance of this widget is placed, so the caller can tell that nothing
     * was drawn.
     */
    static boolean update(Context context, AppWidgetManager manager, LocalDate day) {
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, GracieWordWidget.class));
        for (int id : ids) {
            // The options are read for each id, because every placed instance can have a different
            // size.
            manager.updateAppWidget(id, GracieWidgetSize.render(
                    manager.getAppWidgetOptions(id), size -> widget(context, day, size)));
        }
        return ids.length > 0;
    }

    /**
     * Called once per size, so each reported size gets its own fresh RemoteViews.
     */
    private static RemoteViews widget(Context context, LocalDate day, GracieWidgetSize size) {
        var views = new RemoteViews(context.getPackageName(), R.layout.gracie_word_widget);
        EagleMoodWidget.showWord(context, views, day);
        // The two faces never both show. A tall size uses the tall face, and the regular face also
        // needs at least 140 dp of width. For example, 130×100 shows neither face, shows the title
        // and pronunciation, and hides the practice button.
        views.setViewVisibility(R.id.gracie_word_face_tall, size.tall() ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.gracie_word_face,
                size.tall() || size.width() < 140f ? View.GONE : View.VISIBLE);
        views.setViewVisibility(R.id.gracie_word_title,
                size.compact() ? View.GONE : View.VISIBLE);
        views.setViewVisibility(R.id.eagle_word_pronunciation,
                size.height() < 72f ? View.GONE : View.VISIBLE);
        views.setViewVisibility(R.id.gracie_word_practice,
                size.expanded() ? View.VISIBLE : View.GONE);
        // The Polish word starts at 15 or 18 sp, and textSize may scale it further in expanded
        // sizes.
        size.textSize(views, R.id.eagle_word_polish, size.width() < 145f ? 15f : 18f);
        size.textSize(views, R.id.eagle_word_meaning, 12f);
        size.textSize(views, R.id.eagle_word_pronunciation, 11f);
        // The root and the practice button both open the app. The practice button gets its own
        // handler because it is a separate view.
        views.setOnClickPendingIntent(R.id.gracie_word_root, EagleMoodWidget.openApp(context));
        views.setOnClickPendingIntent(R.id.gracie_word_practice,
                EagleMoodWidget.openApp(context));
        return views;
    }
}
