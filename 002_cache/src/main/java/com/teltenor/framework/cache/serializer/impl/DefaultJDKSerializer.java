/*
 * Converts values with Java object streams; the string form is Base64 of those bytes, so
 * unMarshal(String) reverses marshalToString. I/O and class-lookup failures are rethrown unchecked
 * as IllegalStateException with the original cause.
 */
package com.teltenor.framework.cache.serializer.impl;

import com.teltenor.framework.cache.serializer.Serializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * JDK 序列化实现，字符串形式为 Base64
 */
public class DefaultJDKSerializer implements Serializer {

    @Override
    public byte[] marshalToByte(Serializable object) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            throw new IllegalStateException("serialize failed", e);
        }
        // Read only after the try block has closed the stream, because closing flushes the object
        // stream's buffered data into bytes.
        return bytes.toByteArray();
    }

    @Override
    public String marshalToString(Serializable object) {
        return Base64.getEncoder().encodeToString(marshalToByte(object));
    }

    @Override
    public Serializable unMarshal(byte[] serialized) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(serialized))) {
            return (Serializable) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("deserialize failed", e);
        }
    }

    @Override
    public Serializable unMarshal(String string) {
        // Base64 decoding throws IllegalArgumentException for text that is not Base64, before any
        // deserialization.
        return unMarshal(Base64.getDecoder().decode(string));
    }

    @Override
    public List<Serializable> unMarshal(List<byte[]> listSerialized) {
        List<Serializable> result = new ArrayList<>(listSerialized.size());
        for (byte[] serialized : listSerialized) {
            // Null entries stay null, so positions line up with the input, for example a missing
            // field in a multi-field hash read.
            result.add(serialized == null ? null : unMarshal(serialized));
        }
        return result;
    }
}
