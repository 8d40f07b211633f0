/*
 * Reads, lists and deletes gzip-compressed partition files stored directly under a data set's root
 * directory, and constructs PartitionWriter instances bound to the same root path and id. Every
 * read opens the file through a buffered GZIP DataInputStream and first parses the header with
 * readPartitionHeader, which checks the stored data set id against this instance. readPartition
 * then reads the length-prefixed data section, checks its digest against the header checksum and
 * splits it into per-key value sets using the header's per-key counts. Listing methods scan the
 * root directory, skip files ending in the writer's temporary extension and order partitions with
 * a PartitionHeader comparator. The instance holds only its id and root path, and each call opens
 * and closes its own streams.
 */
package com.ds.apollo.er.crawler.dataset;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
class DataSet {
    /**
     * Default order delegates to PartitionHeader.compareTo: older creation timestamp first, ties
     * broken by partition id.
     */
    private static final Comparator<PartitionHeader>  DEFAULT_PARTITION_HEADER_COMPARATOR = new Comparator<PartitionHeader>() {
                                                                                                @Override
                                                                                                public int compare(PartitionHeader o1, PartitionHeader o2) {
                                                                                                    return o1.compareTo(o2);
                                                                                                }
                                                                                            };
    /**
     * Type given to partitions opened through the no-argument openPartitionWriter.
     */
    private static final String                       DEFAULT_PARTITION_TYPE = "__DEFAULT__";
    /**
     * A single string codec is passed both where an IPartitionValueSerializer is expected
     * (writers) and where an IPartitionValueDeserializer is expected (readPartition(String)).
     */
    private static final StringSerializer             STRING_VALUE_SERIALIZER = new StringSerializer();
    private final String                              id;
    private final Path                                rootPath;

    /**
     * Only the parent directory must exist here; the data set directory itself is checked later,
     * so constructing a DataSet for a root path that does not exist yet succeeds and the read and
     * delete calls fail afterwards.
     */
    public DataSet(Path dataSetParentDir, String dataSetId) {
        assertDataSetParentDirExists(dataSetParentDir, dataSetId);
        this.rootPath = dataSetParentDir.resolve(dataSetId);
        this.id = dataSetId;
    }

    private static final void assertDataSetParentDirExists(Path dataSetParentDir, String dataSetId) {
        // Input Validation
        Objects.requireNonNull(dataSetParentDir, "dataSetParentDir");
        Objects.requireNonNull(dataSetId, "dataSetId");
        // Rejects both a missing path and a path that exists but is not a directory, such as a
        // regular file.
        if (Files.notExists(dataSetParentDir) || !Files.isDirectory(dataSetParentDir)) {
            throw new IllegalArgumentException("dataSetParentDir '" + dataSetParentDir.toAbsolutePath().toString() + "' does not exists or is not a valid directory");
        }
    }

    /**
     * Catches a file whose name, which is the partition id used to resolve its path, differs from
     * the id written inside it.
     */
    private static final void assertPartitionHeaderMatchesPartitionId(PartitionHeader partitionHeader, String partitionId) {
        if (!partitionId.equals(partitionHeader.getId())) {
            throw new IllegalStateException("PartitionHeader id '" + partitionHeader.getId() + "' does not match expected partition id '" + partitionId + "'");
        }
    }

    public String getId() {
        return this.id;
    }

    public Path getRootPath() {
        return this.rootPath;
    }

    public Set<String> readPartitionIds() throws IOException {
        return readPartitionIds(DEFAULT_PARTITION_HEADER_COMPARATOR);
    }

    /**
     * An empty type set means no type filter, so every partition is returned in comparator order.
     */
    public Set<String> readPartitionIds(Comparator<PartitionHeader> partitionHeaderComparator) throws IOException {
        return readPartitionIds(Collections.emptySet(), partitionHeaderComparator);
    }

    /**
     * Wraps the single type into a one-element filter, so ids of every other type are dropped.
     */
    public Set<String> readPartitionIds(String partitionType) throws IOException {
        Set<String> partitionTypes = new HashSet<>();
        partitionTypes.add(partitionType);
        return readPartitionIds(partitionTypes);
    }

    public Set<String> readPartitionIds(Set<String> partitionTypes) throws IOException {
        return readPartitionIds(partitionTypes, DEFAULT_PARTITION_HEADER_COMPARATOR);
    }

