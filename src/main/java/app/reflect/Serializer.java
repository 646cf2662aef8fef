package app.reflect;

/**
 * Turns an object into JSON-ready values (maps, lists, strings, numbers, booleans).
 */
public interface Serializer {
    boolean supportsType(Class<?> sourceType);

    Object serialize(Object object);
}
