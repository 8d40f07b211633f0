/*
 * Turns one partition value into the bytes stored for it.
 */
package com.ds.apollo.er.crawler.dataset;

interface IPartitionValueSerializer<ValueType> {
    public byte[] serialize(ValueType value);
}
