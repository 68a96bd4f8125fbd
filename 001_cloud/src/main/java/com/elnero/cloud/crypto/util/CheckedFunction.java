/*
 * Function shape whose apply may throw any checked Exception.
 */
package com.elnero.cloud.crypto.util;

@FunctionalInterface
interface CheckedFunction<T, R> {
    R apply(T t) throws Exception;
}
