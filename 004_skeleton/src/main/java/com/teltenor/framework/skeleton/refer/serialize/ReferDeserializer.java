/*
 * Jackson deserializer that reduces a reference field's JSON to its id text. createContextual
 * makes a copy for each property, holding that property's raw type. deserialize uses that type to
 * return either a String or a Long. idOf reads a single node, and an array joins the idOf results
 * of its elements with commas.
 */
package com.teltenor.framework.skeleton.refer.serialize;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.ContextualDeserializer;
import com.teltenor.framework.skeleton.refer.constants.ReferConstant;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 参照反序列化：参照对象取回其 id，数组取各 id 以逗号连接，普通值原样返回
 */
public class ReferDeserializer extends JsonDeserializer<Object> implements ContextualDeserializer {

	/**
	 * 属性类型，Long 属性按数值返回
	 */
	private Class<?> targetType = String.class;

	public ReferDeserializer() {
		super();
	}

	public ReferDeserializer(Class<?> targetType) {
		super();
		this.targetType = targetType;
	}

	@Override
	public Object deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException {
		JsonNode node = parser.getCodec().readTree(parser);
		String value;
		if (node.isArray()) {
			List<String> ids = new ArrayList<>();
			for (JsonNode item : node) {
				ids.add(idOf(item));
			}
			// Objects whose ReferConstant.REFER_ID field is 1 and 2 give "1,2". An empty array
			// gives "".
			value = String.join(",", ids);
		} else {
			value = idOf(node);
		}
		if (Long.class.equals(targetType)) {
			// Null or empty text becomes null. Other text goes to Long.valueOf, which throws
			// NumberFormatException for text that is not a number, such as a joined "1,2".
			return value == null || value.isEmpty() ? null : Long.valueOf(value);
		}
		return value;
	}

	private static String idOf(JsonNode node) {
		if (node == null || node.isNull()) {
			return null;
		}
		if (node.isObject()) {
			JsonNode id = node.get(ReferConstant.REFER_ID);
			return id == null || id.isNull() ? null : id.asText();
		}
		// Scalars use their text form, so the number 5 and the string "5" both give "5".
		return node.asText();
	}

	@Override
	public JsonDeserializer<?> createContextual(DeserializationContext ctxt, BeanProperty property) {
		// Without a property, for example a root value, the String default is kept.
		if (property != null) {
			return new ReferDeserializer(property.getType().getRawClass());
		}
		return this;
	}
}
