/*
 * A Jackson-bound property of an entity or link: an id, a type, a display name, a value of any
 * JSON type and three optional flags.
 */
package com.elnero.cloud.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/** POJO for a property of a cloud graph entity or link, which can be jsonified. */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Property {
  private String id;
  private String type;
  private String displayName;
  /**
   * Declared as Object so that a JSON string, number, boolean or nested structure is kept in
   * whatever form Jackson reads it.
   */
  private Object value;
  /**
   * A boxed Boolean, like the two flags below: null means the flag was absent, and NON_NULL then
   * leaves it out of the written JSON instead of writing false.
   */
  private Boolean hidden;
  private Boolean nullable;
  private Boolean readonly;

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

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  public Boolean getHidden() {
    return hidden;
  }

  public void setHidden(Boolean hidden) {
    this.hidden = hidden;
  }

  public Boolean getNullable() {
    return nullable;
  }

  public void setNullable(Boolean nullable) {
    this.nullable = nullable;
  }

  public Boolean getReadonly() {
    return readonly;
  }

  public void setReadonly(Boolean readonly) {
    this.readonly = readonly;
  }
}
