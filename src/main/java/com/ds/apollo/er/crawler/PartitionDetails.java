/*
 * Wraps a partition header together with a date formatter to report one partition's identity,
 * type, formatted creation date, checksum and value counts. The key and value totals are computed
 * once in the constructor from the header's per-key count map and then returned as cached ints.
 * Instances sort by formatted creation date and then by id, while equality looks only at the
 * header.
 */
package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.dataset.CrawlDataSet;
import com.ds.apollo.er.crawler.dataset.PartitionHeader;

import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.SortedMap;

public class PartitionDetails implements Comparable<PartitionDetails> {

    private final PartitionHeader    partitionHeader;
    private final DateTimeFormatter  dateTimeFormatter;
    private final int                nbKeys;
    private final int                nbValues;

    public PartitionDetails(final PartitionHeader partitionHeader, final DateTimeFormatter dateTimeFormatter) {
	this.partitionHeader = Objects.requireNonNull(partitionHeader, "partitionHeader");
	this.dateTimeFormatter = Objects.requireNonNull(dateTimeFormatter, "dateTimeFormatter");
	this.nbKeys = partitionHeader.getNbDataValuesPerKey().keySet().size();
	// The per-key counts are summed here. For a map {a=2, b=3}, nbKeys is 2 and nbValues is 5, and
	// an empty map gives 0 for both.
	this.nbValues = partitionHeader.getNbDataValuesPerKey().values().stream().mapToInt(i -> i).sum();
    }

    public String getDataSetId() {
	return this.partitionHeader.getDataSetId();
    }

    public String getId() {
	return this.partitionHeader.getId();
    }

    /**
     * A linear search matches the header's type string against each enum id. A string that matches
     * none of them raises UnsupportedOperationException carrying that string.
     */
    public CrawlDataSet.PartitionType getType() {
	for (final CrawlDataSet.PartitionType pType : CrawlDataSet.PartitionType.values()) {
	    if (pType.getId().equals(this.partitionHeader.getType())) {
		return pType;
	    }
	}
	throw new UnsupportedOperationException(this.partitionHeader.getType());
    }

    public String getCreationDate() {
	return this.partitionHeader.getCreationDateTimeAsString(this.dateTimeFormatter);
    }

    public SortedMap<String, Integer> getNbDataValuesPerKey() {
	return this.partitionHeader.getNbDataValuesPerKey();
    }

    public String getDataChecksum() {
	return this.partitionHeader.getDataChecksum();
    }

    public int getNbKeys() {
	return this.nbKeys;
    }

    public int getNbValues() {
	return this.nbValues;
    }

    /**
     * Hash and equality depend only on the header, so two details built from equal headers with
     * different formatters are equal.
     */
    @Override
    public int hashCode() {
	final int prime = 31;
	int result = 1;
	result = prime * result + ((this.partitionHeader == null) ? 0 : this.partitionHeader.hashCode());
	return result;
    }

    @Override
    public boolean equals(final Object obj) {
	if (this == obj) {
	    return true;
	}
	if (obj == null) {
	    return false;
	}
	if (!(obj instanceof PartitionDetails)) {
	    return false;
	}
	final PartitionDetails other = (PartitionDetails) obj;
	if (this.partitionHeader == null) {
	    if (other.partitionHeader != null) {
		return false;
	    }
	} else if (!this.partitionHeader.equals(other.partitionHeader)) {
	    return false;
	}
	return true;
    }

    @Override
    public int compareTo(final PartitionDetails o) {
	// The dates are compared as formatted text, so the order is chronological only when the
	// formatter's output sorts lexically, such as year-first patterns. Equal dates fall back to
	// the partition id.
	int res = this.getCreationDate().compareTo(o.getCreationDate());
	if (res == 0) {
	    res = this.getId().compareTo(o.getId());
	}
	return res;
    }
}