    /**
     * Reads the header of every partition file, flattens the per-type groups, keeps headers whose
     * type is in partitionTypes (all of them when the set is empty), sorts them and returns their
     * ids; the LinkedHashSet keeps the sorted order. Example with the default comparator: (b,
     * t=100), (a, t=100), (c, t=50) give [c, a, b].
     */
    public Set<String> readPartitionIds(Set<String> partitionTypes, Comparator<PartitionHeader> partitionHeaderComparator) throws IOException {
        // Input Validation
        Objects.requireNonNull(partitionTypes, "partitionTypes");
        Objects.requireNonNull(partitionHeaderComparator, "partitionHeaderComparator");

        // Headers are read from disk on every call; nothing is cached between calls.
        Map<String, Set<PartitionHeader>> partitionHeadersPerTypes = mapPartitionTypesAndHeaders();
        return partitionHeadersPerTypes.values()
                                       .stream()
                                       .flatMap(s -> s.stream())
                                       .filter(ph -> partitionTypes == null || partitionTypes.isEmpty() || partitionTypes.contains(ph.getType()))
                                       .sorted(partitionHeaderComparator)
                                       .map(ph -> ph.getId())
                                       .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public Partition<String> readPartition(String partitionId) throws IOException {
        return readPartition(partitionId, STRING_VALUE_SERIALIZER);
    }

    /**
     * Loads a whole partition into memory, and the digest is checked before any value is
     * deserialized.
     */
    public <ValueType extends Comparable<ValueType>> Partition<ValueType> readPartition(String partitionId, IPartitionValueDeserializer<ValueType> valueDeserializer) throws IOException {
        assertDataSetExists();
        Path partitionPath = assertPartitionExistsAndGetPath(partitionId);
        SortedMap<String, SortedSet<ValueType>> data = new TreeMap<>();
        // File, buffer, gunzip and primitive reader are chained, and closing dis closes the whole
        // chain.
        try (InputStream is = Files.newInputStream(partitionPath); DataInputStream dis = new DataInputStream(new GZIPInputStream(new BufferedInputStream(is)))) {
            // ////////////////////////////////
            // Read Partition Header
            // ///////////////////////////////
            PartitionHeader partitionHeader = readPartitionHeader(dis);
            assertPartitionHeaderMatchesPartitionId(partitionHeader, partitionId);
            // ////////////////////////////////
            // Read Data Section
            // ///////////////////////////////
            MessageDigest messageDigest = null;
            try {
                messageDigest = MessageDigest.getInstance(PartitionWriter.DIGEST_ALGORITHM);
            }
            catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }
            // Read data section bytes and compute digest
            int readDataLength = dis.readInt();
            byte[] readData = new byte[readDataLength];
            dis.readFully(readData);
            messageDigest.update(readData);
            // Consistency check: same digest as the one read from the header ?
            byte[] computedDigest = messageDigest.digest();
            // MessageDigest.isEqual compares the whole arrays, so a stored digest of a different
            // length also fails the check.
            if (!MessageDigest.isEqual(computedDigest, partitionHeader.getDataChecksumBytes())) {
                throw new IllegalStateException("Corrupted data section: computed digest '" + StringUtils.bytesToHex(computedDigest) + "' different than expected digest '" +
                                                StringUtils.bytesToHex(partitionHeader.getDataChecksumBytes()) + "'");
            }
            // Parse data section
            try (DataInputStream dataDIS = new DataInputStream(new ByteArrayInputStream(readData))) {
                // The header map is a TreeMap, so keys are consumed in ascending order and the
                // data section must hold each key's values in that same order. Example: counts
                // {a=2, b=1} read three length-prefixed values, the first two into a's set and the
                // third into b's.
                for (Map.Entry<String, Integer> nbValuesPerKeyEntry : partitionHeader.getNbDataValuesPerKey()
                                                                                     .entrySet()) {
                    String dataKey = nbValuesPerKeyEntry.getKey();
                    SortedSet<ValueType> dataKeyValues = data.computeIfAbsent(dataKey, k -> new TreeSet<>());
                    int dataKeyNbValues = nbValuesPerKeyEntry.getValue()
                                                             .intValue();
                    for (int j = 0; j < dataKeyNbValues; j++) {
                        // Each value is stored as its byte length followed by its bytes
                        int dataBytesLen = dataDIS.readInt();
                        byte[] dataBytes = new byte[dataBytesLen];
                        dataDIS.readFully(dataBytes);
                        // Values go into a TreeSet ordered by ValueType.compareTo, so equal values
                        // collapse and a key can end with fewer values than its header count.
                        dataKeyValues.add(valueDeserializer.deserialize(dataBytes));
                    }
                }
            }
            return new Partition<>(partitionHeader, data);
        }
    }

