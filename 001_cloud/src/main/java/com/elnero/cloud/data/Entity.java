/*
 * A Jackson-bound entity of a cloud graph, holding an id, a type, a property list and optional
 * display elements; unknown JSON fields are dropped on read.
 */
package com.elnero.cloud.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.ArrayList;
import java.util.List;

/**
 * POJO for a cloud graph entity which can be jsonified. Its property list is "props", the path
 * GraphEncryptionConfig encrypts.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Entity {
  private String id;
  private String type;
  /**
   * Starts empty rather than null, so a graph read without props can still be iterated. An
   * explicit JSON null passed through the setter still makes it null.
   */
  private List<Property> properties = new ArrayList<>();
  /**
   * Stays null when absent, and NON_NULL then leaves it out of the written JSON.
   */
  private List<DisplayElements> displayElements;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  /**
   * Both the getter and the setter carry the name props, so the list is read and written under
   * that name.
   */
  @JsonProperty("props")
  public List<Property> getProperties() {
    return properties;
  }

  @JsonProperty("props")
  public void setProperties(List<Property> properties) {
    this.properties = properties;
  }

  public List<DisplayElements> getDisplayElements() {
    return displayElements;
  }

  public void setDisplayElements(List<DisplayElements> displayElements) {
    this.displayElements = displayElements;
  }
}
