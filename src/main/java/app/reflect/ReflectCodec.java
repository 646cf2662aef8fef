/*
 * Converts objects to and from maps and JSON by reflection over the declared fields of a class and
 * its superclasses, with ValueEncoder and ValueDecoder handling each value. Any failure, checked
 * or not, is rethrown unchanged through sneakyThrow.
 */
package app.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public final class ReflectCodec implements Serializer, Deserializer {

    @Override
    public Object serialize(Object object) {
        try {
            // TreeMap orders keys by field name. The walk goes from the class upward, so a
            // superclass field with the same name replaces the subclass value.
            Map<String, Object> map = new TreeMap<>();
            for (Class cls = object.getClass(); ; cls = cls.getSuperclass()) {
                Field[] fields = cls.getDeclaredFields();

                // Stops at Object, whose fields are never read.
                if (cls.equals(Object.class)) break;

                if (fields != null && fields.length > 0) {
                    for (Field field : fields) {
                        // Static fields and the this$0 outer reference of inner classes are
                        // skipped, and null values are left out of the map.
                        Object value = null;
                        // reference safe
                        if(field!=null && object!=null && !"this$0".equals(field.getName())
                                && !Modifier.isStatic(field.getModifiers())) {
                            boolean accessible = field.isAccessible();
                            field.setAccessible(true);
                            value = field.get(object);
                            if(value!=null) {
                                // get valid value
                                field.setAccessible(accessible);
                                value = ValueEncoder.encode(value);
                            }
                        }

                        if (value != null) {
                            map.put(field.getName(), value);
                        }
                    }
                }
            }
            return map;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }


    @Override
    public boolean supportsType(Class<?> sourceType) {
        return true;
    }

    @Override
    public Object deserialize(Object data, Type sourceClazz) {
        try {
            // Only an exact JSONObject is decoded; any other input, including a subclass, gives null.
            if (!data.getClass().equals(JSONObject.class)) {
                return null;
            }
            JSONObject object = (JSONObject) data;
            // sourceClazz must be a Class, and newInstance needs an accessible no-argument
            // constructor. A null data argument throws NullPointerException from getClass.
            Class cls = (Class) sourceClazz;

            Object resultObj = cls.newInstance();
            while (!cls.equals(Object.class)) {
                Field[] fields = cls.getDeclaredFields();
                if (fields != null && fields.length > 0) {
                    for (Field field : fields) {
                        String key = field.getName();
                        Type genericType = field.getGenericType();
                        // Only keys present in the JSON are set, so other fields keep their
                        // constructor values. Every class level is visited, so same-named fields
                        // in a subclass and a superclass both receive the value.
                        if (object.has(key)) {
                            field.setAccessible(true);
                            field.set(resultObj, ValueDecoder.decode(object.get(key), genericType));
                        }
                    }
                }
                cls = cls.getSuperclass();
            }

            return resultObj;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The erased cast is never checked, so the original throwable propagates and the method
        // never returns; its return type only lets callers write throw.
        throw (T) thrown;
    }

}
