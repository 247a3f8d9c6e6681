package jp.co.gallarix.hybridapp.appbase;

import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
public final class JSONUtilities {

    /**
     * Parses literal values which should be JSON-formatted strings.
     *
     * @param literal A JSON-formatted string value.
     * @return The appropriate Java class value corresponding to the parsed literal.
     */
    public static Object parseLiteral(String literal) {
        // Patterns are compiled on every call. Order matters: boolean, then integer, then double,
        // then quoted string, then object or array, so "12" becomes a Long rather than a Double.
        Pattern booleanPtn = Pattern.compile("^\\s*(?i)(true|false)\\s*$");
        Pattern intPtn = Pattern.compile("^\\s*([+\\-]?\\d+)\\s*$");
        Pattern doublePtn = Pattern.compile("^\\s*([+\\-]?\\d*(?:\\.\\d*)?(?:[eE][+\\-]?\\d+)?)\\s*$");
        Pattern stringPtn = Pattern.compile("^\\s*\"((?:\\\\\"|[^\"])*)\"\\s*$");

        // Checks if literal is a boolean.
        if (booleanPtn.matcher(literal).matches()) {
            // Trimming is required because the pattern allows surrounding whitespace. parseBoolean
            // ignores case, so " TRUE " yields true.
            return Boolean.parseBoolean(literal.trim());
        }

        // Checks if literal is an integer.
        Matcher intMat = intPtn.matcher(literal);
        if (intMat.matches() && intMat.groupCount() > 0) {
            String matchedString = intMat.group(1);
            if (matchedString == null) {
                return null;
            }
            // Digits beyond the long range, such as "99999999999999999999", make parseLong throw.
            // The value then falls through to the double check and comes back as a Double.
            try {
                return Long.parseLong(matchedString);
            } catch (NumberFormatException ignored) {
            }
        }

        // Checks if literal is a double.
        Matcher doubleMat = doublePtn.matcher(literal);
        // Every part of this pattern is optional, so whitespace-only or empty input also matches.
        // parseDouble then throws on it and parsing moves on to the later checks.
        if (doubleMat.matches() && doubleMat.groupCount() > 0) {
            String matchedString = doubleMat.group(1);
            if (matchedString == null) {
                return null;
            }
            try {
                return Double.parseDouble(matchedString);
            } catch (NumberFormatException ignored) {
            }
        }

        // Checks if literal is a string.
        Matcher stringMat = stringPtn.matcher(literal);
        if (stringMat.matches() && stringMat.groupCount() > 0) {
            String matchedString = stringMat.group(1);
            if (matchedString == null) {
                return null;
            }
            // Escapes are read as JSON defines them, so \n becomes a newline. A malformed escape
            // falls through to the checks below and ends in null.
            try {
                return new JSONTokener(literal).nextValue();
            } catch (JSONException ignored) {
            }
        }

        // Checks if literal is an object (JSONObject or JSONArray).
        try {
            // Anything else that is not a JSON object or array ends in null.
            return new JSONObject(literal);
        } catch (JSONException ignored) {
        }
        try {
            return new JSONArray(literal);
        } catch (JSONException ignored) {
        }

        return null;
    }

    /**
     * Reads "includeDiskFiles" property.
     *
     * @param json The JSON object to be read.
     * @return Optional [includeDiskFiles] (Boolean), or an empty option if the property is absent.
     */
    public static Option<Boolean> readIncludeDiskFilesOption(JSONObject json) throws JSONException {
        // A present key whose value is not a Boolean throws JSONException instead of yielding an
        // empty option.
        return json.has("includeDiskFiles") ? readBooleanOption("includeDiskFiles", json) : EmptyOption.INSTANCE;
    }

    /**
     * Reads boolean property from JSON object. If target property is not found, default value will be returned instead.
     *
     * @param key          The property name to be read.
     * @param json         The JSON object to be read.
     * @param defaultValue The default value to be used if target property value is not found.
     * @return Option holding the boolean value or the default value.
     */
    public static Option<Boolean> readBooleanOrDefault(JSONObject json, String key, Boolean defaultValue) throws JSONException {
        // A null defaultValue produces a PresentOption holding null, which reports isPresent() as
        // false.
        return json.has(key) ? readBooleanOption(key, json) : new PresentOption<>(defaultValue);
    }

