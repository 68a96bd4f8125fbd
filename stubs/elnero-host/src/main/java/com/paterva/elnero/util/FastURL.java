/*
 * Stand-in for the Elnero desktop host, which is not part of this project: a URL kept as text.
 */
package com.paterva.elnero.util;

public class FastURL {

    private final String url;

    public FastURL(String url) {
        this.url = url;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FastURL && url.equals(((FastURL) o).url);
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }

    @Override
    public String toString() {
        return url;
    }
}
