package com.elnero.cloud.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * POJO for Cloud Attachments which can be jsonified.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CloudAttachments {

  /**
   * The no-arg constructor leaves primary at 0 and attachments null until setters run; unknown
   * JSON properties are ignored.
   */
  private int primary;
  private List<CloudAttachment> attachments;

  /** Instantiates a new Cloud Attachments. */
  public CloudAttachments() {}

  /**
   * Instantiates a new Cloud Attachments.
   *
   * @param primary the primary
   * @param attachments the attachments
   */
  public CloudAttachments(int primary, List<CloudAttachment> attachments) {
    this.primary = primary;
    this.attachments = attachments;
  }

  /** @return the primary */
  public int getPrimary() {
    return primary;
  }

  /** @param primary the primary to set */
  public void setPrimary(int primary) {
    this.primary = primary;
  }

  /** @return the attachments */
  public List<CloudAttachment> getAttachments() {
    return attachments;
  }

  /** @param attachments the attachments to set */
  public void setAttachments(List<CloudAttachment> attachments) {
    this.attachments = attachments;
  }

  /**
   * The index of the primary attachment, to compare with each attachment's own index.
   *
   * @return the primary index
   */
  public int resolvePrimaryIndex() {
    return primary;
  }
}