    /**
     * Reads double property from JSON object. If target property is not found, default value will be returned instead.
     *
     * @param json         The JSON object to be read.
     * @param key          The property name to be read.
     * @param defaultValue The default value to be used if target property value is not found.
     * @return Option holding the double value or the default value.
     */
    public static Option<Double> readDoubleOrDefault(JSONObject json, String key, Double defaultValue) throws JSONException {
        // Integer and Long values are widened to double. Strings and other types throw instead of
        // being converted.
        Option option;
        if (json.has(key)) {
            Object value = json.get(key);
            if (value instanceof Double) {
                option = OptionFactory.of((Double) value);
            } else if (value instanceof Long) {
                option = new PresentOption<>(((Long) value).doubleValue());
            } else if (value instanceof Integer) {
                option = new PresentOption<>(((Integer) value).doubleValue());
            } else {
                throw new JSONException("invalid value.");
            }
        } else {
            option = new PresentOption<>(defaultValue);
        }
        return option;
    }

    /**
     * Reads integer property from JSON object if exists.
     *
     * @param key  The property name to be read.
     * @param json The JSON object to be read.
     * @return Option holding the integer value, or an empty option if the property is absent.
     */
    public static Option<Integer> readOptionalInt(String key, JSONObject json) throws JSONException {
        // If the key exists but holds a non-numeric value, JSONException is thrown rather than an
        // empty option returned.
        return json.has(key) ? readIntOption(key, json) : EmptyOption.INSTANCE;
    }

    /**
     * Reads integer property from JSON object. If target property is not found, default value will be returned instead.
     * @param json The JSON object to be read.
     * @param key The property name to be read.
     * @param defaultValue The default value to be used if target property value is not found.
     * @return Option holding the integer value or the default value.
     */
    public static Option<Integer> readIntOrDefault(JSONObject json, String key, Integer defaultValue) throws JSONException {
        return json.has(key) ? readIntOption(key, json) : new PresentOption<>(defaultValue);
    }

    /**
     * Reads JSONArray (nullable) property from JSON Object if exists.
     *
     * @param key  The data key whose associated value is read from JSON object.
     * @param json The JSON object to be read.
     * @return Option holding the JSON array, or an empty option if the property is absent.
     */
    public static Option<JSONArray> readJsonArrayOption(String key, JSONObject json) throws JSONException {
        // getJSONArray throws if the value has some other type, so this never yields an empty
        // option for a mismatched type.
        return json.has(key) ? OptionFactory.ofNullable(json.getJSONArray(key)) : EmptyOption.INSTANCE;
    }

    /**
     * Reads JSONObject (nullable) property from JSON Object if exists.
     *
     * @param key  The data key whose associated value is read from JSON object.
     * @param json The JSON object to be read.
     * @return Option holding the JSON object, or an empty option if the property is absent.
     */
    public static Option<JSONObject> readJsonObjectOption(String key, JSONObject json) throws JSONException {
        return json.has(key) ? OptionFactory.ofNullable(json.getJSONObject(key)) : EmptyOption.INSTANCE;
    }

    /**
     * Reads long integer property from JSON object. If target property is not found, default value will be returned instead.
     *
     * @param json         The JSON object to be read.
     * @param key          The property name to be read.
     * @param defaultValue The default value to be used if target property value is not found.
     * @return Option holding the long value or the default value.
     */
    public static Option<Long> readLongOrDefault(JSONObject json, String key, long defaultValue) throws JSONException {
        // Double values are truncated toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
        Option option;
        if (json.has(key)) {
            Object value = json.get(key);
            if (value instanceof Long) {
                option = OptionFactory.of((Long) value);
            } else if (value instanceof Integer) {
                option = new PresentOption<>(((Integer) value).longValue());
            } else if (value instanceof Double) {
                option = new PresentOption<>(((Double) value).longValue());
            } else {
                throw new JSONException("invalid value.");
            }
        } else {
            option = new PresentOption<>(defaultValue);
        }
        return option;
    }

    /**
     * Reads String property from JSON Object if exists.
     *
     * @param key  The data key whose associated value is read from JSON object.
     * @param json The JSON object to be read.
     * @return Optional value which represents optional string.
     */
    public static Option<String> readOptionalString(String key, JSONObject json) throws JSONException {
        return json.has(key) ? readStringOption(key, json) : EmptyOption.INSTANCE;
    }

    /**
     * Reads boolean property from JSON object.
     * Throws JSONException if the value is not a boolean.
     *
     * @param key  The data key whose associated value is read from JSON object.
     * @param json The JSON object to be read.
     * @return Option holding the boolean value.
     */
    public static Option<Boolean> readBooleanOption(String key, JSONObject json) throws JSONException {
        Object obj = json.get(key);
        if (obj instanceof Boolean) {
            return OptionFactory.of((Boolean) obj);
        } else {
            throw new JSONException("invalid value.");
        }
    }

