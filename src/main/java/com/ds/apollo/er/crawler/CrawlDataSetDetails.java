/*
 * Immutable summary of one crawl data set: its id, a last-modified date string, and per-type
 * counts of keys, values and partitions. The constructor rejects a null id or null maps, turns a
 * null date into the empty string, and wraps each map in an unmodifiable view, so the getters
 * return read-only views. Instances order by date string and then by id, which decides their order
 * in the TreeSet the HTML generator builds for the data-sets page.
 */
package com.ds.apollo.er.crawler;

import java.util.Collections;
import java.util.Objects;
import java.util.SortedMap;

public class CrawlDataSetDetails implements Comparable<CrawlDataSetDetails> {

	private final String id;
	private final String lastModifiedDate;
	private final SortedMap<String, Integer> nbKeysPerType;
	private final SortedMap<String, Integer> nbValuesPerType;
	private final SortedMap<String, Integer> nbPartitionsPerType;

	public CrawlDataSetDetails(String id, String lastModifiedDate, SortedMap<String, Integer> nbKeysPerType,
			SortedMap<String, Integer> nbValuesPerType, SortedMap<String, Integer> nbPartitionsPerType) {
		super();
		this.id = Objects.requireNonNull(id, "id");
		// A null date becomes "" so compareTo never sees null. A data set with no partitions then
		// sorts before any dated one.
		this.lastModifiedDate = (lastModifiedDate == null) ? "" : lastModifiedDate;
		this.nbKeysPerType = Collections.unmodifiableSortedMap(Objects.requireNonNull(nbKeysPerType, "nbKeysPerType"));
		this.nbValuesPerType = Collections
				.unmodifiableSortedMap(Objects.requireNonNull(nbValuesPerType, "nbValuesPerType"));
		this.nbPartitionsPerType = Collections
				.unmodifiableSortedMap(Objects.requireNonNull(nbPartitionsPerType, "nbPartitionsType"));
	}

	public String getId() {
		return id;
	}

	public String getLastModifiedDate() {
		return lastModifiedDate;
	}

	public SortedMap<String, Integer> getNbKeysPerType() {
		return nbKeysPerType;
	}

	public SortedMap<String, Integer> getNbValuesPerType() {
		return nbValuesPerType;
	}

	public SortedMap<String, Integer> getNbPartitionsPerType() {
		return nbPartitionsPerType;
	}

	/**
	 * Dates are compared as plain strings. On equal dates the id breaks the tie, so two data sets
	 * sharing a date are not merged as duplicates in a TreeSet.
	 */
	@Override
	public int compareTo(CrawlDataSetDetails o) {
		int res = lastModifiedDate.compareTo(o.lastModifiedDate);
		if (res == 0) {
			res = id.compareTo(o.id);
		}
		return res;
	}

}