    /**
     * Reads only the header. It skips the data set existence check, but a missing file still
     * raises NoSuchDataSetPartitionException.
     */
    public PartitionHeader readPartitionHeader(String partitionId) throws IOException {
        Path partitionPath = assertPartitionExistsAndGetPath(partitionId);
        try (InputStream is = Files.newInputStream(partitionPath); DataInputStream dis = new DataInputStream(new GZIPInputStream(new BufferedInputStream(is)))) {
            PartitionHeader res = readPartitionHeader(dis);
            assertPartitionHeaderMatchesPartitionId(res, partitionId);
            return res;
        }
    }

    /**
     * Expects dis at the start of the decompressed file. Layout: short version (read and ignored),
     * UTF data set id, UTF partition id, UTF type, long creation timestamp, int key count, then
     * key count pairs of UTF key and int value count, then int digest length and digest bytes. On
     * return the stream sits at the data section length.
     */
    public PartitionHeader readPartitionHeader(DataInputStream dis) throws IOException {
        // ////////////////////////////////
        // DataSetId
        // ////////////////////////////////
        dis.readShort(); // Version
        String readDataSetId = dis.readUTF();
        // A file carrying another data set's id is rejected before the rest of the header is read.
        if (!readDataSetId.equals(this.id)) {
            throw new IllegalStateException("Partition dataSetId does not match dataSetId");
        }
        // ////////////////////////////////
        // PartitionId
        // ////////////////////////////////
        String readPartitionId = dis.readUTF();
        // ////////////////////////////////
        // Type
        // ////////////////////////////////
        String readPartitionType = dis.readUTF();
        // ////////////////////////////////
        // Creation Timestamp
        // ////////////////////////////////
        long creationTimestamp = dis.readLong();
        // ////////////////////////////////
        // Data Map
        // ////////////////////////////////
        int nbDataKeys = dis.readInt();
        SortedMap<String, Integer> nbDataValuesPerKey = new TreeMap<>();
        for (int i = 0; i < nbDataKeys; i++) {
            String dataKey = dis.readUTF();
            int nbDataValues = dis.readInt();
            nbDataValuesPerKey.put(dataKey, nbDataValues);
        }
        // ////////////////////////////////
        // DataSection Digest
        // ////////////////////////////////
        int readDigestLength = dis.readInt();
        byte[] readDigest = new byte[readDigestLength];
        dis.readFully(readDigest);
        return new PartitionHeader(readDataSetId, readPartitionId, readPartitionType, creationTimestamp, readDigest, nbDataValuesPerKey);
    }

    /**
     * Builds an index from each data key to the ids of the given partitions whose header lists it,
     * without reading data sections. Example: p1 with keys {x, y} and p2 with {y} give {x=[p1],
     * y=[p1, p2]}. An empty input returns an empty map, and the first missing id aborts with an
     * exception.
     */
    public SortedMap<String, SortedSet<String>> readPartitionsKeys(Set<String> partitionIds) throws IOException {
        SortedMap<String, SortedSet<String>> partitionsPerKey = new TreeMap<>();
        for (String partitionId : partitionIds) {
            Path partitionPath = assertPartitionExistsAndGetPath(partitionId);
            try (InputStream is = Files.newInputStream(partitionPath); DataInputStream dis = new DataInputStream(new GZIPInputStream(new BufferedInputStream(is)))) {
                PartitionHeader partitionHeader = readPartitionHeader(dis);
                assertPartitionHeaderMatchesPartitionId(partitionHeader, partitionId);
                for (String partitionDataKey : partitionHeader.getNbDataValuesPerKey()
                                                              .keySet()) {
                    SortedSet<String> partitions = partitionsPerKey.computeIfAbsent(partitionDataKey, k -> new TreeSet<>());
                    partitions.add(partitionId);
                }
            }
        }
        return partitionsPerKey;
    }

