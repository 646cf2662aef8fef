/*
 * Turns one value into JSON-ready data. Strings, numbers, booleans and characters pass through,
 * and enums become their names. Collections and arrays become lists of encoded items, while maps
 * become key-sorted maps. Anything else goes to a new ReflectCodec, whose serialize may come back
 * here for nested values.
 */
package app.reflect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * Encodes one field value for ReflectCodec: plain values stay, arrays and collections become lists,
 * maps keep their keys, and any other object is serialized field by field.
 */
final class ValueEncoder {

    static Object encode(Object value) {
        if (value == null || value instanceof String || value instanceof Number
                || value instanceof Boolean || value instanceof Character) {
            return value;
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        // Items keep the collection's own iteration order.
        if (value instanceof Collection) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(encode(item));
            }
            return list;
        }
        // Uses reflection, so primitive arrays such as int[] work too, with each element boxed.
        if (value.getClass().isArray()) {
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(encode(java.lang.reflect.Array.get(value, i)));
            }
            return list;
        }
        if (value instanceof Map) {
            // TreeMap sorts the keys after String.valueOf. Keys that print the same, such as 1 and
            // "1", collapse into one, and the entry seen last wins.
            Map<String, Object> map = new TreeMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(e.getKey()), encode(e.getValue()));
            }
            return map;
        }
        return new ReflectCodec().serialize(value);
    }
}
