package com.ds.apollo.er.crawler.dataset;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * A {@link PartitionWriter} serializes a mapping from {@link String} keys to an unique / distinct set of {@link ValueType} values into disk
 * storage. It is optimized to easily perform incremental imports while avoiding to ever create files for empty partitions.
 * 
 * <p>
 * It works by buffering key-value pairs in an in-memory {@link TreeMap TreeMap<String, TreeSet<ValueType>>} until their count reaches
 * {@link #maxPartitionNbValues}, after which it writes them to a new {@link Partition} (on disk).
 * </p>
 * 
 * <p>
 * To reduce disk storage consumption, <code>PartitionWriter</code> writes {@link Partition}s in compressed binary format (GZIP).
 * </p>
 * 
 * <p>
 * As soon as a new {@link Partition} file has been written to disk, {@link #eventListeners all registered observers} are notified.
 * </p>
 * 
 * 
 * @param <ValueType>
 *            The payload type of the key-value pairs emitted by this {@link PartitionWriter}
 *
 */
@ThreadSafe
public class PartitionWriter<ValueType> implements Closeable {

	/**
	 * Temporary partition files suffix.
	 */
	public static final String TMP_FILE_EXT = ".tmp";

	/**
	 * Digest algorithm used to ensure value integrity inside a partition.
	 */
	public static final String DIGEST_ALGORITHM = "SHA-1";

	/**
	 * The maximum default number of values a partition is allowed to contain (one million).
	 */
	private static final int MAX_PARTITION_NB_VALUES = 1000000;

	/**
	 * Version of partition format version (to provide backward compatibility and evolvability of on-disk partition data format).
	 */
	private static final short FORMAT_VERSION = 1;

	/**
	 * The ID of the {@link DataSet} to which the partition to write belongs.
	 */
	@Nonnull
	private final String dataSetId;

	/**
	 * The root path of the {@link DataSet} in which to write partition files.
	 */
	@Nonnull
	private final Path dataSetRootPath;

	/**
	 * The partition type (for instance 'domain', 'linkedin_id', 'graph', 'fullcontact_linkedin_id',...)
	 */
	@Nonnull
	private final String partitionType;

	/**
	 * The observers of {@link IPartitionWriterEventListener new partition written} notification events.
	 */
	@Nonnull
	private final Set<IPartitionWriterEventListener> eventListeners = new HashSet<>();

	/**
	 * The in-memory data of the current partition, not yet written to disk.
	 */
	@Nonnull
	private final SortedMap<String, SortedSet<ValueType>> curPartitionData;

	/**
	 * The strategy used by this {@link PartitionWriter} to serializes its data values to binary format.
	 */
	@Nonnull
	private final IPartitionValueSerializer<ValueType> valueSerializer;

	/**
	 * The maximum number of values each partition written to disk is allowed to hold (prior partitioning into a new partition unit).
	 */
	private final int maxPartitionNbValues;

	/**
	 * A non-thread safe {@link MessageDigest message digest algorithm instance} shared across {@link #write(String, Object) calls to write}
	 * made to this <code>PartitionWriter</code>, and used to ensure values integrity inside a partition.
	 */
	@Nonnull
	private final MessageDigest messageDigest;

	/**
	 * The ID of the current partition (a randomly generated UUID).
	 */
	private String curPartitionId;

	/**
	 * The number of values written in the current partition.
	 */
	private int curPartitionNbValues;

	/**
	 * The closed status of this {@link PartitionWriter} instance.
	 */
	private boolean closed = false;

	/**
	 * Creates a new {@link PartitionWriter} instance for the {@link DataSet} whose files are stored under <code>dataSetRootPath</code>.
	 * 
	 * @param dataSetRootPath
	 *            The root path of the {@link DataSet} in which to write partition files.
	 * @param dataSetId
	 *            The data set ID for which the written {@link Partition}s belong.
	 * @param partitionType
	 *            The partition type.
	 * @param valueSerializer
	 *            The strategy to serialize values to binary format before persisting them on disk.
	 * @throws IOException
	 */
	public PartitionWriter(@Nonnull Path dataSetRootPath, @Nonnull String dataSetId, @Nonnull String partitionType,
			@Nonnull final IPartitionValueSerializer<ValueType> valueSerializer) throws IOException {
		this(dataSetRootPath, dataSetId, partitionType, valueSerializer, MAX_PARTITION_NB_VALUES);
	}

	/**
	 * Creates a new {@link PartitionWriter} instance for the {@link DataSet} whose files are stored under <code>dataSetRootPath</code>.
	 * 
	 * @param dataSetRootPath
	 *            The root path of the {@link DataSet} in which to write partition files.
	 * @param dataSetId
	 *            The data set ID for which the written {@link Partition}s belong.
	 * @param partitionType
	 *            The partition type.
	 * @param valueSerializer
	 *            A non-<code>null</code> strategy used to serialize values to binary format before persisting them on disk.
	 * @param maxPartitionNbValues
	 *            The maximum number of values each partition written to disk is allowed to hold (prior partitioning into a new partition
	 *            unit).
	 * @throws IOException
	 */
	public PartitionWriter(@Nonnull Path dataSetRootPath, @Nonnull String dataSetId, @Nonnull String partitionType,
			@Nonnull final IPartitionValueSerializer<ValueType> valueSerializer, final int maxPartitionNbValues) throws IOException {
		Objects.requireNonNull(dataSetRootPath, "dataSetRootPath");
		Objects.requireNonNull(dataSetId, "dataSetId");
		Objects.requireNonNull(partitionType, "partitionType");
		// If the path exists as a regular file, creation is skipped and the next check rejects it.
		if (!Files.exists(dataSetRootPath))
			Files.createDirectories(dataSetRootPath);
		if (!Files.isDirectory(dataSetRootPath)) {
			throw new RuntimeException("dataSetRootPath is not a valid directory");
		}
		// Zero or negative limits are rejected; otherwise every write would force a disk write.
		if (maxPartitionNbValues <= 0)
			throw new IllegalArgumentException("maxPartitionNbValues MUST BE > 0");
		this.maxPartitionNbValues = maxPartitionNbValues;
		this.dataSetId = dataSetId;
		this.dataSetRootPath = dataSetRootPath;
		this.partitionType = partitionType;
		this.curPartitionData = new TreeMap<>();
		// The ID is chosen up front and kept until a non-empty partition is written, so the
		// flushed file name is known before writing.
		this.curPartitionId = createNewPartitionId();
		this.curPartitionNbValues = 0;
		this.valueSerializer = Objects.requireNonNull(valueSerializer, "valueSerializer");
		// Create the digest used to ensure partition data integrity
		try {
			// Every Java platform must provide SHA-1, so this failure path is not expected to be
			// reached.
			this.messageDigest = MessageDigest.getInstance(DIGEST_ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Create a new partition ID.
	 * 
	 * @return A new partition ID.
	 */
	private final static String createNewPartitionId() {
		// Use a randomly generated UUID as File ID
		return UUID.randomUUID().toString();
	}

	@Override
	public synchronized void close() throws IOException {
		// Repeated close calls do nothing. flush runs before closed is set because flush itself
		// requires an open writer. If it throws, the writer stays open.
		if (closed) {
			return;
		}
		// Flush writer
		flush();

		// Set as closed
		closed = true;
	}

	/**
	 * Returns the ID of the {@link DataSet} to which the partitions written belong.
	 * 
	 * @return The ID of the {@link DataSet} to which the partitions written belong.
	 */
	public String getDataSetId() {
		return dataSetId;
	}

	/**
	 * Returns the written {@link Partition partition} type.
	 * 
	 * @return The written {@link Partition partition} type.
	 */
	public String getPartitionType() {
		return partitionType;
	}

	/**
	 * Registers the provided listener.
	 * 
	 * @param evtListener
	 *            The listener to register.
	 * @return <code>true</code> if the listener has effectively been registered, <code>false</code> otherwise (already registered).
	 */
	public synchronized boolean registerEventListener(IPartitionWriterEventListener evtListener) {
		// A HashSet keeps each listener once and notifies them in no fixed order.
		return eventListeners.add(evtListener);
	}

	/**
	 * Unregisters the provided listener.
	 * 
	 * @param evtListener
	 *            The listener to unregister.
	 * @return <code>true</code> if the listener has effectively been unregistered, <code>false</code> otherwise (was not registered).
	 */
	public synchronized boolean unregisterEventListener(IPartitionWriterEventListener evtListener) {
		return eventListeners.remove(evtListener);
	}

	/**
	 * Writes a mapping between the provided <code>key</code> and <code>value</code>.
	 * 
	 * @param key
	 *            The mapping key.
	 * @param value
	 *            The mapping value.
	 * @throws IOException
	 *             Thrown if an I/O error occurred.
	 */
	public synchronized void write(final String key, final ValueType value) throws IOException {
		// Ensure this writer is open
		ensureOpen();

		// Add value to in-memory partition data
		SortedSet<ValueType> keyValues = curPartitionData.get(key);
		if (keyValues == null) {
			keyValues = new TreeSet<>();
			curPartitionData.put(key, keyValues);
		}
		// Duplicates are only dropped within the buffered partition, and only new pairs count
		// toward the limit. After a flush, the same key and value can land again in a later
		// partition. TreeMap and TreeSet use natural ordering, so a null key or value throws, and
		// values must be mutually comparable.
		if (keyValues.add(value)) {
			// With maxPartitionNbValues = 3, the third distinct value written triggers a disk
			// write, so no partition holds more than the limit.
			curPartitionNbValues++;
		}

		// Check if we've filled the current partition
		if (this.curPartitionNbValues >= this.maxPartitionNbValues) {
			// Force writing of current partition to disk (best-effort to minimize memory usage)
			writeCurrentPartitionToDisk();
		}
	}

	/**
	 * Flushes <code>this</code> {@link PartitionWriter}, which will <b>unconditionally</b> force in-memory data to be persisted to disk.
	 * 
	 * @throws IOException
	 *             Thrown if an I/O error occurs.
	 */
	public synchronized void flush() throws IOException {
		// Ensure this writer is open
		ensureOpen();

		// Flush to disk
		writeCurrentPartitionToDisk();
	}

	/**
	 * Writes the contents of the current partition to disk.
	 * 
	 * @return The number of bytes written on disk, or <code>0</code> if nothing was written (e.g.: the {@link #curPartitionData current
	 *         partition data set} is empty).
	 * @throws IOException
	 *             Thrown if an I/O error occurs.
	 */
	private final int writeCurrentPartitionToDisk() throws IOException {
		// Write new partition to disk
		final Path newPartitionPath = DataSetHelper.getPartitionPath(dataSetRootPath, curPartitionId);
		// If this throws, the buffer, its count and curPartitionId are all left as they were, so
		// the next write or flush retries under the same ID and path.
		final long creationTimestamp = System.currentTimeMillis();
		final int writtenBytes = writePartitionToDisk(messageDigest, dataSetId, curPartitionId, partitionType, creationTimestamp,
				newPartitionPath, curPartitionData, valueSerializer);
		// Check if we've actually written anything to disk
		if (writtenBytes > 0) {
			// Notify listeners that a partition has been written to disk
			for (IPartitionWriterEventListener evtListener : eventListeners) {
				// Listeners run while this writer's lock is held, and before the buffer is
				// cleared, because the value count is summed from curPartitionData here. If a
				// listener throws, the buffer is not cleared and the ID is not renewed.
				evtListener.onNewPartitionWritten(dataSetId, curPartitionId, partitionType, newPartitionPath,
						curPartitionData.values().stream().mapToInt(v -> v.size()).sum(), creationTimestamp);
			}

			// Clear current partition data map
			curPartitionData.clear();

			// Generate a new File identifier for current partition
			curPartitionId = createNewPartitionId();

			// Reset current partition number of values
			curPartitionNbValues = 0;
		}

		return writtenBytes;
	}

	/**
	 * Ensures that <code>this</code> {@link PartitionWriter} is open.
	 * 
	 * @throws IOException
	 *             Thrown if the <code>PartitionWriter</code> is closed.
	 */
	private final void ensureOpen() throws IOException {
		if (closed) {
			// After close, write and flush fail with this exception rather than buffering data
			// that would never reach disk.
			throw new IOException("Writer closed");
		}
	}

	/**
	 * Writes the new partition data on disk.
	 * 
	 * @param messageDigest
	 *            The message digest algorithm instance to use for computing contents SUM,ensuring its integrity.
	 * @param dataSetId
	 *            The Id of the {@link DataSet} to which belongs the new partition.
	 * @param partitionId
	 *            The File Id of the new partition.
	 * @param partitionType
	 *            The partition type.
	 * @param creationTimestamp
	 *            The partition creation timestamp (epoch milliseconds), stored in its header.
	 * @param newPartitionPath
	 *            The new partition absolute path in file system.
	 * @param partitionData
	 *            The new partition data (should not be empty).
	 * @param valueSerializer
	 *            The strategy to serialize values to bytes.
	 * @return The number of bytes written to disk.
	 * @throws IOException
	 *             Thrown if an I/O error occurred.
	 */
	private final int writePartitionToDisk(
			final MessageDigest messageDigest,
			final String dataSetId,
			final String partitionId,
			final String partitionType,
			final long creationTimestamp,
			final Path newPartitionPath,
			final SortedMap<String, SortedSet<ValueType>> partitionData,
			final IPartitionValueSerializer<ValueType> valueSerializer)
			throws IOException {
		int written = 0;
		// Only a non-empty buffer produces a file. It is written under a ".tmp" sibling name and
		// moved to its final name with an atomic move after the stream is closed, so the final
		// path never shows a partly written partition. An empty buffer creates no file and returns
		// 0.
		if (partitionData.size() > 0) {
			// Resolve temporary file path
			final Path tmpNewPartitionPath = newPartitionPath.resolveSibling(newPartitionPath.getFileName() + TMP_FILE_EXT);
			// Initialize output stream
			try (final DataOutputStream dos = new DataOutputStream(
					new GZIPOutputStream(new BufferedOutputStream(Files.newOutputStream(tmpNewPartitionPath))))) {
				// Write partition file format version
				dos.writeShort(FORMAT_VERSION);
				// Write DataSet ID
				dos.writeUTF(dataSetId);
				// Write partition ID to DataSet
				dos.writeUTF(partitionId);
				// Write partition type
				dos.writeUTF(partitionType);
				// Write partition timestamp
				dos.writeLong(creationTimestamp);
				// Write partition number of keys
				dos.writeInt(partitionData.keySet().size());

				// Write keys and number of values for each key
				for (final Map.Entry<String, SortedSet<ValueType>> partitionDataEntry : partitionData.entrySet()) {
					// writeUTF rejects strings whose modified UTF-8 form exceeds 65535 bytes with
					// an IOException; the same limit applies to the IDs and type above.
					dos.writeUTF(partitionDataEntry.getKey());
					dos.writeInt(partitionDataEntry.getValue().size());
				}

				// Serialize BINARY DATA into a byte array
				byte[] dataBytes;
				// -> write values for each key
				try (final ByteArrayOutputStream dataBOS = new ByteArrayOutputStream();
						final DataOutputStream dataDOS = new DataOutputStream(dataBOS);) {
					// -> use data values serializer
					for (Map.Entry<String, SortedSet<ValueType>> partitionDataEntry : partitionData.entrySet()) {
						// Values follow the key table's sorted order with no key markers, so a
						// reader must split them using the per-key counts written above. Each
						// value is prefixed with its byte length.
						for (ValueType dataValue : partitionDataEntry.getValue()) {
							byte[] dataValueBytes = valueSerializer.serialize(dataValue);
							dataDOS.writeInt(dataValueBytes.length);
							dataDOS.write(dataValueBytes);
						}
					}
					dataDOS.flush();
					// The whole value block is held in memory at once, because its size and digest
					// must be written before it.
					dataBytes = dataBOS.toByteArray();
				}

				// Update data digest computer
				messageDigest.update(dataBytes);
				// Write digest size
				dos.writeInt(messageDigest.getDigestLength());
				// Write digest
				byte[] dataDigest = messageDigest.digest();
				// The length is written before the digest bytes (20 for SHA-1), so a reader can
				// size the field without knowing the algorithm.
				dos.write(dataDigest);
				// Write data size
				dos.writeInt(dataBytes.length);
				// Write data
				dos.write(dataBytes);

				dos.flush();

				// This counts the uncompressed bytes passed into the DataOutputStream, not the
				// gzip size on disk. Because the header is always written, any non-empty partition
				// yields a value above 0.
				written = dos.size();
			}

			// Move temporary partition file to final path
			Files.move(tmpNewPartitionPath, newPartitionPath, StandardCopyOption.ATOMIC_MOVE);
		}

		return written;
	}
}