    /**
     * Files.delete also throws, with NoSuchFileException, if the file disappears between the check
     * and the delete.
     */
    public void deletePartition(String partitionId) throws IOException {
        assertDataSetExists();
        Files.delete(assertPartitionExistsAndGetPath(partitionId));
    }

    public PartitionWriter<String> openPartitionWriter() throws IOException {
        return openPartitionWriter(DEFAULT_PARTITION_TYPE);
    }

    public PartitionWriter<String> openPartitionWriter(@Nonnull String partitionType) throws IOException {
        return openPartitionWriter(partitionType, STRING_VALUE_SERIALIZER);
    }

    /**
     * Each call creates a new writer bound to this root path and id; the overload below also
     * passes partitionMaxValues through.
     */
    public <ValueType> PartitionWriter<ValueType> openPartitionWriter(@Nonnull String partitionType, @Nonnull IPartitionValueSerializer<ValueType> valueSerializer) throws IOException {
        return new PartitionWriter<>(this.rootPath, this.id, partitionType, valueSerializer);
    }

    public <ValueType> PartitionWriter<ValueType> openPartitionWriter(@Nonnull String partitionType, @Nonnull IPartitionValueSerializer<ValueType> valueSerializer, int partitionMaxValues) throws IOException {
        return new PartitionWriter<>(this.rootPath, this.id, partitionType, valueSerializer, partitionMaxValues);
    }

    /**
     * Prints a title with the partition count and the ids in default comparator order, then reads
     * and dumps each partition in full; a corrupted partition aborts the dump with an exception
     * partway through.
     */
    public final void dump(PrintStream ps) throws IOException {
        Collection<String> partitionIds = readPartitionIds();
        ps.format("Data Set '%s' [rootPath='%s', totalPartitions='%d']", this.id, this.rootPath, partitionIds.size());
        ps.append(System.lineSeparator());
        ps.println("==========================================");
        ps.println("Partitions:");
        for (String partitionId : partitionIds) {
            ps.format("%s", partitionId);
            ps.println();
        }
        ps.println();
        for (String partitionId : partitionIds) {
            Partition<String> partition = readPartition(partitionId);
            partition.dump(ps);
        }
    }

    // //////////////////// PRIVATE /////////////////

    private final void assertDataSetExists() {
        if (Files.notExists(this.rootPath)) {
            throw new NoSuchDataSetException(this.id, this.rootPath);
        }
    }

    /**
     * The partition id is resolved directly against the root, so it acts as the file name.
     */
    private final Path assertPartitionExistsAndGetPath(String partitionId) {
        Path partitionPath = DataSetHelper.getPartitionPath(this.rootPath, partitionId);
        if (Files.notExists(partitionPath)) {
            throw new NoSuchDataSetPartitionException(this.id, this.rootPath, partitionId);
        }
        return partitionPath;
    }

    /**
     * Opens every entry in the root except names ending in TMP_FILE_EXT and parses its header, so
     * any other file or a foreign data set id makes it throw. Headers are grouped by type in
     * HashSets, and since PartitionHeader equality uses the id alone, two files carrying the same
     * id and type keep one header. The result is sorted by type and read-only.
     */
    private SortedMap<String, Set<PartitionHeader>> mapPartitionTypesAndHeaders() throws IOException {
        assertDataSetExists();
        SortedMap<String, Set<PartitionHeader>> partitionHeadersPerTypes = new TreeMap<>();
        try (DirectoryStream<Path> dataSetRootPathStream = Files.newDirectoryStream(this.rootPath, path -> !path.getFileName()
                                                                                                                .toString()
                                                                                                                .endsWith(PartitionWriter.TMP_FILE_EXT))) {
            for (Path dataSetPartitionPath : dataSetRootPathStream) {
                try (InputStream is = Files.newInputStream(dataSetPartitionPath); DataInputStream dis = new DataInputStream(new GZIPInputStream(new BufferedInputStream(is)))) {
                    PartitionHeader partitionHeader = readPartitionHeader(dis);
                    Set<PartitionHeader> typePartitionHeaders = partitionHeadersPerTypes.computeIfAbsent(partitionHeader.getType(), k -> new HashSet<>());
                    typePartitionHeaders.add(partitionHeader);
                }
            }
        }
        return Collections.unmodifiableSortedMap(partitionHeadersPerTypes);
    }
}
