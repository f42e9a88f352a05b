package com.beltatra.estudio;

import java.util.Objects;

public final class RecordMethods {
    /**
     * Combines as day * 31 plus the second hash; Objects.hashCode gives 0 for null.
     */
    public static int hash(int day, Object streakDays) {
        return day * 31 + Objects.hashCode(streakDays);
    }

    /**
     * The same 31-multiplier scheme over three values; int overflow simply wraps.
     */
    public static int hash(long countdownTo, long refreshAt, Object face) {
        return (Long.hashCode(countdownTo) * 31 + Long.hashCode(refreshAt))
                * 31 + Objects.hashCode(face);
    }
    public static int hash(Object o, Object o1, Object o2) {
        return (Objects.hashCode(o) * 31 + Objects.hashCode(o1))
                * 31 + Objects.hashCode(o2);
    }

    public static int hash(float o, float y) {
      return Float.hashCode(o) * 31 + Float.hashCode(y);
    }

    public static int hash(Object o, Object o2) {
        return Objects.hashCode(o) * 31 + Objects.hashCode(o2);
    }
    
    /**
     * Builds "Name[a=1, b=2]" from names split on ';'. Empty names give "Name[]". field_values
     * needs at least as many entries as names.
     */
    public static String toStringOf(Object[] field_values,
            Class record_class, String names) {
        final String[] field_names = names.isEmpty() ? new String[0] : names.split(";");
        StringBuilder string_builder = new StringBuilder();
        string_builder.append(record_class.getSimpleName());
        string_builder.append('[');
        for (int i = 0; i < field_names.length; ++i) {
            string_builder.append(field_names[i]);
            string_builder.append('=');
            string_builder.append(field_values[i]);
            if (i < field_names.length - 1) {
                string_builder.append(", ");
            }
        }
        string_builder.append(']');
        return string_builder.toString();
    }
}
