/*
 * Tests the crawl data set command-line program in two ways: DUMP runs in this process with
 * standard output captured, and GENERATE_HTML runs in a child JVM. DUMP is checked with every data
 * set printed and with one chosen by -d. The failure tests cover an unknown command, a blank
 * output directory and a missing data set. The HTML test checks that pages are written in UTF-8
 * under a non-UTF-8 locale, that markup in keys is escaped, and that every href or src names an
 * existing file. Each test builds its data sets with the writeDataSet helper.
 */
package com.ds.apollo.er.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ds.apollo.er.crawler.dataset.CrawlDataSet;
import com.ds.apollo.er.crawler.dataset.CrawlError;
import com.ds.apollo.er.crawler.dataset.NoSuchDataSetException;
import com.ds.apollo.er.crawler.dataset.PartitionWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CrawlDataSetCliTest {

    @TempDir
    Path dir;

    /**
     * Writes one value of each partition type: the given key and value to init, the key with "ok"
     * to success, and a fixed error record "rec-1". The writers close when the try block ends, so
     * the partitions are complete before a command reads them.
     */
    private static void writeDataSet(Path dataSetsDir, String id, String key, String value) throws Exception {
        CrawlDataSet dataSet = new CrawlDataSet(dataSetsDir, id);
        try (PartitionWriter<String> init = dataSet.openInitPartitionWriter();
                PartitionWriter<String> success = dataSet.openSuccessPartitionWriter();
                PartitionWriter<CrawlError> error = dataSet.openErrorPartitionWriter()) {
            init.write(key, value);
            success.write(key, "ok");
            error.write("rec-1", new CrawlError("rec-1", "java.io.IOException: down"));
        }
    }

    /**
     * Replaces System.out with a buffer while the command runs and restores the old stream in
     * finally. If run throws, later output still goes to the console, and the exception still
     * reaches assertThrows.
     */
    private String run(String... args) throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // UTF-8 is named here and again when decoding the buffer, so values such as "Zürich" come
        // back unchanged whatever the default charset is.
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
        // The trailing newlines show that each key and each value ends its own line, and the
        // leading spaces show that values are indented.
        assertTrue(all.contains("https://a.example/\n") && all.contains(" Zürich\n") && all.contains(" Genève\n"), all);
        assertTrue(all.contains("type='crawl-success'") && all.contains(" ok\n"), all);

        // With -d, only the named data set is printed.
        String one = run("-c", "DUMP", "-D", dataSets.toString(), "-d", "two", "-o", out);
        assertTrue(one.contains("Data Set 'two'") && one.contains(" Genève\n"), one);
        assertFalse(one.contains("Data Set 'one'") || one.contains("Zürich"), one);
    }

    @Test
    void unknownCommandOrDataSetFails() throws Exception {
        String out = dir.resolve("out").toString();
        // "LIST" is not a command the program accepts.
        assertThrows(IllegalArgumentException.class, () -> run("-c", "LIST", "-D", dir.toString(), "-o", out));
        // The -o value is checked even for DUMP, which writes no HTML, and a blank one is refused.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> run("-c", "DUMP", "-D", dir.toString(), "-o", " "))
                .getMessage().startsWith("Invalid HTML output dir"));
        // A -d name with no data set behind it raises NoSuchDataSetException instead of
        // IllegalArgumentException.
        assertThrows(NoSuchDataSetException.class, () -> run("-c", "DUMP", "-D", dir.toString(), "-d", "missing", "-o", out));
    }

    /**
     * Runs the program in a child JVM as the README starts it, so that its templates load from
     * target/classes, under a non-UTF-8 locale.
     */
    @Test
    void generateHtmlWritesLinkedPagesInUtf8() throws Exception {
        Path dataSets = dir.resolve("datasets");
        Files.createDirectories(dataSets);
        writeDataSet(dataSets, "demo", "<b>key</b>", "Zürich");
        Path out = dir.resolve("html");
        // The class path is relative, so the child JVM finds the built classes and libraries only
        // when tests run from the project root.
        ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                "target/classes" + File.pathSeparator + "target/lib/*", CrawlDataSetCli.class.getName(), "-c", "GENERATE_HTML",
                "-D", dataSets.toString(), "-o", out.toString());
        // Dropping LC_ALL and setting LANG to C gives the child a non-UTF-8 default charset, so
        // pages written with the default charset would fail the "Zürich" check.
        pb.environment().remove("LC_ALL");
        pb.environment().put("LANG", "C");
        // Standard output and standard error go to one log file, which becomes the assertion
        // message if the exit code is not 0.
        pb.redirectErrorStream(true).redirectOutput(dir.resolve("log").toFile());
        assertEquals(0, pb.start().waitFor(), new String(Files.readAllBytes(dir.resolve("log")), StandardCharsets.UTF_8));

        List<String> pages;
        try (Stream<Path> files = Files.list(out)) {
            // Files.list does not descend into subdirectories, so only the top-level .html pages
            // are counted and the css directory is left out.
            pages = files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".html")).sorted().collect(Collectors.toList());
        }
        // datasets, dataset_demo, and a page per partition (3) and per partition key (3).
        assertEquals(8, pages.size(), pages.toString());
        assertTrue(pages.contains("datasets.html") && pages.contains("dataset_demo.html"), pages.toString());
        for (String css : new String[] { "bootstrap-reboot.min.css", "bootstrap.min.css", "main.css" }) {
            assertTrue(Files.size(out.resolve("css").resolve(css)) > 0, css);
        }

        StringBuilder all = new StringBuilder();
        // Captures the quoted value of every href and src attribute. The values are URL-decoded so
        // that percent-escaped targets can be compared with plain file names.
        Pattern link = Pattern.compile("(?:href|src)=\"([^\"]*)\"");
        List<String> targets = new ArrayList<>();
        for (String page : pages) {
            String html = new String(Files.readAllBytes(out.resolve(page)), StandardCharsets.UTF_8);
            all.append(html);
            for (Matcher m = link.matcher(html); m.find();) {
                targets.add(URLDecoder.decode(m.group(1), "UTF-8"));
            }
        }
        // The key "<b>key</b>" must appear only in escaped form, never as a raw tag.
        assertTrue(all.indexOf("&lt;b&gt;key&lt;/b&gt;") >= 0 && all.indexOf("<b>key") < 0, all.toString());
        assertTrue(all.indexOf("Zürich") >= 0 && all.indexOf("Record rec-1") >= 0, all.toString());
        assertTrue(all.indexOf("java.io.IOException: down") >= 0, all.toString());
        for (String target : targets) {
            // Each target is resolved against the output directory, so relative stylesheet links
            // under css/ must exist as well.
            assertTrue(Files.exists(out.resolve(target)), target);
        }
        // Every page is linked from another, down from datasets.html to each key's values.
        assertTrue(targets.containsAll(pages), targets.toString());
    }
}
