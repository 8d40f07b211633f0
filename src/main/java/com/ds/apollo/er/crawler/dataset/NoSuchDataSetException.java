/*
 * Unchecked exception for a data set whose root directory is missing; it keeps the id and root
 * path for callers and builds its message from both. A null id or path makes the constructor throw
 * NullPointerException instead.
 */
package com.ds.apollo.er.crawler.dataset;

import java.nio.file.Path;
import java.util.Objects;

public class NoSuchDataSetException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final String      dataSetId;
    private final Path        dataSetRootPath;

    public NoSuchDataSetException(String dataSetId, Path dataSetRootPath) {
        super("Data Set '" + Objects.requireNonNull(dataSetId, "dataSetId") + "' does not exist [dataSetRootPath='" + Objects.requireNonNull(dataSetRootPath, "dataSetRootPath") + "']");
        this.dataSetId = dataSetId;
        this.dataSetRootPath = dataSetRootPath;
    }

    public String getDataSetId() {
        return this.dataSetId;
    }

    public Path getDataSetRootPath() {
        return this.dataSetRootPath;
    }
}
