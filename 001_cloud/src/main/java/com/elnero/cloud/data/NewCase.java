/*
 * Carries a new case's name and CaseKey as a two-field Jackson-mapped value. Both properties are
 * required when reading and unknown ones are ignored. NON_NULL inclusion leaves out null fields
 * when writing, for example for an object built in code with a null caseKey.
 */
package com.elnero.cloud.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Contains the {@link #getName() name} and {@link #getCaseKey() key} for a new case.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NewCase
{
    private final String name;
    private final CaseKey caseKey;

    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public NewCase(
        @JsonProperty(value = "name", required = true) final String name,
        @JsonProperty(value = "caseKey", required = true) final CaseKey caseKey
    )
    {
        this.name = name;
        this.caseKey = caseKey;
    }

    public String getName()
    {
        return this.name;
    }

    public CaseKey getCaseKey()
    {
        return this.caseKey;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof NewCase))
            return false;
        final NewCase aCase = (NewCase) o;
        // Equal only when name and caseKey both match; caseKey is compared by CaseKey's own
        // equals.
        return Objects.equals(this.name, aCase.name) && Objects.equals(this.caseKey, aCase.caseKey);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(this.name, this.caseKey);
    }

    @Override
    public String toString()
    {
        return "NewCase{" +
            "name='" + this.name + '\'' +
            ", caseKey=" + this.caseKey +
            '}';
    }
}
