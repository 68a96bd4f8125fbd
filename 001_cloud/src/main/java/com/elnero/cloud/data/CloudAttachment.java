package com.elnero.cloud.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** POJO for one Cloud Attachment which can be jsonified. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CloudAttachment {
  /** The attachment's number within the graph; its content is uploaded as att&lt;index&gt;. */
  private int index;
  private String filename;
  private String source;

  public CloudAttachment() {}

  public CloudAttachment(int index, String filename, String source) {
    this.index = index;
    this.filename = filename;
    this.source = source;
  }

  public int getIndex() {
    return index;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  public String getFilename() {
    return filename;
  }

  public void setFilename(String filename) {
    this.filename = filename;
  }

  public String getSource() {
    return source;
  }

  public void setSource(String source) {
    this.source = source;
  }
}
