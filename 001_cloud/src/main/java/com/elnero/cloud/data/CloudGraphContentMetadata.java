package com.elnero.cloud.data;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The metadata object of a cloud graph. Nothing here reads its fields, so whatever the JSON holds
 * is kept and written back unchanged.
 */
public class CloudGraphContentMetadata {
  private final Map<String, Object> fields = new LinkedHashMap<>();

  /**
   * The graph JSON of an encrypted case holds the metadata as ciphertext. Its fields are read
   * from the decrypted JSON, so nothing of the ciphertext is kept.
   */
  @JsonCreator
  public static CloudGraphContentMetadata fromEncrypted(String ciphertext) {
    return new CloudGraphContentMetadata();
  }

  @JsonAnyGetter
  public Map<String, Object> getFields() {
    return fields;
  }

  @JsonAnySetter
  public void setField(String name, Object value) {
    fields.put(name, value);
  }
}
