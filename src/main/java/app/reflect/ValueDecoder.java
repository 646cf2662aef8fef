/*
 * Turns one parsed JSON value into a value of a given Java type. Scalars are converted from their
 * text form. JSON arrays become lists or Java arrays by recursing on the element type. JSON
 * objects go to a new ReflectCodec, and anything left over is returned unchanged.
 */
package app.reflect;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes one JSON value into a field of ReflectCodec's target type: numbers, booleans and strings
 * are converted to the field's type, arrays to lists, and objects through ReflectCodec.
 */
final class ValueDecoder {

    /**
     * type must be a Class or a ParameterizedType whose raw type is a Class, because of the casts
     * below. Null and JSONObject.NULL both give null.
     */
    static Object decode(Object value, Type type) throws Exception {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        Class<?> cls = type instanceof ParameterizedType
                ? (Class<?>) ((ParameterizedType) type).getRawType() : (Class<?>) type;
        if (cls == String.class) return String.valueOf(value);
        // Parsing goes through toString, so a JSON 3.0 for an int field throws
        // NumberFormatException, while "12" from a string parses to 12.
        if (cls == int.class || cls == Integer.class) return Integer.valueOf(value.toString());
        if (cls == long.class || cls == Long.class) return Long.valueOf(value.toString());
        if (cls == double.class || cls == Double.class) return Double.valueOf(value.toString());
        if (cls == float.class || cls == Float.class) return Float.valueOf(value.toString());
        // Boolean.valueOf gives true only for "true" in any case. Every other text gives false.
        if (cls == boolean.class || cls == Boolean.class) return Boolean.valueOf(value.toString());
        if (cls == short.class || cls == Short.class) return Short.valueOf(value.toString());
        if (cls == byte.class || cls == Byte.class) return Byte.valueOf(value.toString());
        // Matches by constant name. If no name matches, the later checks run, and a plain string
        // comes back unchanged.
        if (cls.isEnum()) {
            for (Object constant : cls.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(value.toString())) return constant;
            }
        }
        if (value instanceof JSONArray && List.class.isAssignableFrom(cls)) {
            // List<Foo> decodes each element as Foo. A raw List uses Object, so its elements stay
            // as JSON values.
            Type item = type instanceof ParameterizedType
                    ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(decode(array.get(i), item));
            }
            return list;
        }
        if (value instanceof JSONArray && cls.isArray()) {
            JSONArray array = (JSONArray) value;
            // The array takes the component type of cls, and each element is decoded to that type.
            Object result = Array.newInstance(cls.getComponentType(), array.length());
            for (int i = 0; i < array.length(); i++) {
                Array.set(result, i, decode(array.get(i), cls.getComponentType()));
            }
            return result;
        }
        // Object fields keep the JSONObject itself, and any other class is built through
        // ReflectCodec.
        if (value instanceof JSONObject && cls != Object.class) {
            return new ReflectCodec().deserialize(value, cls);
        }
        return value;
    }
}
