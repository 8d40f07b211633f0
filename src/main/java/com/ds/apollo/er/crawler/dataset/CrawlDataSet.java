/*
 * Gives a crawl-specific view of a generic DataSet, located by a parent directory and an id, whose
 * partitions are tagged with one of three type ids for init, success and error. The writer and
 * reader methods choose the type id and the value serializer for the caller: init and success
 * partitions hold strings, and error partitions hold CrawlError objects. Typed reads load the
 * partition first and then throw a RuntimeException if its stored type differs. Reading an error
 * partition through readInitPartition therefore fails instead of returning it. Enum filters are
 * turned into type id strings before they reach DataSet.
 */
package com.ds.apollo.er.crawler.dataset;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public class CrawlDataSet {

    /**
     * Both serializers are static, so every CrawlDataSet shares them. The CrawlError one is used
     * both to write and to read error values.
     */
    private static final CrawlErrorSerializer CRAWL_ERROR_VALUE_SERIALIZER = new CrawlErrorSerializer();

    private static final StringSerializer     STRING_VALUE_SERIALIZER      = new StringSerializer();

    /**
     * Each constant's id is the string stored in a partition header and later matched by
     * getPartitionType and PartitionDetails.getType.
     */
    public static enum PartitionType {
	INIT("crawl-init"), SUCCESS("crawl-success"), ERROR("crawl-error");

	private final String id;

	private PartitionType(final String id) {
	    this.id = Objects.requireNonNull(id, "id");
	}

	public String getId() {
	    return this.id;
	}

    }

    private final DataSet dataSet;

    public CrawlDataSet(final Path dataSetParentDir, final String dataSetId) {
	this.dataSet = new DataSet(dataSetParentDir, dataSetId);
    }

    /**
     * The loaded partition's type string must equal the expected id. If it does not, the exception
     * message names the partition id and the expected type.
     */
    private static final <T> void assertPartitionType(final Partition<T> partition, final String partitionType) {
	if (!partitionType.equals(partition.getType())) {
	    throw new RuntimeException("Partition '" + partition.getId() + "' is not of type '" + partitionType + "'");
	}
    }

    public String getId() {
	return this.dataSet.getId();
    }

    public Path getRootPath() {
	return this.dataSet.getRootPath();
    }

    public PartitionWriter<String> openInitPartitionWriter() throws IOException {
	return this.dataSet.openPartitionWriter(PartitionType.INIT.getId(), STRING_VALUE_SERIALIZER);
    }

    public PartitionWriter<String> openSuccessPartitionWriter() throws IOException {
	return this.dataSet.openPartitionWriter(PartitionType.SUCCESS.getId(), STRING_VALUE_SERIALIZER);
    }

    public PartitionWriter<CrawlError> openErrorPartitionWriter() throws IOException {
	return this.dataSet.openPartitionWriter(PartitionType.ERROR.getId(), CRAWL_ERROR_VALUE_SERIALIZER);
    }

    /**
     * Works like the no-argument variant but also passes a per-partition value limit through to
     * DataSet.
     */
    public PartitionWriter<String> openInitPartitionWriter(final int partitionMaxValues) throws IOException {
	return this.dataSet.openPartitionWriter(PartitionType.INIT.getId(), STRING_VALUE_SERIALIZER, partitionMaxValues);
    }

    public PartitionWriter<String> openSuccessPartitionWriter(final int partitionMaxValues) throws IOException {
	return this.dataSet.openPartitionWriter(PartitionType.SUCCESS.getId(), STRING_VALUE_SERIALIZER,
	        partitionMaxValues);
    }

    public PartitionWriter<CrawlError> openErrorPartitionWriter(final int partitionMaxValues) throws IOException {
	return this.dataSet.openPartitionWriter(PartitionType.ERROR.getId(), CRAWL_ERROR_VALUE_SERIALIZER,
	        partitionMaxValues);
    }

    public Set<String> readPartitionIds() throws IOException {
	return this.dataSet.readPartitionIds();
    }

    public Set<String> readPartitionIds(final Comparator<PartitionHeader> partitionHeaderComparator)
	    throws IOException {
	return this.dataSet.readPartitionIds(partitionHeaderComparator);
    }

    /**
     * Converts the enum set to type ids before delegating. For example, EnumSet.of(INIT, ERROR)
     * becomes {crawl-init, crawl-error}, and an empty set passes an empty id set.
     */
    public Set<String> readPartitionIds(final EnumSet<PartitionType> partitionTypes) throws IOException {
	return this.dataSet.readPartitionIds(partitionTypes.stream().map(partitionType -> partitionType.getId())
	        .collect(Collectors.toSet()));
    }

    public Set<String> readPartitionIds(final EnumSet<PartitionType> partitionTypes,
	    final Comparator<PartitionHeader> partitionHeaderComparator) throws IOException {
	return this.dataSet.readPartitionIds(partitionTypes.stream().map(partitionType -> partitionType.getId())
	        .collect(Collectors.toSet()), partitionHeaderComparator);
    }

    /**
     * Only the header is read, not the partition values. Its type string is mapped the same way
     * PartitionDetails.getType does it, with UnsupportedOperationException for an unknown type.
     */
    public PartitionType getPartitionType(final String partitionId) throws IOException {
	final PartitionHeader partitionHeader = this.readPartitionHeader(partitionId);
	for (final PartitionType pType : PartitionType.values()) {
	    if (pType.getId().equals(partitionHeader.getType())) {
		return pType;
	    }
	}
	throw new UnsupportedOperationException(partitionHeader.getType());
    }

    public PartitionHeader readPartitionHeader(final String partitionId) throws IOException {
	return this.dataSet.readPartitionHeader(partitionId);
    }

    public Partition<String> readInitPartition(final String partitionId) throws IOException {
	final Partition<String> res = this.dataSet.readPartition(partitionId);
	assertPartitionType(res, PartitionType.INIT.getId());
	return res;
    }

    public Partition<String> readSuccessPartition(final String partitionId) throws IOException {
	final Partition<String> res = this.dataSet.readPartition(partitionId);
	assertPartitionType(res, PartitionType.SUCCESS.getId());
	return res;
    }

    /**
     * Unlike the string readers, this one passes the CrawlError serializer explicitly so the
     * stored bytes decode into CrawlError objects.
     */
    public Partition<CrawlError> readErrorPartition(final String partitionId) throws IOException {
	final Partition<CrawlError> res = this.dataSet.readPartition(partitionId, CRAWL_ERROR_VALUE_SERIALIZER);
	assertPartitionType(res, PartitionType.ERROR.getId());
	return res;
    }

    public void deletePartition(final String partitionId) throws IOException {
	this.dataSet.deletePartition(partitionId);
    }

    public final void dump(final PrintStream ps) throws IOException {
	this.dataSet.dump(ps);
    }

}
