/*
 * A Jackson-bound link of a cloud graph that joins two entities by fromId and toId and carries its
 * own property list under props.
 */
package com.elnero.cloud.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.ArrayList;
import java.util.List;

/**
 * POJO for a cloud graph link which can be jsonified. Its property list is "props", the path
 * GraphEncryptionConfig encrypts.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Link {
  private String id;
  private String fromId;
  private String toId;
  /**
   * Starts empty rather than null. Unlike Entity, this class has no NON_NULL rule, so a list set
   * to null is written as props: null.
   */
  private List<Property> properties = new ArrayList<>();

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getFromId() {
    return fromId;
  }

  public void setFromId(String fromId) {
    this.fromId = fromId;
  }

  public String getToId() {
    return toId;
  }

  public void setToId(String toId) {
    this.toId = toId;
  }

  @JsonProperty("props")
  public List<Property> getProperties() {
    return properties;
  }

  @JsonProperty("props")
  public void setProperties(List<Property> properties) {
    this.properties = properties;
  }
}
