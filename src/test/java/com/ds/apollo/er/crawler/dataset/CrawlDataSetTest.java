/*
 * Tests CrawlDataSet and its partition writers in a temporary directory. It covers writing init,
 * success and error partitions and reading them back by type, and the header counts and SHA-1
 * checksum of the data section. It also covers roll-over at a maximum number of values, the order
 * of partition ids, the write listener and deletion. The failure tests cover a corrupted data
 * section, a wrong partition type, missing partitions or data sets, and use of a writer after
 * close. Each test builds its own data set "ds" under the temporary directory, so tests share no
 * files.
 */
package com.ds.apollo.er.crawler.dataset;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ds.apollo.er.crawler.dataset.CrawlDataSet.PartitionType;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CrawlDataSetTest {

    @TempDir
    Path dir;

    /**
     * Fails unless exactly one id matched, then returns that id.
     */
    private static String single(Set<String> ids) {
        assertEquals(1, ids.size(), ids.toString());
        return ids.iterator().next();
    }

    @Test
    void writesThreePartitionTypesAndReadsThemBackByType() throws Exception {
        CrawlDataSet dataSet = new CrawlDataSet(dir, "ds");
        try (PartitionWriter<String> init = dataSet.openInitPartitionWriter();
                PartitionWriter<String> success = dataSet.openSuccessPartitionWriter();
                PartitionWriter<CrawlError> error = dataSet.openErrorPartitionWriter()) {
            // Values under a key are kept as a set, so the repeated "a" for k1 is stored once: k1
            // holds two values, and the partition holds three values, not four.
            init.write("k2", "b");
            init.write("k1", "Zürich");
            init.write("k1", "a");
            init.write("k1", "a");
            success.write("k1", "ok");
            error.write("r9", new CrawlError("r9", "boom"));
        }

        // Each writer produced exactly one partition here, so each single-type query matches one
        // id.
        String initId = single(dataSet.readPartitionIds(EnumSet.of(PartitionType.INIT)));
        String successId = single(dataSet.readPartitionIds(EnumSet.of(PartitionType.SUCCESS)));
        String errorId = single(dataSet.readPartitionIds(EnumSet.of(PartitionType.ERROR)));
        // A set of two types returns the union of their partitions.
        assertEquals(2, dataSet.readPartitionIds(EnumSet.of(PartitionType.INIT, PartitionType.ERROR)).size());
        assertEquals(PartitionType.ERROR, dataSet.getPartitionType(errorId));

        Partition<String> init = dataSet.readInitPartition(initId);
        assertEquals("ds", init.getDataSetId());
        assertEquals(new TreeSet<>(Arrays.asList("Zürich", "a")), init.getData().get("k1"));
        assertEquals(new TreeSet<>(Arrays.asList("b")), init.getData().get("k2"));
        assertEquals(new TreeSet<>(Arrays.asList("ok")), dataSet.readSuccessPartition(successId).getData().get("k1"));
        CrawlError crawlError = dataSet.readErrorPartition(errorId).getData().get("r9").first();
        assertEquals("r9", crawlError.getRecordId());
        assertEquals("boom", crawlError.getErrorStackTrace());

        PartitionHeader header = dataSet.readPartitionHeader(initId);
        assertEquals(PartitionType.INIT.getId(), header.getType());
        // k1 counts 2 ("Zürich" and "a") and k2 counts 1, for a total of 3.
        assertEquals(2, header.getNbDataValuesPerKey().get("k1").intValue());
        assertEquals(3, header.getNbDataValues());
        // The data section holds each value as its int length and UTF-8 bytes, keys in sorted order.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(data);
        // Keys are sorted, so k1's values come before k2's. Within k1, "Zürich" sorts before "a"
        // because String order compares char values and 'Z' (0x5A) is less than 'a' (0x61).
        for (String value : Arrays.asList("Zürich", "a", "b")) {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            dos.writeInt(bytes.length);
            dos.write(bytes);
        }
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(data.toByteArray());
        assertArrayEquals(sha1, header.getDataChecksumBytes());
        StringBuilder hex = new StringBuilder();
        for (byte b : sha1) {
            // %02x gives two lower-case digits for each byte, with a leading zero for bytes below
            // 0x10.
            hex.append(String.format("%02x", b));
        }
        assertEquals(hex.toString(), header.getDataChecksum());
    }

    @Test
    void partitionsRollOverAtMaxValuesAndIdsFollowTheComparator() throws Exception {
        CrawlDataSet dataSet = new CrawlDataSet(dir, "ds");
        // Six writes with one repeat give five distinct values. With at most two values per
        // partition they split into partitions of 2, 2 and 1.
        try (PartitionWriter<String> writer = dataSet.openSuccessPartitionWriter(2)) {
            writer.write("k", "1");
            writer.write("k", "1");
            writer.write("k", "2");
            writer.write("k", "3");
            writer.write("j", "4");
            writer.write("j", "5");
        }
        // This adds a fourth partition, of another type, which the unfiltered read below must
        // include.
        try (PartitionWriter<String> writer = dataSet.openInitPartitionWriter(2)) {
            writer.write("k", "6");
        }

        Set<String> successIds = dataSet.readPartitionIds(EnumSet.of(PartitionType.SUCCESS));
        assertEquals(3, successIds.size());
        List<Integer> nbValues = new ArrayList<>();
        for (String id : successIds) {
            nbValues.add(dataSet.readPartitionHeader(id).getNbDataValues());
        }
        nbValues.sort(Comparator.naturalOrder());
        assertEquals(Arrays.asList(1, 2, 2), nbValues);

        List<PartitionHeader> headers = new ArrayList<>();
        // Without a comparator, ids come back in PartitionHeader natural order. The timestamp
        // check below shows this places the earliest-created partition no later than the last.
        for (String id : dataSet.readPartitionIds()) {
            headers.add(dataSet.readPartitionHeader(id));
        }
        assertEquals(4, headers.size());
        List<PartitionHeader> sorted = new ArrayList<>(headers);
        sorted.sort(Comparator.naturalOrder());
        assertEquals(sorted, headers);
        assertTrue(headers.get(0).getCreationTimestamp() <= headers.get(3).getCreationTimestamp());

        // A supplied comparator sets the order; here the ids come back in descending id order.
        List<String> byIdDesc = new ArrayList<>(dataSet.readPartitionIds(Comparator.comparing(PartitionHeader::getId).reversed()));
        List<String> expected = new ArrayList<>(byIdDesc);
        expected.sort(Comparator.reverseOrder());
        assertEquals(expected, byIdDesc);
    }

    @Test
    void listenerIsToldOfEachWrittenPartition() throws Exception {
        CrawlDataSet dataSet = new CrawlDataSet(dir, "ds");
        List<Object[]> events = new ArrayList<>();
        try (PartitionWriter<String> writer = dataSet.openInitPartitionWriter()) {
            writer.registerEventListener((dataSetId, partitionId, type, path, nbValues, creationTimestamp) -> events
                    .add(new Object[] { dataSetId, partitionId, type, path, nbValues, creationTimestamp }));
            // Flushing with no values writes nothing and raises no event.
            writer.flush();
            assertTrue(events.isEmpty(), "an empty partition is not written");
            writer.write("k", "a");
            writer.write("j", "b");
        }

        // Both values fit in one partition, so the close writes it once and the listener reports
        // two values.
        assertEquals(1, events.size());
        Object[] event = events.get(0);
        String partitionId = single(dataSet.readPartitionIds());
        PartitionHeader header = dataSet.readPartitionHeader(partitionId);
        assertEquals("ds", event[0]);
        assertEquals(partitionId, event[1]);
        assertEquals(PartitionType.INIT.getId(), event[2]);
        // A partition is stored as a file named by its id directly under the data set root.
        assertEquals(dataSet.getRootPath().resolve(partitionId), event[3]);
        assertEquals(2, event[4]);
        assertEquals(header.getCreationTimestamp(), event[5]);
    }

    @Test
    void deletePartitionRemovesIt() throws Exception {
        CrawlDataSet dataSet = new CrawlDataSet(dir, "ds");
        // A limit of one value puts "a" and "b" in separate partitions, so removing one leaves the
        // other.
        try (PartitionWriter<String> writer = dataSet.openInitPartitionWriter(1)) {
            writer.write("k", "a");
            writer.write("k", "b");
        }
        Set<String> ids = dataSet.readPartitionIds();
        String deleted = ids.iterator().next();

        dataSet.deletePartition(deleted);

        Set<String> left = dataSet.readPartitionIds();
        assertEquals(1, left.size());
        assertFalse(left.contains(deleted));
        assertThrows(NoSuchDataSetPartitionException.class, () -> dataSet.readInitPartition(deleted));
        // Deleting a partition that is already gone raises the same exception as reading it.
        assertThrows(NoSuchDataSetPartitionException.class, () -> dataSet.deletePartition(deleted));
    }

    @Test
    void corruptedDataSectionIsRefused() throws Exception {
        CrawlDataSet dataSet = new CrawlDataSet(dir, "ds");
        try (PartitionWriter<String> writer = dataSet.openSuccessPartitionWriter()) {
            writer.write("k", "value");
        }
        String id = single(dataSet.readPartitionIds());
        Path file = dataSet.getRootPath().resolve(id);
        byte[] bytes;
        // A partition file is gzip-compressed, so it is decompressed whole before being edited.
        try (InputStream in = new GZIPInputStream(Files.newInputStream(file))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            bytes = out.toByteArray();
        }
        // The data section comes last: change the last byte of the last value.
        bytes[bytes.length - 1] ^= 1;
        // The data is compressed again so the gzip layer stays valid and only the checksum of the
        // data section can catch the change.
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(file))) {
            out.write(bytes);
        }

        // Reading compares the data section with the checksum in the header and refuses a
        // mismatch.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> dataSet.readSuccessPartition(id));
        assertTrue(e.getMessage().startsWith("Corrupted data section"), e.getMessage());
    }

    @Test
    void readErrorsAndClosedWriterFail() throws Exception {
        CrawlDataSet dataSet = new CrawlDataSet(dir, "ds");
        PartitionWriter<String> writer = dataSet.openInitPartitionWriter();
        writer.write("k", "a");
        writer.close();
        // After close, both write and flush throw IOException, while the partition written before
        // close remains readable.
        assertThrows(IOException.class, () -> writer.write("k", "b"));
        assertThrows(IOException.class, writer::flush);
        String id = single(dataSet.readPartitionIds());

        // The message names the type id the reader expected.
        RuntimeException wrongType = assertThrows(RuntimeException.class, () -> dataSet.readSuccessPartition(id));
        assertEquals("Partition '" + id + "' is not of type 'crawl-success'", wrongType.getMessage());
        assertThrows(NoSuchDataSetPartitionException.class, () -> dataSet.readPartitionHeader("missing"));

        // Creating a CrawlDataSet for an id with no data behind it succeeds, and the failure comes
        // only on read. The constructor refuses only a data sets directory that does not exist.
        CrawlDataSet missing = new CrawlDataSet(dir, "missing");
        assertThrows(NoSuchDataSetException.class, missing::readPartitionIds);
        assertThrows(NoSuchDataSetException.class, () -> missing.readInitPartition(id));
        assertThrows(IllegalArgumentException.class, () -> new CrawlDataSet(dir.resolve("nope"), "ds"));
    }
}
