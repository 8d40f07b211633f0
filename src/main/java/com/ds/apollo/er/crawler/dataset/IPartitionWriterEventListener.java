/*
 * Callback taking a partition's data set id, id, type, path, value count and timestamp.
 */
package com.ds.apollo.er.crawler.dataset;

import java.nio.file.Path;

public interface IPartitionWriterEventListener {
    public void onNewPartitionWritten(String dataSetId, String partitionId, String partitionType, Path partitionPath, int nbValues, long creationTimestamp);
}