    /**
     * Reads integer property from JSON object.
     * Long and double values are narrowed to int; any other value throws JSONException.
     *
     * @param key  The data key whose associated value is read.
     * @param json The JSON object to be read.
     * @return Option holding the integer value.
     */
    public static Option<Integer> readIntOption(String key, JSONObject json) throws JSONException {
        // Long and Double values are narrowed with a plain cast. Out-of-range longs wrap around,
        // and doubles are truncated, so 3.7 becomes 3.
        Object value = json.get(key);
        Option option;
        if (value instanceof Integer) {
            option = OptionFactory.of((Integer) value);
        } else if (value instanceof Long) {
            option = new PresentOption<>(((Long) value).intValue());
        } else if (value instanceof Double) {
            option = new PresentOption<>(((Double) value).intValue());
        } else {
            throw new JSONException("invalid value.");
        }
        return option;
    }

    /**
     * Reads String property from JSON object.
     * Throws JSONException if the value is not a string.
     *
     * @param key  The data key whose associated value is read from JSON object.
     * @param json The JSON object to be read.
     * @return Option holding the string value.
     */
    public static Option<String> readStringOption(String key, JSONObject json) throws JSONException {
        Object obj = json.get(key);
        if (obj instanceof String) {
            return OptionFactory.of((String) obj);
        } else {
            throw new JSONException("invalid value.");
        }
    }

    /**
     * Checks if all elements from JSONArray are the same class or not.
     *
     * @param array The array to be checked.
     * @param klass The element class to be checked.
     * @return If true, all elements are same class otherwise false.
     */
    public static boolean allElementsOfClass(JSONArray array, Class<?> klass) {
        // A null array returns false. An empty array returns true for any class, because 0 == 0.
        if (array == null) {
            return false;
        }

        int sameClassElementsCount = 0;
        int totalCount = array.length();
        for (int i = 0; i < totalCount; i++) {
            // The check uses exact class equality, so subclasses do not count. JSON null elements
            // also fail to match.
            if (array.opt(i).getClass() == klass) {
                sameClassElementsCount++;
            }
        }

        return totalCount == sameClassElementsCount;
    }

    /**
     * Converts JSONObject to Bundle object.
     *
     * @param json The JSONObject to be converted.
     * @return The result Bundle object.
     * @throws JSONException If a value cannot be read.
     */
    public static Bundle toBundle(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }

        Bundle result = new Bundle();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            Object o = json.get(k);

