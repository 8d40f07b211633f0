/*
 * Maps a partition id to its file path by resolving it directly under the data set root.
 */
package com.ds.apollo.er.crawler.dataset;

import java.nio.file.Path;

class DataSetHelper {

    private DataSetHelper() {}

    public static final Path getPartitionPath(Path dataSetRootPath, String partitionId) {
        return dataSetRootPath.resolve(partitionId);
    }
}
