package com.elnero.cloud.data;

import java.util.Comparator;

/**
 * The schema version of a cloud graph's JSON, major.minor.patch, compared by number.
 */
public final class CloudGraphSchemaVersion implements Comparable<CloudGraphSchemaVersion> {
  /** Graphs written before schema versions existed. */
  public static final CloudGraphSchemaVersion SCHEMA_VERSION_0_0_0 = new CloudGraphSchemaVersion(0, 0, 0);
  /** The newest version this code writes: numbers are written as strings (v2 and above). */
  public static final CloudGraphSchemaVersion SCHEMA_VERSION_2_0_0 = new CloudGraphSchemaVersion(2, 0, 0);

  private static final Comparator<CloudGraphSchemaVersion> ORDER =
      Comparator.comparingInt((CloudGraphSchemaVersion v) -> v.major)
          .thenComparingInt(v -> v.minor)
          .thenComparingInt(v -> v.patch);

  private final int major;
  private final int minor;
  private final int patch;

  public CloudGraphSchemaVersion(int major, int minor, int patch) {
    this.major = major;
    this.minor = minor;
    this.patch = patch;
  }

  /**
   * Missing parts count as 0, so "2" is 2.0.0; null or blank gives 0.0.0.
   *
   * @throws NumberFormatException when a part is not a number
   */
  public static CloudGraphSchemaVersion parse(String version) {
    if (version == null || version.isBlank()) {
      return SCHEMA_VERSION_0_0_0;
    }
    String[] parts = version.trim().split("\\.");
    int[] numbers = new int[3];
    for (int i = 0; i < Math.min(parts.length, 3); i++) {
      numbers[i] = Integer.parseInt(parts[i]);
    }
    return new CloudGraphSchemaVersion(numbers[0], numbers[1], numbers[2]);
  }

  @Override
  public int compareTo(CloudGraphSchemaVersion other) {
    return ORDER.compare(this, other);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof CloudGraphSchemaVersion && compareTo((CloudGraphSchemaVersion) o) == 0;
  }

  @Override
  public int hashCode() {
    return (major * 31 + minor) * 31 + patch;
  }

  @Override
  public String toString() {
    return major + "." + minor + "." + patch;
  }
}
