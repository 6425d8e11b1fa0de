/*
 * Turns Java and script values (numbers, strings, booleans, dates and wrapped Java objects) into
 * booleans, numbers, strings and dates. Each public cast first passes its value through unwrap.
 * That turns undefined into null, unwraps wrapped Java objects, turns script dates into Date and
 * strings into String, so the later type checks only meet plain Java values. Text that does not
 * parse as a number or a date throws InformException.
 */
package inform.agent.db.types;

import inform.adt.InformException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * Casts a value from Java or from a script (numbers, strings, booleans, dates, wrapped Java
 * objects) to a Java type. null and undefined give null, false, 0 or NaN.
 */
public final class ValueCaster {

    /** the text forms of dates, longest first */
    private static final String[] DATE_FORMATS = {"dd.MM.yyyy HH:mm:ss", "dd.MM.yyyy HH:mm", "dd.MM.yyyy"};

    private ValueCaster() {
    }

    private static Object unwrap(Object value) {
        if (value instanceof Undefined) {
            return null;
        }
        if (value instanceof Wrapper) {
            return ((Wrapper) value).unwrap();
        }
        if (value instanceof Scriptable && "Date".equals(((Scriptable) value).getClassName())) {
            return new Date((long) ScriptRuntime.toNumber(value));
        }
        if (value instanceof CharSequence) {
            return value.toString();
        }
        return value;
    }

    public static boolean toBoolean(Object value) {
        value = unwrap(value);
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        // Text is false only when it is empty, "0" or "false" in any case, after trimming. For
        // example " FALSE " gives false, while "no" or "0.0" give true.
        String s = value.toString().trim();
        return !(s.isEmpty() || s.equals("0") || s.equalsIgnoreCase("false"));
    }

    public static Double toNumber(Object value) {
        return toDouble(value);
    }

    public static double toDouble(Object value) {
        value = unwrap(value);
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Scriptable) {
            return ScriptRuntime.toNumber(value);
        }
        String s = value.toString().trim();
        try {
            // Hex text is read as a long, so "0x1F" gives 31.0. Any other text goes to
            // Double.parseDouble.
            if (s.startsWith("0x") || s.startsWith("0X")) {
                return Long.parseLong(s.substring(2), 16);
            }
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new InformException("Не число: \"" + s + "\"");
        }
    }

    public static int toInt(Object value) {
        // The Java cast drops the fraction toward zero, so 2.9 gives 2 and -2.9 gives -2. It
        // clamps values outside the int range and turns NaN into 0.
        return (int) toDouble(value);
    }

    public static String toString(Object value) {
        value = unwrap(value);
        if (value == null) {
            return null;
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            // Whole Double and Float values under 1e15 print without a fraction, so 3.0 gives "3".
            // Values such as 2.5, or whole values of 1e15 and up, keep their normal Java form.
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) {
                return Long.toString((long) d);
            }
        }
        if (value instanceof Scriptable) {
            return ScriptRuntime.toString(value);
        }
        return value.toString();
    }

    /**
     * @return the date of a Date, of a script date, of milliseconds since 1970, or of a text in
     *         one of the forms dd.MM.yyyy [HH:mm[:ss]]
     */
    public static Date toDate(Object value) {
        value = unwrap(value);
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date((long) toDouble(value));
        }
        String s = value.toString().trim();
        for (String format : DATE_FORMATS) {
            try {
                // A new formatter is made on every try because SimpleDateFormat keeps state and
                // cannot be shared between threads. The forms are tried longest first: parse may
                // stop before the end of the text, so "dd.MM.yyyy" alone would accept "01.02.2020
                // 10:00" and drop the time.
                SimpleDateFormat f = new SimpleDateFormat(format);
                // Strict parsing rejects dates that do not exist, such as 32.01.2020, instead of
                // rolling them into the next month.
                f.setLenient(false);
                return f.parse(s);
            } catch (ParseException e) {
                // the next form
            }
        }
        throw new InformException("Не дата: \"" + s + "\"");
    }
}
