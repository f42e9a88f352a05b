/*
 * Switches the launcher icon to match an eagle face by enabling the activity alias named after
 * that face and disabling every other enabled alias. An alias name is the package name plus
 * ".Launcher" plus the face constant's name. An alias left at its manifest default state counts as
 * enabled only for CALM. On Android 13 and later, all changes go through one batched call.
 * Otherwise each alias gets its own call, with the new icon enabled before the old ones are
 * disabled.
 */
package com.beltatra.estudio;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

final class EagleMoodIcon {
  private EagleMoodIcon() {}

  static void show(Context context, EagleMood.Face face) {
    final var manager = context.getPackageManager();
    final var hidden = new ArrayList<ComponentName>();
    ComponentName shown = null;

    for (var current : EagleMood.Face.values()) {
      final var alias = new ComponentName(
          context,
          context.getPackageName() + ".Launcher" + current.name()
      );
      final var state = manager.getComponentEnabledSetting(alias);
      final var enabled = state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
          || state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && current == EagleMood.Face.CALM;
      if (current == face && !enabled) shown = alias;
      if (current != face && enabled) hidden.add(alias);
    }

    // When the wanted alias is already enabled and no other is, no package-manager writes happen
    // at all.
    if (shown == null && hidden.isEmpty()) return;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      applyTogether(manager, shown, hidden);
      return;
    }

    if (shown != null) {
      manager.setComponentEnabledSetting(
          shown,
          PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
          PackageManager.DONT_KILL_APP
      );
    }
    for (var alias : hidden) {
      manager.setComponentEnabledSetting(
          alias,
          PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
          PackageManager.DONT_KILL_APP
      );
    }
  }

  private static void applyTogether(
      PackageManager manager,
      ComponentName shown,
      List<ComponentName> hidden
  ) {
    // The enable entry is added first, ahead of the disables, mirroring the order used by the
    // per-alias path.
    final var changes = new ArrayList<PackageManager.ComponentEnabledSetting>();
    if (shown != null) {
      changes.add(new PackageManager.ComponentEnabledSetting(
          shown,
          PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
          PackageManager.DONT_KILL_APP
      ));
    }
    for (var alias : hidden) {
      changes.add(new PackageManager.ComponentEnabledSetting(
          alias,
          PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
          PackageManager.DONT_KILL_APP
      ));
    }
    manager.setComponentEnabledSettings(changes);
  }
}
