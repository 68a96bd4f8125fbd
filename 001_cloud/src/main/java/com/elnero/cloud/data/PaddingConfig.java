/*
 * Holds an encryption padding setting, an algorithm name and a block size, as an immutable value
 * that Jackson builds from JSON through the annotated constructor. Unknown properties are ignored,
 * and equality and hashing cover both fields.
 */
package com.elnero.cloud.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Encryption Padding config
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PaddingConfig {
    private final int blockSize;
    private final String algorithm;

    /**
     * Both properties are required, so JSON without a block size fails instead of yielding 0.
     */
    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public PaddingConfig(@JsonProperty(value = "blockSize", required = true) int blockSize,
                         @JsonProperty(value = "algorithm", required = true) String algorithm) {
        this.blockSize = blockSize;
        this.algorithm = algorithm;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public int getBlockSize() {
        return blockSize;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PaddingConfig)) return false;
        PaddingConfig config = (PaddingConfig) o;
        return blockSize == config.blockSize &&
                Objects.equals(algorithm, config.algorithm);
    }

    @Override
    public int hashCode() {
        // The field order here differs from the constructor, but the set of fields matches equals,
        // which is what the hash contract needs.
        return Objects.hash(algorithm, blockSize);
    }

    @Override
    public String toString() {
        return "PaddingConfig{" +
                "algorithm='" + algorithm + '\'' +
                ", blockSize=" + blockSize +
                '}';
    }
}
