/*
 * Parses command-line options with Apache Commons CLI, checks the HTML output and data-sets
 * directories, and collects the data-set ids to process. It then either prints each data set or
 * passes them all to CrawlDataSetHtmlGenerator. The option constants are registered once, in a
 * static block, into the shared OPTIONS, which is used both for parsing and for printing help.
 * main wraps run so that any exception is logged and gives exit status 1, while a normal return
 * gives 0. Ids come from the -d option when it is given; otherwise every entry name in the
 * data-sets directory is used, kept sorted.
 */
package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.dataset.CrawlDataSet;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrawlDataSetCli {

	private static final Logger LOGGER = LoggerFactory.getLogger(CrawlDataSetCli.class);

	/**
	 * This is a relative path, so it resolves against the working directory when files are
	 * created.
	 */
	private static final String DEFAULT_HTML_OUTPUT_DIR = "generated-html";

	private static final Path DEFAULT_HTML_OUTPUT_DIR_PATH = Paths.get(DEFAULT_HTML_OUTPUT_DIR);

	private static final String DATASET_DEFAULT_DIRECTORY = "crawl-datasets";

	private static final Option OPT_DATASET = Option.builder("d").longOpt("dataset").hasArg(true).desc("Data set")
			.build();

	/**
	 * The help text shows the default as an absolute path, computed from the working directory
	 * when the class is initialized.
	 */
	private static final Option OPT_DATASETS_DIR = Option.builder("D").longOpt("datasets-dir").hasArg(true)
			.desc("Data sets directory (default is '" + Paths.get(DATASET_DEFAULT_DIRECTORY).toAbsolutePath().toString() + "')")
			.build();

	private static final Option OPT_HTML_OUTPUT_DIR = Option.builder("o").longOpt("html-output-dir").hasArg(true)
			.desc("HTML Output directory (default is '" + DEFAULT_HTML_OUTPUT_DIR_PATH.toAbsolutePath().toString() + "')")
			.build();

	/**
	 * Because this option is required, parsing fails and help is printed when it is missing. Its
	 * value must match a Command constant name exactly: "DUMP" works, but "dump" makes
	 * Command.valueOf throw, and main logs that and exits with 1.
	 */
	private static final Option OPT_COMMAND = Option.builder("c").longOpt("command").hasArg(true).required()
			.desc("Command: " + Arrays.toString(Command.values())).build();

	private static final Option OPT_HELP = Option.builder("h").longOpt("help").desc("Print this message").build();

	private static final String CMD_LINE_SYNTAX = CrawlDataSetCli.class.getName();

	private static final Options OPTIONS = new Options();

	static {
		OPTIONS.addOption(OPT_DATASET);
		OPTIONS.addOption(OPT_DATASETS_DIR);
		OPTIONS.addOption(OPT_HELP);
		OPTIONS.addOption(OPT_COMMAND);
		OPTIONS.addOption(OPT_HTML_OUTPUT_DIR);
	}

	public static void main(String[] args) {
		// Stays 0 unless run throws, so parse errors and help requests still exit with 0.
		int retCode = 0;

		try {
			run(args);

		} catch (Exception e) {
			LOGGER.error("An unexpected error happened: '{}'", e.getMessage(), e);
			retCode = 1;
		} finally {
			// Runs on both paths, so the process always ends here with 0 or 1.
			System.exit(retCode);
		}
	}

	/**
	 * Steps run in this order: parse, check the output directory, resolve the command, check the
	 * data-sets directory, collect ids, then dispatch. A bad path or command stops the run before
	 * anything is printed or generated.
	 */
	public static void run(String[] args) throws Exception {
		HelpFormatter helpFormatter = new HelpFormatter();

		CommandLineParser parser = new DefaultParser();
		CommandLine cmdLine;

		try {
			cmdLine = parser.parse(OPTIONS, args);

		} catch (ParseException e) {
			System.err.println(e.getMessage());
			helpFormatter.printHelp(CMD_LINE_SYNTAX, OPTIONS);
			return;
		}

		if (cmdLine.hasOption(OPT_HELP.getOpt())) {
			helpFormatter.printHelp(CMD_LINE_SYNTAX, OPTIONS);
			return;
		}

		// The output directory is created and checked even for DUMP, which never writes to it.
		Path outputDirPath = parseHtmlOutputDir(cmdLine);

		if (Files.notExists(outputDirPath)) {
			try {
				Files.createDirectories(outputDirPath);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		// This second check catches a path that already exists as a regular file: notExists was
		// false, so creation was skipped, and isDirectory now rejects it.
		if (Files.notExists(outputDirPath) || !Files.isDirectory(outputDirPath)) {
			throw new IllegalArgumentException("Invalid output directory: '" + outputDirPath.toAbsolutePath().toString()
					+ "' does not exists or is not a valid directory");
		}

		String optCommandStr = cmdLine.getOptionValue(OPT_COMMAND.getOpt());
		Command command = Command.valueOf(optCommandStr);

		Path dataSetParentDirPath = parseDataSetsDir(cmdLine);

		if (Files.notExists(dataSetParentDirPath) || !Files.isDirectory(dataSetParentDirPath)) {
			throw new IllegalArgumentException("Invalid data sets directory: '"
					+ dataSetParentDirPath.toAbsolutePath().toString() + "' does not exists or is not a valid directory");
		}

		// The TreeSet sorts the ids and drops duplicates, so both commands handle data sets in
		// lexicographic order no matter what order the directory listing returns.
		SortedSet<String> dataSetIds = new TreeSet<>();
		if (cmdLine.hasOption(OPT_DATASET.getOpt())) {
			dataSetIds.add(parseDataSet(cmdLine));

		} else {
			// Every entry is taken as an id, including regular files, because no directory filter
			// is applied.
			try (DirectoryStream<Path> dataSetPaths = Files.newDirectoryStream(dataSetParentDirPath)) {
				for (Path dataSetPath : dataSetPaths) {
					Path dataSetFileNamePath = dataSetPath.getFileName();
					// getFileName returns null only for a root path, which a directory listing
					// does not produce.
					if (dataSetFileNamePath != null) {
						dataSetIds.add(dataSetFileNamePath.toString());
					}
				}
			} catch (IOException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		}

		switch (command) {
		case DUMP:
			// Prints a header and the list of ids first, then the full dump of each data set, read
			// through a fresh CrawlDataSet per id.
			System.out.format("Dump data sets from '%s'", dataSetParentDirPath.toAbsolutePath().toString());
			System.out.println();
			System.out.println("==========================================");

			for (String dataSetId : dataSetIds) {
				System.out.println(dataSetId);
			}

			System.out.println();

			for (String dataSetId : dataSetIds) {
				CrawlDataSet dataSet = new CrawlDataSet(dataSetParentDirPath, dataSetId);
				dataSet.dump(System.out);
			}
			break;

		case GENERATE_HTML:
			System.out.format("Generate HTML for data sets from '%s' - Output directory: '%s'",
					dataSetParentDirPath.toAbsolutePath().toString(), outputDirPath.toAbsolutePath().toString());
			System.out.println();
			System.out.println("==========================================");

			// The generator reads the data sets from the parent directory itself, using the sorted
			// ids.
			CrawlDataSetHtmlGenerator.generateHtml(System.out, outputDirPath, dataSetParentDirPath, dataSetIds);
			System.out.println("==========================================");
			System.out.println("HTML generation done");
			break;

		// Unreachable with the two current constants; it makes any constant added later fail
		// loudly until it is handled here.
		default:
			throw new UnsupportedOperationException(command.toString());
		}

	}

	/**
	 * Falls back to "generated-html". The value is trimmed, so an all-blank argument such as "   "
	 * is rejected as empty.
	 */
	private static final Path parseHtmlOutputDir(CommandLine cmdLine) {
		String outputDir = cmdLine.getOptionValue(OPT_HTML_OUTPUT_DIR.getOpt(), DEFAULT_HTML_OUTPUT_DIR);
		outputDir = outputDir.trim();

		if (outputDir == null || outputDir.isEmpty()) {
			throw new IllegalArgumentException("Invalid HTML output dir: can't be null or empty");
		}

		return Paths.get(outputDir);
	}

	/**
	 * Called only when -d is present; the value is trimmed and must not be blank.
	 */
	private static final String parseDataSet(CommandLine cmdLine) {
		String res = cmdLine.getOptionValue(OPT_DATASET.getOpt(), null);
		res = res.trim();

		if (res == null || res.isEmpty()) {
			throw new IllegalArgumentException("Invalid dataset: can't be null or empty");
		}

		return res;
	}

	/**
	 * Falls back to the relative "crawl-datasets", trimmed and checked for blankness like the
	 * output directory.
	 */
	private static final Path parseDataSetsDir(CommandLine cmdLine) {
		String dataSetParentDir = cmdLine.getOptionValue(OPT_DATASETS_DIR.getOpt(), DATASET_DEFAULT_DIRECTORY);
		dataSetParentDir = dataSetParentDir.trim();

		if (dataSetParentDir == null || dataSetParentDir.isEmpty()) {
			throw new IllegalArgumentException("Invalid datasets dir: can't be null or empty");
		}

		return Paths.get(dataSetParentDir);
	}

	/**
	 * Constant names double as the accepted -c values and are listed in that option's help text.
	 */
	private static enum Command {
		GENERATE_HTML, DUMP
	}
}
