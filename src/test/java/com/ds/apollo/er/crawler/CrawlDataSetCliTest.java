package com.ds.apollo.er.crawler;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ds.apollo.er.crawler.dataset.CrawlDataSet;
import com.ds.apollo.er.crawler.dataset.CrawlError;
import com.ds.apollo.er.crawler.dataset.PartitionWriter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CrawlDataSetCliTest {

    @TempDir
    Path dir;

    static void writeDataSet(Path dataSetsDir, String id, String key, String value) throws Exception {
        CrawlDataSet dataSet = new CrawlDataSet(dataSetsDir, id);
        try (PartitionWriter<String> init = dataSet.openInitPartitionWriter();
                PartitionWriter<String> success = dataSet.openSuccessPartitionWriter();
                PartitionWriter<CrawlError> error = dataSet.openErrorPartitionWriter()) {
            init.write(key, value);
            success.write(key, "ok");
            error.write("rec-1", new CrawlError("rec-1", "java.io.IOException: down"));
        }
    }

    private String run(String... args) throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            CrawlDataSetCli.run(args);
        } finally {
            System.setOut(stdout);
        }
        return out.toString("UTF-8");
    }

    @Test
    void dumpPrintsEveryDataSetOrTheOneNamed() throws Exception {
        Path dataSets = dir.resolve("datasets");
        Files.createDirectories(dataSets);
        writeDataSet(dataSets, "one", "https://a.example/", "Zürich");
        writeDataSet(dataSets, "two", "https://b.example/", "Genève");
        String out = dir.resolve("out").toString();

        String all = run("-c", "DUMP", "-D", dataSets.toString(), "-o", out);
        assertTrue(all.contains("Data Set 'one'") && all.contains("Data Set 'two'"), all);
        assertTrue(all.contains("https://a.example/\n") && all.contains(" Zürich\n") && all.contains(" Genève\n"), all);
        assertTrue(all.contains("type='crawl-success'") && all.contains(" ok\n"), all);

        String one = run("-c", "DUMP", "-D", dataSets.toString(), "-d", "two", "-o", out);
        assertTrue(one.contains("Data Set 'two'") && one.contains(" Genève\n"), one);
        assertFalse(one.contains("Data Set 'one'") || one.contains("Zürich"), one);
    }

    @Test
    void unknownCommandOrDataSetFails() throws Exception {
        String out = dir.resolve("out").toString();
        assertThrows(IllegalArgumentException.class, () -> run("-c", "LIST", "-D", dir.toString(), "-o", out));
        assertTrue(assertThrows(IllegalArgumentException.class, () -> run("-c", "DUMP", "-D", dir.toString(), "-o", " "))
                .getMessage().startsWith("Invalid HTML output dir"));
        assertThrows(RuntimeException.class, () -> run("-c", "DUMP", "-D", dir.toString(), "-d", "missing", "-o", out));
    }
}
