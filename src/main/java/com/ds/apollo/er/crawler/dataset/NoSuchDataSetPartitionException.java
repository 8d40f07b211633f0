/*
 * Unchecked exception for a partition file missing under a data set root. It carries the data set
 * id, root path and partition id both as fields and in its message. Any null argument makes the
 * constructor throw NullPointerException instead. DataSet raises it whenever a partition id
 * resolves to a path that does not exist.
 */
package com.ds.apollo.er.crawler.dataset;

import java.nio.file.Path;
import java.util.Objects;

public class NoSuchDataSetPartitionException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final String      dataSetId;
    private final Path        dataSetRootPath;
    private final String      partitionId;

    public NoSuchDataSetPartitionException(String dataSetId, Path dataSetRootPath, String partitionId) {
        super("Data Set '" + Objects.requireNonNull(dataSetId, "dataSetId") + "' partition '" + Objects.requireNonNull(partitionId, "partitionId") + "' does not exist [dataSetRootPath='" +
              Objects.requireNonNull(dataSetRootPath, "dataSetRootPath") + "']");
        this.dataSetId = dataSetId;
        this.dataSetRootPath = dataSetRootPath;
        this.partitionId = partitionId;
    }

    public String getDataSetId() {
        return this.dataSetId;
    }

    public Path getDataSetRootPath() {
        return this.dataSetRootPath;
    }

    public String getPartitionId() {
        return this.partitionId;
    }
}
