package com.elnero.cloud.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;

import java.util.ArrayList;
import java.util.List;

/** POJO for Cloud Graph which can be jsonified. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CloudGraphContent {

  private String name;
  /**
   * These lists start empty rather than null, and the setters map a JSON null to an empty list.
   * The four-argument constructor and direct setter calls store whatever list is passed, null
   * included.
   */
  private List<Entity> entities = new ArrayList<>();
  private List<Link> links = new ArrayList<>();
  private GraphEncryptionConfig encryption = null;
  private String schemaVersion = null;
  private CloudGraphContentMetadata metadata = null;

  /** Instantiates an empty Cloud graph. */
  public CloudGraphContent() {}

  /**
   * Instantiates a new Cloud graph.
   *
   * @param name the name
   * @param entities the entities
   * @param links the links
   * @param schemaVersion the schema version
   */
  public CloudGraphContent(
      String name, List<Entity> entities, List<Link> links, String schemaVersion) {
    this.name = name;
    this.entities = entities;
    this.links = links;
    this.schemaVersion = schemaVersion;
  }

  /** @return the name */
  public String getName() {
    return name;
  }

  /** @param name the name to set */
  public void setName(String name) {
    this.name = name;
  }

  /** @return the entities */
  public List<Entity> getEntities() {
    return entities;
  }

  /**
   * Sets entities.
   *
   * @param entities the entities
   */
  @JsonSetter(nulls = Nulls.AS_EMPTY)
  public void setEntities(List<Entity> entities) {
    this.entities = entities;
  }

  /** @return the links */
  public List<Link> getLinks() {
    return links;
  }

  /**
   * Sets links.
   *
   * @param links the links
   */
  @JsonSetter(nulls = Nulls.AS_EMPTY)
  public void setLinks(List<Link> links) {
    this.links = links;
  }

  /**
   * Gets encryption.
   *
   * @return the encryption
   */
  public GraphEncryptionConfig getEncryption() {
    return encryption;
  }

  /**
   * Sets encryption.
   *
   * @param encryption the encryption configuration
   */
  public void setEncryption(GraphEncryptionConfig encryption) {
    this.encryption = encryption;
  }

  /** @return the schema version, or null if it is schema version 0.0.0 */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public String getSchemaVersion() {
    // Version 0.0.0 is reported as null, and NON_NULL then omits the property, so a graph at 0.0.0
    // serializes the same as one with no version. The stored field keeps the original string.
    return CloudGraphSchemaVersion.SCHEMA_VERSION_0_0_0.toString().equals(this.schemaVersion) ? null : this.schemaVersion;
  }

  public void setSchemaVersion(String schemaVersion) {
    this.schemaVersion = schemaVersion;
  }

  /**
   * Gets metadata.
   *
   * @return the metadata
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public CloudGraphContentMetadata getMetadata() {
    return metadata;
  }

  /**
   * Sets metadata.
   *
   * @param metadata the metadata
   */
  public void setMetadata(CloudGraphContentMetadata metadata) {
    this.metadata = metadata;
  }
}
