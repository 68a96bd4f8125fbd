/*
 * Holds the parameters recorded for deriving a key from a password: algorithm name, salt string,
 * iteration count and output length. The Jackson constructor requires all four properties and
 * ignores unknown ones. No derivation runs here; the object only carries these values and compares
 * them.
 */
package com.elnero.cloud.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Stores information about how a key was generated from a password or passphrase.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class KeyDerivation
{
    private final String algorithm;
    private final String salt;
    /**
     * A plain int with no range check, so zero or negative counts are stored exactly as given.
     */
    private final int iterations;
    /**
     * Also an unchecked int; its unit is set by whatever code reads it.
     */
    private final int length;

    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public KeyDerivation(
        @JsonProperty(value = "algorithm", required = true) final String algorithm,
        @JsonProperty(value = "salt", required = true) final String salt,
        @JsonProperty(value = "iterations", required = true) final int iterations,
        @JsonProperty(value = "length", required = true) final int length
    )
    {
        this.algorithm = algorithm;
        this.salt = salt;
        this.iterations = iterations;
        this.length = length;
    }

    public String getAlgorithm()
    {
        return this.algorithm;
    }

    public String getSalt()
    {
        return this.salt;
    }

    public int getIterations()
    {
        return this.iterations;
    }

    public int getLength()
    {
        return this.length;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof KeyDerivation))
            return false;
        final KeyDerivation config = (KeyDerivation) o;
        // Objects.equals boxes the two ints, which gives the same result as == here; the salt is
        // compared by exact string content, so any difference in encoding makes two derivations
        // unequal.
        return Objects.equals(this.algorithm, config.algorithm) &&
            Objects.equals(this.salt, config.salt) &&
            Objects.equals(this.iterations, config.iterations) &&
            Objects.equals(this.length, config.length);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(this.algorithm, this.salt, this.iterations, this.length);
    }

    @Override
    public String toString()
    {
        return "KeyDerivation{" +
            "algorithm=" + this.algorithm +
            ", salt=" + this.salt +
            ", iterations=" + this.iterations +
            ", length=" + this.length +
            '}';
    }
}
