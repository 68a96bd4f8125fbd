package com.elnero.cloud.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The message authentication code of an encrypted graph: the algorithm (GMAC) and the Base64 code,
 * which is the IV followed by the tag.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageAuthenticationConfig
{
    private final String algorithm;
    private final String code;

    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public MessageAuthenticationConfig(
        @JsonProperty(value = "algorithm", required = true) final String algorithm,
        @JsonProperty(value = "code", required = true) final String code
    )
    {
        this.algorithm = algorithm;
        this.code = code;
    }

    public String getAlgorithm()
    {
        return this.algorithm;
    }

    public String getCode()
    {
        return this.code;
    }
}