            // Nested objects become nested Bundles, converted recursively.
            if (o instanceof JSONObject) {
                result.putBundle(k, toBundle((JSONObject) o));
            } else if (o instanceof JSONArray) {
                JSONArray a = (JSONArray) o;
                // Arrays that mix element types, or hold nested arrays, are dropped from the
                // Bundle. An empty array matches Boolean first and is stored as an empty
                // boolean[].
                if (allElementsOfClass(a, Boolean.class)) {
                    result.putBooleanArray(k, toBooleanArray(a));
                } else if (allElementsOfClass(a, Integer.class)) {
                    result.putIntArray(k, toIntArray(a));
                } else if (allElementsOfClass(a, Long.class)) {
                    result.putLongArray(k, toLongArray(a));
                } else if (allElementsOfClass(a, Double.class)) {
                    result.putDoubleArray(k, toDoubleArray(a));
                } else if (allElementsOfClass(a, String.class)) {
                    result.putStringArray(k, toStringArray(a));
                } else if (allElementsOfClass(a, JSONObject.class)) {
                    result.putParcelableArray(k, toBundleArray(a));
                }
            } else if (o instanceof Boolean) {
                // JSON null values and any type not listed here are omitted from the result.
                result.putBoolean(k, (boolean) o);
            } else if (o instanceof Integer) {
                result.putInt(k, (int) o);
            } else if (o instanceof Long) {
                result.putLong(k, (long) o);
            } else if (o instanceof Double) {
                result.putDouble(k, (double) o);
            } else if (o instanceof String) {
                result.putString(k, (String) o);
            }
        }

        return result;
    }

    /**
     * Creates a JSON formatted string from given object.
     *
     * @param object The object to be converted into JSON string.
     * @return The result string.
     */
    public static String toJsonString(Object object) {
        // Null becomes the JSON literal "null" rather than a Java null.
        if (object == null) {
            return "null";
        }

        if (object instanceof Map) {
            try {
                return new JSONObject((Map<?, ?>) object).toString();
            } catch (NullPointerException ignored) {
                // JSONObject(Map<?,?>) may throw NullPointerException; fall through to the other conversions.
            }
        }
        if (object instanceof Collection) {
            return new JSONArray((Collection<?>) object).toString();
        }
        if (object instanceof String) {
            return JSONObject.quote((String) object);
        }

        // Anything not handled above falls back to toString(), including a Map whose conversion
        // failed.
        return object.toString();
    }

    /**
     * Converts JSONArray object into ArrayList.
     *
     * @param a The JSONArray to be converted.
     * @return The result ArrayList.
     * @throws JSONException If a value cannot be read.
     */
    public static ArrayList toList(JSONArray a) throws JSONException {
        if (a == null) {
            return null;
        }

        // Nested arrays and objects are converted recursively, so the result holds only lists,
        // maps and leaf values.
        ArrayList<Object> res = new ArrayList<>();
        for (int i = 0, c = a.length(); i < c; i++) {
            Object o = a.get(i);
            if (o instanceof JSONArray) {
                res.add(toList((JSONArray) o));
            } else if (o instanceof JSONObject) {
                res.add(toMap((JSONObject) o));
            } else {
                res.add(o);
            }
        }
        return res;
    }

    /**
     * Converts JSONObject into HashMap object.
     *
     * @param json The JSONObject to be converted.
     * @return The result HashMap object.
     * @throws JSONException If a value cannot be read.
     */
    public static HashMap toMap(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }

        // Nested JSON values are converted recursively into ArrayList and HashMap.
        HashMap<String, Object> result = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);

            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }

            result.put(key, value);
        }

        return result;
    }

    /////////////// JSONArray -> Primitive array conversion methods ///////////////

    /**
     * Converts JSONArray to `boolean[]` object.
     *
     * @param array The JSONArray to be converted.
     * @return The result `boolean[]` object.
     * @throws JSONException If a value cannot be read.
     */
    private static boolean[] toBooleanArray(JSONArray array) throws JSONException {
        if (array == null) {
            return null;
        }

        int c = array.length();
        boolean[] res = new boolean[c];
        for (int i = 0; i < c; i++) {
            // getBoolean also accepts the strings "true" and "false", but toBundle only calls this
            // after checking that every element is a Boolean.
            res[i] = array.getBoolean(i);
        }
        return res;
    }

    /**
     * Converts JSONArray to `int[]` object.
     *
     * @param array The JSONArray to be converted.
     * @return The result `int[]` object.
     * @throws JSONException If a value cannot be read.
     */
    private static int[] toIntArray(JSONArray array) throws JSONException {
        if (array == null) {
            return null;
        }

        int c = array.length();
        int[] res = new int[c];
        for (int i = 0; i < c; i++) {
            res[i] = array.getInt(i);
        }
        return res;
    }

    /**
     * Converts JSONArray to `long[]` object.
     *
     * @param array The JSONArray to be converted.
     * @return The result `long[]` object.
     * @throws JSONException If a value cannot be read.
     */
    private static long[] toLongArray(JSONArray array) throws JSONException {
        if (array == null) {
            return null;
        }

        int c = array.length();
        long[] res = new long[c];
        for (int i = 0; i < c; i++) {
            res[i] = array.getLong(i);
        }
        return res;
    }

    /**
     * Converts JSONArray to `double[]` object.
     *
     * @param array The JSONArray to be converted.
     * @return The result `double[]` object.
     * @throws JSONException If a value cannot be read.
     */
    private static double[] toDoubleArray(JSONArray array) throws JSONException {
        if (array == null) {
            return null;
        }

        int c = array.length();
        double[] res = new double[c];
        for (int i = 0; i < c; i++) {
            res[i] = array.getDouble(i);
        }
        return res;
    }

    /**
     * Converts JSONArray to `String[]` object.
     *
     * @param array The JSONArray to be converted.
     * @return The result `String[]` object.
     * @throws JSONException If a value cannot be read.
     */
    public static String[] toStringArray(JSONArray array) throws JSONException {
        if (array == null) {
            return null;
        }

        int c = array.length();
        String[] res = new String[c];
        for (int i = 0; i < c; i++) {
            res[i] = array.getString(i);
        }
        return res;
    }

    /**
     * Converts JSONArray to `Bundle[]` object.
     *
     * @param array The JSONArray to be converted.
     * @return The result `Bundle[]` object.
     * @throws JSONException If a value cannot be read.
     */
    private static Bundle[] toBundleArray(JSONArray array) throws JSONException {
        if (array == null) {
            return null;
        }

        int c = array.length();
        Bundle[] res = new Bundle[c];
        for (int i = 0; i < c; i++) {
            // getJSONObject throws if an element is not an object. toBundle only calls this after
            // checking that all elements are JSONObject.
            res[i] = toBundle(array.getJSONObject(i));
        }
        return res;
    }

    /**
     * ISO date format helper.
     *
     * @hide
     */
    public static final SimpleDateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);
}
