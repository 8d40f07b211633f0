/*
 * Turns CrawlError values into bytes and back using standard Java object serialization, with one
 * self-contained object stream per value.
 */
package com.ds.apollo.er.crawler.dataset;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

public class CrawlErrorSerializer implements IPartitionValueDeserializer<CrawlError>, IPartitionValueSerializer<CrawlError> {

    public CrawlErrorSerializer() {
	super();
    }

    @Override
    public CrawlError deserialize(final byte[] bytes) {
	// Each byte array must hold a complete object stream with its own header, as serialize
	// produces. I/O and missing-class failures are rethrown as unchecked exceptions.
	try (ByteArrayInputStream byteInput = new ByteArrayInputStream(bytes)) {
	    try (ObjectInput objectIn = new ObjectInputStream(byteInput)) {
		return (CrawlError) objectIn.readObject();
	    }
	} catch (IOException | ClassNotFoundException exception) {
	    throw new RuntimeException("Failed to deserialize crawl error", exception);
	}
    }

    @Override
    public byte[] serialize(final CrawlError value) {
	// A fresh in-memory buffer is used on each call, so no state is kept between values.
	try (ByteArrayOutputStream byteOutput = new ByteArrayOutputStream()) {
	    try (ObjectOutput objectOut = new ObjectOutputStream(byteOutput)) {
		objectOut.writeObject(value);
		return byteOutput.toByteArray();
	    }
	} catch (IOException exception) {
	    throw new RuntimeException("Failed to serialize crawl error " + value.toString(), exception);
	}
    }
}
