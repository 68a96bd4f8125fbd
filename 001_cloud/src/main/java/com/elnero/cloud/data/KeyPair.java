/*
 * Describes one user's asymmetric key pair as a Jackson-mapped value: the public key as a string,
 * the private key only in encrypted form, and the KeyDerivation and SymmetricEncryptionConfig
 * stored with it. A single object therefore carries both the derivation parameters and the
 * encryption settings recorded next to the encrypted private key. Jackson requires every property
 * except userId, which may be absent and then stays null; unknown properties are ignored. equals
 * and hashCode compare all seven fields, using the nested configs' own equals.
 */
package com.elnero.cloud.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.UUID;

/**
 * An asymmetric key pair belonging to a user, with the private key stored in encrypted form.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class KeyPair
{
    private final UUID id;
    /**
     * The only optional property, so it may be null after reading JSON; it then compares equal to
     * another null userId.
     */
    private final UUID userId;
    /**
     * A free-form string; nothing here checks it against the content of publicKey.
     */
    private final String format;
    private final KeyDerivation passwordKeyDerivationConfig;
    private final SymmetricEncryptionConfig privateKeyEncryptionConfig;
    private final String publicKey;
    private final String encryptedPrivateKey;

    /**
     * Several neighbouring parameters share a type (id and userId are UUIDs; format, publicKey and
     * encryptedPrivateKey are Strings), so a positional call that swaps them still compiles.
     */
    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public KeyPair(
        @JsonProperty(value = "id", required = true) final UUID id,
        @JsonProperty("userId") final UUID userId,
        @JsonProperty(value = "format", required = true) final String format,
        @JsonProperty(value = "passwordKeyDerivationConfig", required = true) final KeyDerivation passwordKeyDerivationConfig,
        @JsonProperty(value = "privateKeyEncryptionConfig", required = true) final SymmetricEncryptionConfig privateKeyEncryptionConfig,
        @JsonProperty(value = "publicKey", required = true) final String publicKey,
        @JsonProperty(value = "encryptedPrivateKey", required = true) final String encryptedPrivateKey
    )
    {
        this.id = id;
        this.userId = userId;
        this.format = format;
        this.passwordKeyDerivationConfig = passwordKeyDerivationConfig;
        this.privateKeyEncryptionConfig = privateKeyEncryptionConfig;
        this.publicKey = publicKey;
        this.encryptedPrivateKey = encryptedPrivateKey;
    }

    public UUID getId()
    {
        return this.id;
    }

    public UUID getUserId()
    {
        return this.userId;
    }

    public String getFormat()
    {
        return this.format;
    }

    public KeyDerivation getPasswordKeyDerivationConfig()
    {
        return this.passwordKeyDerivationConfig;
    }

    public SymmetricEncryptionConfig getPrivateKeyEncryptionConfig()
    {
        return this.privateKeyEncryptionConfig;
    }

    public String getPublicKey()
    {
        return this.publicKey;
    }

    public String getEncryptedPrivateKey()
    {
        return this.encryptedPrivateKey;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof KeyPair))
            return false;
        final KeyPair keyPair = (KeyPair) o;
        // The nested passwordKeyDerivationConfig is compared through KeyDerivation.equals, which
        // checks algorithm, salt, iterations and length.
        return Objects.equals(this.id, keyPair.id) &&
            Objects.equals(this.userId, keyPair.userId) &&
            Objects.equals(this.format, keyPair.format) &&
            Objects.equals(this.passwordKeyDerivationConfig, keyPair.passwordKeyDerivationConfig) &&
            Objects.equals(this.privateKeyEncryptionConfig, keyPair.privateKeyEncryptionConfig) &&
            Objects.equals(this.publicKey, keyPair.publicKey) &&
            Objects.equals(this.encryptedPrivateKey, keyPair.encryptedPrivateKey);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same seven fields that equals compares, so equal key pairs give equal hashes.
        return Objects.hash(this.id, this.userId, this.format, this.passwordKeyDerivationConfig, this.privateKeyEncryptionConfig, this.publicKey, this.encryptedPrivateKey);
    }

    @Override
    public String toString()
    {
        return "KeyPair{" +
            "id=" + this.id +
            ", userId=" + this.userId +
            ", format=" + this.format +
            ", passwordKeyDerivationConfig=" + this.passwordKeyDerivationConfig +
            ", privateKeyEncryptionConfig=" + this.privateKeyEncryptionConfig +
            ", publicKey=" + this.publicKey +
            ", encryptedPrivateKey=" + this.encryptedPrivateKey +
            '}';
    }
}
