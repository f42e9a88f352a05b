/*
 * Turns the widget sizes the launcher reports, in dp, into RemoteViews. It calls a caller-supplied
 * renderer once per size. The instance predicates and textSize let that renderer adapt its layout
 * and font scale to each size.
 */
package com.beltatra.estudio;

import android.appwidget.AppWidgetManager;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;
import android.util.TypedValue;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.function.Function;

/** One bracket of size measured in dp (not device pixels). */
record GracieWidgetSize(float width, float height) {

    /**
     * Above this many reported sizes, the per-size mapping is not built and the landscape/portrait
     * pair is used instead.
     */
    private static final int MAX_SIZES = 16;

    boolean compact() { return height < 88f; }

    boolean tall() { return height >= 155f && height >= width * 1.15f; }

    boolean expanded() { return height >= 132f && width >= 145f; }

    /**
     * Scales text only in the expanded layout. For example, 200×160 gives 1 + (200−140)/450 ≈
     * 1.13, and the cap of 1.4 is reached at 320 dp.
     */
    void textSize(RemoteViews views, int viewId, float base) {
        float scale = expanded()
                ? Math.min(1.4f, 1f + (Math.max(width, height) - 140f) / 450f) : 1f;
        views.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_SP, base * scale);
    }

    /**
     * On Android 12 and later, one view is built for each exact size the launcher gives.
     */
    static RemoteViews render(Bundle options, Function<GracieWidgetSize, RemoteViews> renderer) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The insertion-ordered map keeps the launcher's order of sizes.
            ArrayList<SizeF> sizes = options.getParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES);
            if (sizes != null && !sizes.isEmpty() && sizes.size() <= MAX_SIZES) {
                var views = new LinkedHashMap<SizeF, RemoteViews>();
                for (SizeF size : sizes) {
                    views.put(size, renderer.apply(new GracieWidgetSize(size.getWidth(), size.getHeight())));
                }
                return new RemoteViews(views);
            }
        }
        // Older launchers give only bounds. Portrait is narrow and tall (minimum width, maximum
        // height), and landscape is the opposite. Portrait falls back to 180×110, and landscape
        // falls back to the portrait values.
        var portrait = new GracieWidgetSize(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 180),
                options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 110));
        var landscape = new GracieWidgetSize(
                options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, (int) portrait.width),
                options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, (int) portrait.height));
        return new RemoteViews(renderer.apply(landscape), renderer.apply(portrait));
    }
}
