/*
 * Part of the stand-in server (see StandInServer): a minimal JSON reader and writer on the plain JDK,
 * since the server also runs outside Android where org.json is not on the class path.
 * Objects are LinkedHashMap<String,Object>, arrays ArrayList<Object>, numbers Long or Double.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Json {
    private final String mText;
    private int mPos;

    private Json(String text) {
        mText = text;
    }

    /** Parses a JSON text; throws IllegalArgumentException when it is not one. */
    public static Object parse(String text) {
        Json p = new Json(text);
        try {
            Object value = p.value();
            if (p.skip() == text.length()) {
                return value;
            }
        } catch (IndexOutOfBoundsException e) {
            throw p.error("unexpected end");
        }
        throw p.error("trailing text");
    }

    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException("JSON: " + what + " at " + mPos);
    }

    private int skip() {
        while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos))) {
            mPos++;
        }
        return mPos;
    }

    /** Skips white space, then consumes c if it comes next. */
    private boolean peek(char c) {
        boolean found = skip() < mText.length() && mText.charAt(mPos) == c;
        mPos += found ? 1 : 0;
        return found;
    }

    private Object value() {
        if (peek('{') || peek('[')) {
            boolean isObject = mText.charAt(mPos - 1) == '{';
            Map<String, Object> map = new LinkedHashMap<>();
            List<Object> list = new ArrayList<>();
            if (!peek(isObject ? '}' : ']')) {
                do {
                    if (!isObject) {
                        list.add(value());
                    } else if (value() instanceof String key && peek(':')) {
                        map.put(key, value());
                    } else {
                        throw error("key and ':' expected");
                    }
                } while (peek(','));
                if (!peek(isObject ? '}' : ']')) {
                    throw error("',' or end expected");
                }
            }
            return isObject ? map : list;
        }
        if (peek('"')) {
            StringBuilder sb = new StringBuilder();
            for (char c; (c = next()) != '"'; ) {
                int esc = c == '\\' ? "nrtbfu".indexOf(c = next()) : -1;
                sb.append(esc < 0 ? c : esc < 5 ? "\n\r\t\b\f".charAt(esc)
                        : (char) Integer.parseInt(mText.substring(mPos, mPos += 4), 16));
            }
            return sb.toString();
        }
        for (String word : new String[] {"true", "false", "null"}) {
            if (mText.startsWith(word, mPos)) {
                mPos += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word.equals("true"));
            }
        }
        int start = mPos;
        while (mPos < mText.length() && "+-0123456789.eE".indexOf(mText.charAt(mPos)) >= 0) {
            mPos++;
        }
        String num = mText.substring(start, mPos);
        if (num.isEmpty()) {
            throw error("value expected");
        }
        return num.matches("-?\\d{1,18}") ? (Object) Long.valueOf(num) : (Object) Double.valueOf(num);
    }

    private char next() {
        if (mPos >= mText.length()) {
            throw error("unterminated string");
        }
        return mText.charAt(mPos++);
    }

    public static String write(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object value) {
        if (value == null || value instanceof Boolean || value instanceof Long || value instanceof Integer) {
            sb.append(value);
        } else if (value instanceof Number n) {
            double d = n.doubleValue();
            sb.append(d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d));
        } else if (value instanceof Map || value instanceof List) {
            boolean isMap = value instanceof Map;
            sb.append(isMap ? '{' : '[');
            String sep = "";
            for (Object o : isMap ? ((Map<?, ?>) value).entrySet() : (List<?>) value) {
                sb.append(sep);
                sep = ",";
                if (o instanceof Map.Entry<?, ?> e) {
                    write(sb, String.valueOf(e.getKey()));
                    sb.append(':');
                    o = e.getValue();
                }
                write(sb, o);
            }
            sb.append(isMap ? '}' : ']');
        } else {
            sb.append('"');
            for (char c : value.toString().toCharArray()) {
                sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : "" + c);
            }
            sb.append('"');
        }
    }
}
