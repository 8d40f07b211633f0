/*
 * Holds the metadata read from a partition file header: data set id, partition id, type, creation
 * time in epoch milliseconds, the data section digest and the number of values stored under each
 * data key. The per-key map is wrapped read-only, and its ascending key order is the order in
 * which DataSet parses the data section. Ordering and equality use different fields: ordering uses
 * creation time then id, while equality and hashing use the id alone.
 */
package com.ds.apollo.er.crawler.dataset;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Objects;
import java.util.SortedMap;

import javax.annotation.Nonnull;

public class PartitionHeader implements Comparable<PartitionHeader> {
    @Nonnull
    private final String                dataSetId;
    @Nonnull
    private final String                id;
    @Nonnull
    private final String                type;
    private final long                  creationTimestamp;
    @Nonnull
    private final byte[]                dataChecksumBytes;
    @Nonnull
    private final SortedMap<String, Integer> nbDataValuesPerKey;

    public PartitionHeader(@Nonnull String dataSetId,
                           @Nonnull String id,
                           @Nonnull String type,
                           long creationTimestamp,
                           byte[] dataChecksumBytes,
                           @Nonnull SortedMap<String, Integer> nbDataValuesPerKey) {
        this.dataSetId = Objects.requireNonNull(dataSetId, "dataSetId");
        this.id = Objects.requireNonNull(id, "id");
        this.type = Objects.requireNonNull(type, "type");
        this.creationTimestamp = creationTimestamp;
        this.dataChecksumBytes = Objects.requireNonNull(dataChecksumBytes, "dataChecksumBytes");
        this.nbDataValuesPerKey = Collections.unmodifiableSortedMap(Objects.requireNonNull(nbDataValuesPerKey, "nbDataValuesPerKey"));
    }

    /**
     * Older timestamps sort first and equal timestamps fall back to the string order of ids, so
     * (100, b) comes before (200, a), and (100, a) comes before (100, b).
     */
    @Override
    public int compareTo(PartitionHeader o) {
        if (this.creationTimestamp > o.creationTimestamp) {
            return 1;
        }
        if (this.creationTimestamp < o.creationTimestamp) {
            return -1;
        }
        return this.id.compareTo(o.id);
    }

    /**
     * Two headers are equal when their ids match, whatever their data set, type, timestamp or
     * counts; hashCode uses the same single field, so the two agree in hash sets.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof PartitionHeader)) {
            return false;
        }
        PartitionHeader other = (PartitionHeader) obj;
        if (this.id == null) {
            if (other.id != null) {
                return false;
            }
        }
        else if (!this.id.equals(other.id)) {
            return false;
        }
        return true;
    }

    public String getCreationDateTimeAsString(DateTimeFormatter formatter) {
        return formatter.format(getCreationInstant());
    }

    /**
     * The timestamp is read as milliseconds since the epoch, so 1500 gives an Instant 1.5 seconds
     * after the epoch.
     */
    public Instant getCreationInstant() {
        return Instant.ofEpochMilli(getCreationTimestamp());
    }

    public long getCreationTimestamp() {
        return this.creationTimestamp;
    }

    public String getDataChecksum() {
        return StringUtils.bytesToHex(this.dataChecksumBytes);
    }

    public byte[] getDataChecksumBytes() {
        return this.dataChecksumBytes;
    }

    public String getDataSetId() {
        return this.dataSetId;
    }

    public String getId() {
        return this.id;
    }

    /**
     * Sums the per-key counts, so {a=2, b=3} gives 5 and an empty map gives 0. These are header
     * counts, which can be higher than the number of values kept after equal values collapse.
     */
    public int getNbDataValues() {
        return this.nbDataValuesPerKey.values()
                                      .stream()
                                      .mapToInt(v -> v)
                                      .sum();
    }

    public SortedMap<String, Integer> getNbDataValuesPerKey() {
        return this.nbDataValuesPerKey;
    }

    public String getType() {
        return this.type;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.id == null) ? 0 : this.id.hashCode());
        return result;
    }
}
