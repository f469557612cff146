// Stand-in for the MileRen grid (the maker's host program, not to be had here): its SQL query.
package com.j_spaces.core.client;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Matches entries of its type whose properties satisfy every "path op number" term of the where
 * clause, the terms joined by "and". A path steps through getters and Map keys ("info.salary").
 */
public class SQLQuery<T> {
    private static final Pattern TERM = Pattern.compile("([\\w.]+)\\s*(<=|>=|<|>|=)\\s*(-?[\\d.]+)");

    private final Class<T> type;
    private final String where;

    public SQLQuery(Class<T> type, String where) {
        this.type = type;
        this.where = where.trim();
    }

    public Class<T> getType() {
        return type;
    }

    public boolean matches(Object entry) {
        if (!type.isInstance(entry)) {
            return false;
        }
        for (String term : where.isEmpty() ? new String[0] : where.split("(?i)\\s+and\\s+")) {
            Matcher matcher = TERM.matcher(term);
            // Only a property path compared with a number is taken here, and anything else throws.
            // The real SQLQuery also takes "or", string literals and "like".
            if (!matcher.matches()) {
                throw new IllegalArgumentException("Unsupported SQLQuery term: " + term);
            }
            Object value = entry;
            for (String step : matcher.group(1).split("\\.")) {
                value = getProperty(value, step);
            }
            if (!(value instanceof Number)) {
                return false;
            }
            int compared = Double.compare(((Number) value).doubleValue(), Double.parseDouble(matcher.group(3)));
            String op = matcher.group(2);
            if (!(op.contains("<") && compared < 0 || op.contains(">") && compared > 0 || op.contains("=") && compared == 0)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A Map's value under the name, or the value of the object's getter for it; null when there is
     * neither.
     */
    public static Object getProperty(Object object, String name) {
        if (object instanceof Map) {
            return ((Map<?, ?>) object).get(name);
        }
        try {
            return object.getClass().getMethod("get" + Character.toUpperCase(name.charAt(0)) + name.substring(1)).invoke(object);
        } catch (ReflectiveOperationException | NullPointerException e) {
            return null;
        }
    }
}
