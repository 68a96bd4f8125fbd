package com.elnero.cloud.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** POJO for one display element (name and value) of a cloud graph entity. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DisplayElements {
  private String name;
  private String value;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
