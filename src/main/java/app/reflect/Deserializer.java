package app.reflect;

import java.lang.reflect.Type;

/**
 * Builds an object of the given type from parsed JSON data.
 */
public interface Deserializer {
    boolean supportsType(Class<?> sourceType);

    Object deserialize(Object data, Type sourceClazz);
}
