/*
 * Turns string partition values into bytes and back, naming UTF-8 both ways so the result never
 * depends on the platform default charset.
 */
package com.ds.apollo.er.crawler.dataset;

import java.nio.charset.StandardCharsets;

/**
 * Stores a string value as its UTF-8 bytes.
 */
class StringSerializer implements IPartitionValueDeserializer<String>, IPartitionValueSerializer<String> {

    @Override
    public String deserialize(byte[] serializedValue) {
        return new String(serializedValue, StandardCharsets.UTF_8);
    }

    @Override
    public byte[] serialize(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }
}
