/*
 * Turns the stored bytes of one partition value back into a value.
 */
package com.ds.apollo.er.crawler.dataset;

interface IPartitionValueDeserializer<ValueType> {
    public ValueType deserialize(byte[] serializedValue);
}
