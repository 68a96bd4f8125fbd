package com.elnero.cloud.rest;

/**
 * Alternative to a {@link java.util.function.Consumer} functional interface, for functions that need to throw checked exceptions.
 *
 * @param <T> the data type to be consumed.
 * @param <E> the checked exception type. The {@link #accept(Object)} function may optionally throw such an exception of this type.
 */
@FunctionalInterface
public interface CheckedConsumer<T, E extends Exception> {

    /**
     * @param t the consumed type instance.
     * @throws E possible checked exceptions of type E.
     */
    void accept(T t) throws E;
}
