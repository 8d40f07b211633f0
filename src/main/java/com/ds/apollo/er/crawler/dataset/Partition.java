/*
 * Holds one partition in memory: its header plus a read-only map from each data key to the sorted
 * set of its values. The data set id, partition id, type and creation time are all taken from the
 * header, so they match what was read from the file. Keys come out of the map in ascending order,
 * and dump prints them in that order.
 */
package com.ds.apollo.er.crawler.dataset;

import java.io.PrintStream;
import java.time.Instant;
import java.util.Collections;
import java.util.Objects;
import java.util.SortedMap;
import java.util.SortedSet;

import javax.annotation.Nonnull;

public class Partition<ValueType> {
    @Nonnull
    private final PartitionHeader                        header;
    @Nonnull
    private final SortedMap<String, SortedSet<ValueType>> data;

    public Partition(@Nonnull PartitionHeader header, @Nonnull SortedMap<String, SortedSet<ValueType>> data) {
        this.header = Objects.requireNonNull(header, "header");
        this.data = Collections.unmodifiableSortedMap(Objects.requireNonNull(data, "data"));
    }

    public String getDataSetId() {
        return this.header.getDataSetId();
    }

    public String getId() {
        return this.header.getId();
    }

    public String getType() {
        return this.header.getType();
    }

    public SortedMap<String, SortedSet<ValueType>> getData() {
        return this.data;
    }

    public Instant getCreationInstant() {
        return this.header.getCreationInstant();
    }

    /**
     * Prints a title line, then each key in ascending order followed by its values in set order,
     * one per line and indented by a space, with a blank line after each key.
     */
    public void dump(PrintStream ps) {
        ps.format("Partition '%s' [type='%s', dataSetId='%s']", getId(), getType(), getDataSetId());
        ps.append(System.lineSeparator());
        ps.println("==========================================");
        for (String key : this.data.keySet()) {
            ps.format("%s", key);
            ps.println();
            ps.println("------------------------------------------");
            SortedSet<ValueType> values = this.data.get(key);
            for (ValueType value : values) {
                ps.format(" %s", value);
                ps.println();
            }
            ps.println();
        }
    }
}
