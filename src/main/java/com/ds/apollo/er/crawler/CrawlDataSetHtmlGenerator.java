/*
 * Renders crawl data sets into static HTML pages using FreeMarker templates loaded from the
 * classpath root. generateHtml first copies the bundled CSS files into a css subdirectory of the
 * output. It then writes one index page summarizing every data set, one page per data set, one
 * page per partition, and, through createPartitionDataFile, one page per key of each partition's
 * data. The summary figures come from createDataSetDetails, which reads every partition header of
 * a data set, and the partition pages use PartitionDetails built from the headers with the shared
 * formatter. Output names are the template name without its extension, so "datasets.ftlh" gives
 * "datasets.html".
 */
package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.dataset.CrawlDataSet;
import com.ds.apollo.er.crawler.dataset.CrawlError;
import com.ds.apollo.er.crawler.dataset.Partition;
import com.ds.apollo.er.crawler.dataset.PartitionHeader;

import freemarker.core.HTMLOutputFormat;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public final class CrawlDataSetHtmlGenerator {

	/**
	 * Uses the ISO offset format in the system default zone. createDataSetDetails compares these
	 * formatted strings to pick a data set's latest date.
	 */
	private static final DateTimeFormatter PARTITION_DATE_TIME_FORMATTER = DateTimeFormatter.ISO_OFFSET_DATE_TIME
			.withZone(ZoneId.systemDefault());

	private static final String TPL_DATASETS = "datasets.ftlh";
	private static final String TPL_DATASET = "dataset.ftlh";
	private static final String TPL_PARTITION = "partition.ftlh";
	private static final String TPL_PARTITION_DATA = "partition_data.ftlh";
	private static final String TPL_PARTITION_ERROR_DATA = "partition_error_data.ftlh";
	
	private static final String HTML_EXT = ".html";
	private static final String CSS_DIR = "css";
	
	/**
	 * Each name is copied from the classpath "/css/" folder into the output css directory; the
	 * HashSet gives no fixed copy order.
	 */
	private static final Set<String> CSS_FILES;
	
	static {
		Set<String> cssFiles = new HashSet<>();
		cssFiles.add("bootstrap-reboot.min.css");
		cssFiles.add("bootstrap.min.css");
		cssFiles.add("main.css");
		CSS_FILES = Collections.unmodifiableSet(cssFiles);
	}

	private CrawlDataSetHtmlGenerator() {
	}

	public static void generateHtml(PrintStream infoStream, Path outputDir, Path dataSetParentDirPath,
			Set<String> dataSetIds) throws IOException, URISyntaxException, TemplateException {
		// A new configuration is built on every call, so template caching lasts only for one
		// generation run.
		Configuration cfg = new Configuration(Configuration.VERSION_2_3_26);

		// Templates are loaded from the classpath root directory
		cfg.setDirectoryForTemplateLoading(new File(CrawlDataSetHtmlGenerator.class.getResource("/").toURI()));

		// Set the charset template files are stored in
		cfg.setDefaultEncoding(StandardCharsets.UTF_8.name());

		// Template errors are rethrown to the caller
		cfg.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);

		// Don't log exceptions inside FreeMarker that it will throw at you anyway:
		cfg.setLogTemplateExceptions(false);

		// The HTML output format makes templates HTML-escape interpolated values.
		cfg.setOutputFormat(HTMLOutputFormat.INSTANCE);
		
		Path cssPathDir = outputDir.resolve(CSS_DIR);
		if(Files.notExists(cssPathDir)) {
			Files.createDirectories(cssPathDir);
			infoStream.println("Created CSS directory '" + cssPathDir.toAbsolutePath().toString() + "'");
		}
		
		for(String cssFile : CSS_FILES) {
			try (InputStream cssStream = CrawlDataSetHtmlGenerator.class.getResourceAsStream("/" + CSS_DIR + "/" + cssFile)) {
				// REPLACE_EXISTING lets a rerun into the same output directory overwrite earlier
				// copies instead of failing.
				Files.copy(cssStream, cssPathDir.resolve(cssFile), StandardCopyOption.REPLACE_EXISTING);
			}
			infoStream.println("Copied CSS file '" + cssFile + "'");
		}

		Map<String, Object> dataSetsDataModel = new HashMap<>();
		// The TreeSet orders details by CrawlDataSetDetails.compareTo: oldest date string first,
		// then by id.
		SortedSet<CrawlDataSetDetails> dataSetsDetails = new TreeSet<>();
		
		for(final String dataSetId : dataSetIds) {
			dataSetsDetails.add(createDataSetDetails(dataSetParentDirPath, dataSetId));
		}

		dataSetsDataModel.put("dataSetsDetails", dataSetsDetails);

		Template datasetsTemplate = cfg.getTemplate(TPL_DATASETS);

		Path dataSetsHtmlOutputPath = outputDir.resolve(TPL_DATASETS.substring(0, TPL_DATASETS.lastIndexOf('.')) + HTML_EXT);
		try (BufferedWriter datasetsWriter = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(dataSetsHtmlOutputPath), StandardCharsets.UTF_8))) {
			datasetsTemplate.process(dataSetsDataModel, datasetsWriter);
		} 
		infoStream.println("Created datasets file '" + dataSetsHtmlOutputPath.toAbsolutePath().toString() + "'");
		


		// Each data set's partition headers are read again here, and again in the per-partition
		// loop below, rather than reused from the summary pass.
		for(String dataSetId : dataSetIds) {
			CrawlDataSet dataSet = new CrawlDataSet(dataSetParentDirPath, dataSetId);
			Set<String> partitionIds = dataSet.readPartitionIds();

			// Maps each key to the partitions whose headers list it, with keys sorted. Each inner
			// HashSet has no fixed order.
			SortedMap<String, Set<PartitionDetails>> partitionsDetailsPerKey = new TreeMap<>();
			// The TreeSet relies on the natural ordering of PartitionDetails, so partitions that
			// compare as equal keep only one entry.
			Set<PartitionDetails> partitionsDetails = new TreeSet<>();

			for (String partitionId : partitionIds) {
				PartitionDetails partitionDetails = createPartitionDetails(dataSet.readPartitionHeader(partitionId));
				partitionsDetails.add(partitionDetails);


				for (String key : partitionDetails.getNbDataValuesPerKey().keySet()) {
					Set<PartitionDetails> partitionsDetailsForKey = partitionsDetailsPerKey
							.computeIfAbsent(key, k -> new HashSet<>());
					partitionsDetailsForKey.add(partitionDetails);
				}
			}

			Map<String, Object> datasetDataModel = new HashMap<>();
			datasetDataModel.put("dataSetDetails", createDataSetDetails(dataSetParentDirPath, dataSetId));
			datasetDataModel.put("partitionsDetails", partitionsDetails);
			datasetDataModel.put("partitionsDetailsPerKey", partitionsDetailsPerKey);

			Template datasetTemplate = cfg.getTemplate(TPL_DATASET);

			// The data-set id is part of the file name; for example, id "news" gives
			// "dataset_news.html".
			Path datasetHtmlOutputPath = outputDir.resolve(TPL_DATASET.substring(0, TPL_DATASET.lastIndexOf('.')) + "_" + dataSetId + HTML_EXT);
			try (BufferedWriter datasetWriter = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(datasetHtmlOutputPath), StandardCharsets.UTF_8))) {
				datasetTemplate.process(datasetDataModel, datasetWriter);
			} 
			infoStream.println("Created dataset file '" + datasetHtmlOutputPath.toAbsolutePath().toString() + "'");

			for (String partitionId : partitionIds) {
				PartitionDetails partitionDetails = createPartitionDetails(dataSet.readPartitionHeader(partitionId));

				Map<String, Object> partitionDataModel = new HashMap<>();
				partitionDataModel.put("partitionDetails", partitionDetails);

				Template partitionTemplate = cfg.getTemplate(TPL_PARTITION);

				// Named "partition_<partitionId>.html"; the per-key data pages add a numeric
				// suffix to this same prefix.
				Path partitionHtmlOutputPath = outputDir.resolve(TPL_PARTITION.substring(0, TPL_PARTITION.lastIndexOf('.')) + "_" + partitionId + HTML_EXT);
				try (BufferedWriter partitionWriter = new BufferedWriter(
						new OutputStreamWriter(Files.newOutputStream(partitionHtmlOutputPath), StandardCharsets.UTF_8))) {
					partitionTemplate.process(partitionDataModel, partitionWriter);
				}
				infoStream.println("Created partition file '" + partitionHtmlOutputPath.toAbsolutePath().toString() + "'");


				// The partition type picks both the reader and the template: INIT and SUCCESS read
				// string data and share the data template, while ERROR reads CrawlError values and
				// uses the error template.
				switch (partitionDetails.getType()) {
				case INIT:
					Partition<String> initPartition = dataSet.readInitPartition(partitionId);
					createPartitionDataFile(cfg.getTemplate(TPL_PARTITION_DATA), partitionDetails, initPartition,
							outputDir, infoStream);
					break;

				case SUCCESS:
					Partition<String> strPartition = dataSet.readSuccessPartition(partitionId);
					createPartitionDataFile(cfg.getTemplate(TPL_PARTITION_DATA), partitionDetails, strPartition,
							outputDir, infoStream);
					break;

				case ERROR:
					Partition<CrawlError> errPartition = dataSet.readErrorPartition(partitionId);
					createPartitionDataFile(cfg.getTemplate(TPL_PARTITION_ERROR_DATA), partitionDetails, errPartition,
							outputDir, infoStream);
					break;

				default:
					throw new UnsupportedOperationException(partitionDetails.getType().toString());
				}
			}
		}

	}

	/**
	 * Writes one page per entry of the partition's data map. Each page gets the key, its sorted
	 * values and the partition details.
	 */
	private static <T> void createPartitionDataFile(Template tpl, PartitionDetails partitionDetails,
			Partition<T> partition, Path outputDir, PrintStream infoStream) throws IOException, TemplateException {

		// Numbers pages in the map's iteration order. For example, partition "p1" with two keys
		// gives partition_p1_0.html and partition_p1_1.html, so file names carry an index rather
		// than the key itself.
		int keyId = 0;
		for (Map.Entry<String, SortedSet<T>> dataEntry : partition.getData().entrySet()) {
			Map<String, Object> dataModel = new HashMap<>();
			dataModel.put("key", dataEntry.getKey());
			dataModel.put("values", dataEntry.getValue());
			dataModel.put("partitionDetails", partitionDetails);

			Path partitionDataHtmlOutputPath = outputDir
					.resolve(TPL_PARTITION.substring(0, TPL_PARTITION.lastIndexOf('.')) + "_"
							+ partitionDetails.getId() + "_" + (keyId++) + HTML_EXT);

			try (BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(Files.newOutputStream(partitionDataHtmlOutputPath), StandardCharsets.UTF_8))) {

				tpl.process(dataModel, writer);
			}

			infoStream
			.println("Created partition data file '" + partitionDataHtmlOutputPath.toAbsolutePath().toString() + "'");
		}
	}

	private static PartitionDetails createPartitionDetails(PartitionHeader partitionHeader) {
		return new PartitionDetails(partitionHeader, PARTITION_DATE_TIME_FORMATTER);
	}

	/**
	 * Aggregates all partition headers of one data set into a CrawlDataSetDetails. With no
	 * partitions the maps stay empty and the date stays null, which the constructor turns into "".
	 */
	private static CrawlDataSetDetails createDataSetDetails(Path dataSetParentDirPath, String dataSetId) throws IOException {
		CrawlDataSet dataSet = new CrawlDataSet(dataSetParentDirPath, dataSetId);
		Set<String> partitionIds = dataSet.readPartitionIds();

		String lastModifiedDate = null;

		SortedMap<String, Set<String>> keysPerType = new TreeMap<>();

		SortedMap<String, Integer> nbValuesPerType = new TreeMap<>();

		SortedMap<String, Integer> nbPartitionsPerType = new TreeMap<>();

		for (String partitionId : partitionIds) {
			PartitionHeader partitionHeader = dataSet.readPartitionHeader(partitionId);

			// Keeps the greatest formatted creation time. Because the comparison is between
			// strings, it matches chronological order only as far as the formatted strings sort
			// that way.
			if (lastModifiedDate == null) {
				lastModifiedDate = partitionHeader.getCreationDateTimeAsString(PARTITION_DATE_TIME_FORMATTER);

			} else if (partitionHeader.getCreationDateTimeAsString(PARTITION_DATE_TIME_FORMATTER)
					.compareTo(lastModifiedDate) > 0) {
				lastModifiedDate = partitionHeader.getCreationDateTimeAsString(PARTITION_DATE_TIME_FORMATTER);
			}

			// Collects the distinct keys per type across partitions. For example, two SUCCESS
			// partitions with keys {a,b} and {b,c} give 3 keys, not 4.
			Set<String> keysForType = keysPerType.computeIfAbsent(partitionHeader.getType(), k -> new HashSet<>());
			keysForType.addAll(partitionHeader.getNbDataValuesPerKey().keySet());

			Integer nbValuesForType = nbValuesPerType.get(partitionHeader.getType());
			// Totals the per-key value counts of this partition: {a=2, b=3} adds 5 to its type's
			// total.
			int totalValuesCurrentPartition = partitionHeader.getNbDataValuesPerKey().values().stream().mapToInt(Integer::intValue).sum();
			if (nbValuesForType == null) {
				nbValuesForType = totalValuesCurrentPartition;
				nbValuesPerType.put(partitionHeader.getType(), nbValuesForType);

			} else {
				nbValuesPerType.put(partitionHeader.getType(), nbValuesForType + totalValuesCurrentPartition);
			}

			// Counts partitions per type, starting at 1 the first time a type appears.
			Integer nbPartitionsForType = nbPartitionsPerType.get(partitionHeader.getType());
			if(nbPartitionsForType == null) {
				nbPartitionsForType = 1;
				nbPartitionsPerType.put(partitionHeader.getType(), nbPartitionsForType);
				
			} else {
				nbPartitionsPerType.put(partitionHeader.getType(), nbPartitionsForType + 1);
			}
		}
		
		// Turns each type's key set into its size, which is the only figure the details object
		// keeps.
		SortedMap<String, Integer> nbKeysPerType = new TreeMap<>();
		for(Map.Entry<String, Set<String>> keysPerTypeEntry : keysPerType.entrySet()) {
			nbKeysPerType.put(keysPerTypeEntry.getKey(), keysPerTypeEntry.getValue().size());
		}

		return new CrawlDataSetDetails(dataSetId, lastModifiedDate, nbKeysPerType, nbValuesPerType, nbPartitionsPerType);
	}

}
