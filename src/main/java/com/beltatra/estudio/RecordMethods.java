/*
 * Static helpers that compute record-style hash codes and toString text from field values the
 * caller passes in.
 */
package com.beltatra.estudio;

import java.util.Objects;

public final class RecordMethods {
    /**
     * Combines as first * 31 plus the second hash; Objects.hashCode gives 0 for null.
     */
    public static int hash(int first, Object second) {
        // Example: first 2 and a second whose hash is 5 give 2 * 31 + 5 = 67.
        return first * 31 + Objects.hashCode(second);
    }

    /**
     * The same 31-multiplier scheme over three values; int overflow simply wraps.
     */
    public static int hash(long first, long second, Object third) {
        return (Long.hashCode(first) * 31 + Long.hashCode(second))
                * 31 + Objects.hashCode(third);
    }
    public static int hash(Object first, Object second, Object third) {
        // Example: values hashing to 1, 2 and 3 give (1 * 31 + 2) * 31 + 3 = 1026; swapping two
        // values changes the result because each position is weighted differently.
        return (Objects.hashCode(first) * 31 + Objects.hashCode(second))
                * 31 + Objects.hashCode(third);
    }

    public static int hash(float first, float second) {
        // Float.hashCode works on the float's bit pattern, so 0.0f and -0.0f hash differently.
        return Float.hashCode(first) * 31 + Float.hashCode(second);
    }

    public static int hash(Object first, Object second) {
        return Objects.hashCode(first) * 31 + Objects.hashCode(second);
    }
    
    /**
     * Builds "Name[a=1, b=2]" from names split on ';'. Empty names give "Name[]". fieldValues
     * needs at least as many entries as names.
     */
    public static String toStringOf(Object[] fieldValues,
            Class recordClass, String names) {
        // split drops trailing empty strings, so "a;b;" yields two names, and fieldValues entries
        // beyond the names are ignored.
        final String[] fieldNames = names.isEmpty() ? new String[0] : names.split(";");
        StringBuilder builder = new StringBuilder();
        builder.append(recordClass.getSimpleName());
        builder.append('[');
        for (int i = 0; i < fieldNames.length; ++i) {
            builder.append(fieldNames[i]);
            builder.append('=');
            builder.append(fieldValues[i]);
            if (i < fieldNames.length - 1) {
                builder.append(", ");
            }
        }
        builder.append(']');
        return builder.toString();
    }
}
