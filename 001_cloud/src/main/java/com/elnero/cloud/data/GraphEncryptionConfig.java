/*
 * Holds how a graph's content is encrypted, as a Jackson-mapped value with final fields: two
 * separate lists of path strings, each paired with its own SymmetricEncryptionConfig, plus one
 * PaddingConfig. Jackson builds instances through the five-argument constructor, and because every
 * property is required, input lacking any one of them is rejected; unknown properties are skipped.
 * Two factories build configs in code: createForNewGraph supplies fixed default paths and new
 * settings, and createForNewVersion keeps an existing config's paths and padding but rebuilds both
 * symmetric configs. equals, hashCode and toString cover all five fields.
 */
package com.elnero.cloud.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elnero.cloud.crypto.util.CryptoUtilities;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

/**
 * Stores information about how the Elnero Graph is encrypted.
 * <p>
 * Contains two &quot;layers&quot; of encryption:
 * <ul>
 *     <li>
 *         Atomic entity parameter encryption
 *     </li>
 *     <li>
 *         Bulk encryption
 *     </li>
 * </ul>
 * Both use symmetric encryption.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GraphEncryptionConfig
{
    /**
     * Paths for the atomic layer; the getter hands out this same list, so a caller that edits it
     * changes this object's equals result and hash code.
     */
    private final List<String> atomicEncryptionPaths;
    private final SymmetricEncryptionConfig atomicEncryptionConfig;
    /**
     * Paths for the bulk layer, shared with callers in the same way as the atomic paths.
     */
    private final List<String> bulkEncryptionPaths;
    private final SymmetricEncryptionConfig bulkEncryptionConfig;
    /**
     * The one padding setting kept next to both layers; createForNewVersion passes this same
     * instance on to the new config.
     */
    private final PaddingConfig valuePadding;

    /**
     * The parameter order (atomic config, atomic paths, bulk config, bulk paths, padding) differs
     * from the field order. Jackson matches by property name, but direct callers such as the
     * factories below must follow this order.
     */
    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public GraphEncryptionConfig(
        @JsonProperty(value = "atomicEncryptionConfig", required = true) final SymmetricEncryptionConfig atomicEncryptionConfig,
        @JsonProperty(value = "atomicEncryptionPaths", required = true) final List<String> atomicEncryptionPaths,
        @JsonProperty(value = "bulkEncryptionConfig", required = true) final SymmetricEncryptionConfig bulkEncryptionConfig,
        @JsonProperty(value = "bulkEncryptionPaths", required = true) final List<String> bulkEncryptionPaths,
        @JsonProperty(value = "valuePadding", required = true) final PaddingConfig valuePadding
    )
    {
        this.atomicEncryptionConfig = atomicEncryptionConfig;
        this.atomicEncryptionPaths = atomicEncryptionPaths;
        this.bulkEncryptionConfig = bulkEncryptionConfig;
        this.bulkEncryptionPaths = bulkEncryptionPaths;
        this.valuePadding = valuePadding;
    }

    public List<String> getAtomicEncryptionPaths()
    {
        return this.atomicEncryptionPaths;
    }

    public SymmetricEncryptionConfig getAtomicEncryptionConfig()
    {
        return this.atomicEncryptionConfig;
    }

    public List<String> getBulkEncryptionPaths()
    {
        return this.bulkEncryptionPaths;
    }

    public SymmetricEncryptionConfig getBulkEncryptionConfig()
    {
        return this.bulkEncryptionConfig;
    }

    public PaddingConfig getValuePadding()
    {
        return this.valuePadding;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof GraphEncryptionConfig))
            return false;
        final GraphEncryptionConfig config = (GraphEncryptionConfig) o;
        // Each field is compared with Objects.equals, so a null field matches only null. Lists
        // compare element by element in order, so the same paths in a different order make two
        // configs unequal.
        return Objects.equals(this.atomicEncryptionPaths, config.atomicEncryptionPaths) &&
            Objects.equals(this.atomicEncryptionConfig, config.atomicEncryptionConfig) &&
            Objects.equals(this.bulkEncryptionPaths, config.bulkEncryptionPaths) &&
            Objects.equals(this.bulkEncryptionConfig, config.bulkEncryptionConfig) &&
            Objects.equals(this.valuePadding, config.valuePadding);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(this.atomicEncryptionPaths, this.atomicEncryptionConfig, this.bulkEncryptionPaths, this.bulkEncryptionConfig, this.valuePadding);
    }

    @Override
    public String toString()
    {
        return "GraphEncryptionConfig{" +
            "atomicEncryptionPaths=" + this.atomicEncryptionPaths +
            ", atomicEncryptionConfig=" + this.atomicEncryptionConfig +
            ", bulkEncryptionPaths=" + this.bulkEncryptionPaths +
            ", bulkEncryptionConfig=" + this.bulkEncryptionConfig +
            ", valuePadding=" + this.valuePadding +
            '}';
    }

    /**
     * Builds the default config. The atomic paths are .name and .metadata, with a config built
     * from the algorithm name AES256_GCM alone. The bulk paths are the entity and link property
     * values, with a config given a Base64 string of a generated IV, null and AES256_GCM. Padding
     * is built from 4 and PKCS7. Each call creates new ArrayLists, so two results never share path
     * lists.
     */
    public static GraphEncryptionConfig createForNewGraph()
    {
        final List<String> atomicEncryptionPaths = new ArrayList<>();
        atomicEncryptionPaths.add(".name");
        atomicEncryptionPaths.add(".metadata");
        final SymmetricEncryptionConfig atomicEncryptionConfig = new SymmetricEncryptionConfig("AES256_GCM");

        final List<String> bulkEncryptionPaths = new ArrayList<>();
        bulkEncryptionPaths.add(".entities.props.value");
        bulkEncryptionPaths.add(".links.props.value");
        // The IV bytes from CryptoUtilities are Base64-encoded, so the config stores them as a
        // string.
        final SymmetricEncryptionConfig bulkEncryptionConfig = new SymmetricEncryptionConfig(
            Base64.getEncoder().encodeToString(CryptoUtilities.generateIV()),
            null,
            "AES256_GCM"
        );

        final PaddingConfig padding = new PaddingConfig(4, "PKCS7");
        return new GraphEncryptionConfig(atomicEncryptionConfig, atomicEncryptionPaths, bulkEncryptionConfig, bulkEncryptionPaths, padding);
    }

    /**
     * Derives the config for a new version. Both symmetric configs are rebuilt as in
     * createForNewGraph, with a newly generated IV for the bulk layer. The path lists and padding
     * are taken from configForOldVersion by reference, so the old and new objects share the same
     * list instances. A null argument throws NullPointerException at the first getter call, after
     * the two new configs have been built.
     */
    public static GraphEncryptionConfig createForNewVersion(final GraphEncryptionConfig configForOldVersion)
    {
        final SymmetricEncryptionConfig atomicEncryptionConfig = new SymmetricEncryptionConfig(
            "AES256_GCM"
        );
        final SymmetricEncryptionConfig bulkEncryptionConfig = new SymmetricEncryptionConfig(
            Base64.getEncoder().encodeToString(CryptoUtilities.generateIV()),
            null,
            "AES256_GCM"
        );
        return new GraphEncryptionConfig(
            atomicEncryptionConfig,
            configForOldVersion.getAtomicEncryptionPaths(),
            bulkEncryptionConfig,
            configForOldVersion.getBulkEncryptionPaths(),
            configForOldVersion.getValuePadding()
        );
    }
}
