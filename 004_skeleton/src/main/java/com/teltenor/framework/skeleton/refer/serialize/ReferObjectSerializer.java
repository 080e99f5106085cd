/*
 * Jackson serializer that hands the value straight back to the generator's writeObject. The value
 * is then written by whatever serializer the codec finds for its runtime type.
 */
package com.teltenor.framework.skeleton.refer.serialize;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

/**
 * 直接返回对象
 *
 */
public class ReferObjectSerializer extends JsonSerializer<Object> {

	@Override
	public void serialize(Object value, JsonGenerator jgen, SerializerProvider provider)
			throws IOException, JsonProcessingException {
		jgen.writeObject(value);
	}

}
