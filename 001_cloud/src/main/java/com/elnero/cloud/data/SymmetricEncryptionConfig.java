/*
 * Describes a symmetric encryption setup: a required algorithm name plus optional iv and tag
 * strings. Because of NON_NULL, an iv or tag that is null is left out of the serialized JSON. The
 * tag is the only mutable field, so an instance can be created first and have its tag filled in
 * later through setTag.
 */
package com.elnero.cloud.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Configuration for symmetric encryption
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SymmetricEncryptionConfig {
    private final String iv;
    /**
     * This field is not final so that setTag can change it after construction, unlike iv and
     * algorithm.
     */
    private String tag;
    private final String algorithm;

    /**
     * Leaves iv and tag null, so serializing the result right away writes only the algorithm.
     */
    public SymmetricEncryptionConfig(String algorithm) {
        this(null, null, algorithm);
    }

    /**
     * Only the algorithm is required, so a missing iv or tag in the JSON becomes null.
     */
    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public SymmetricEncryptionConfig(@JsonProperty("iv") String iv,
                                     @JsonProperty("tag") String tag,
                                     @JsonProperty(value = "algorithm", required = true) String algorithm) {
        this.iv = iv;
        this.tag = tag;
        this.algorithm = algorithm;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getIv() {
        return iv;
    }

    public String getTag() {
        return tag;
    }

    /**
     * equals and hashCode include the tag, so changing it while the object sits in a hash-based
     * set or map changes its hash under that collection.
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SymmetricEncryptionConfig)) return false;
        SymmetricEncryptionConfig config = (SymmetricEncryptionConfig) o;
        return Objects.equals(algorithm, config.algorithm) &&
                Objects.equals(iv, config.iv) &&
                Objects.equals(tag, config.tag);
    }

    @Override
    public int hashCode() {
        return Objects.hash(algorithm, iv, tag);
    }

    @Override
    public String toString() {
        return "SymmetricEncryptionConfig{" +
                "algorithm='" + algorithm + '\'' +
                ", iv='" + iv + '\'' +
                ", tag='" + tag + '\'' +
                '}';
    }
}
