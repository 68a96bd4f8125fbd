/*
 * Stand-in for the Elnero desktop host, which is not part of this project: the licence mode; this one always refuses.
 */
package com.paterva.elnero.licensing.mode;

/**
 * A licence mode. The stand-in's only mode is a refused one: not activated with a key (B), not in the
 * beta program (W), not activated with Elnero ID (U, S), not the community edition (L).
 */
public class A {

    public boolean B() {
        return false;
    }

    public boolean W() {
        return true;
    }

    public boolean U() {
        return false;
    }

    public boolean S() {
        return false;
    }

    public boolean L() {
        return false;
    }
}
