/*
 * Creates the data sets directory named by the first argument and writes one init, one success and
 * one error partition into the data set named by the second. It then prints the data set id and
 * its absolute root path. The three writers share one try-with-resources, so all are closed before
 * the message is printed.
 */
import com.ds.apollo.er.crawler.dataset.CrawlDataSet;
import com.ds.apollo.er.crawler.dataset.CrawlError;
import com.ds.apollo.er.crawler.dataset.PartitionWriter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Writes a small crawl data set: java -cp "target/classes:target/lib/*" examples/WriteCrawlDataSet.java crawl-datasets demo
 */
public class WriteCrawlDataSet {

	public static void main(String[] args) throws Exception {
		// The CrawlDataSet constructor refuses a data sets directory that does not exist, so it is
		// created first.
		Path dataSetsDir = Files.createDirectories(Paths.get(args[0]));
		CrawlDataSet dataSet = new CrawlDataSet(dataSetsDir, args[1]);

		try (PartitionWriter<String> init = dataSet.openInitPartitionWriter();
				PartitionWriter<String> success = dataSet.openSuccessPartitionWriter();
				PartitionWriter<CrawlError> error = dataSet.openErrorPartitionWriter()) {
			init.write("https://example.org/shops", "shop-1");
			init.write("https://example.org/shops", "shop-2");
			success.write("shop-1", "Caf\u00e9 M\u00fcller, Z\u00fcrich");
			error.write("shop-2", new CrawlError("shop-2", "java.net.SocketTimeoutException: Read timed out"));
		}
		System.out.println("Wrote data set '" + dataSet.getId() + "' under " + dataSet.getRootPath().toAbsolutePath());
	}
}
