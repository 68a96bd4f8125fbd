package com.elnero.cloud.crypto;

/**
 * Two values returned together, such as an encrypted graph and its message authentication config.
 */
public record Pair<F, S>(F first, S second) {
}
