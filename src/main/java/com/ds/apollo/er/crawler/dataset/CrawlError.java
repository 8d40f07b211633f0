/*
 * Holds a record id and an error stack trace text, stored in error partitions through Java object
 * serialization. Instances are ordered by record id alone.
 */
package com.ds.apollo.er.crawler.dataset;

import java.io.Serializable;

import javax.annotation.Nullable;

/**
 * <p/>
 * Crawl error entity containing the <code>recordId</code> and the corresponding <code>errorStackTrace</code>.
 *
 */
public class CrawlError implements Comparable<CrawlError>, Serializable {
    /**
     * Serializable UID
     */
    private static final long serialVersionUID = 1L;

    /**
     * crawl error record identifier
     */
    @Nullable
    private String            recordId;

    /**
     * crawl error stack trace
     */
    @Nullable
    private String            errorStackTrace;

    /**
     * The no-argument constructor leaves both fields null, so set the record id before comparing.
     */
    public CrawlError() {
	super();
    }

    public CrawlError(final String theRecordId, final String theErrorStackTrace) {
	this.recordId = theRecordId;
	this.errorStackTrace = theErrorStackTrace;
    }

    /**
     * Record ids are compared lexically. Both ids must be non-null or a NullPointerException is
     * thrown, and two errors with the same id compare as 0 whatever their traces.
     */
    @Override
    public int compareTo(final CrawlError o) {
	return this.recordId.compareTo(o.recordId);
    }

    public String getErrorStackTrace() {
	return this.errorStackTrace;
    }

    public String getRecordId() {
	return this.recordId;
    }

    public void setErrorStackTrace(final String theErrorStackTrace) {
	this.errorStackTrace = theErrorStackTrace;
    }

    public void setRecordId(final String theRecordId) {
	this.recordId = theRecordId;
    }

}
