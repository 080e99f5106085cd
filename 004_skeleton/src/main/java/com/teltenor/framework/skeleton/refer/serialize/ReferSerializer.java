/*
 * Jackson contextual serializer that replaces an id, or a comma-separated list of ids, with refer
 * entity data. createContextual reads @ReferSerialTransfer from the property's getter and returns
 * a configured instance. serialize then asks ReferObjectUtil for each refer code in turn and
 * writes the first non-empty result. When no code yields data, it writes a substitute object that
 * echoes the raw value.
 */
package com.teltenor.framework.skeleton.refer.serialize;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.introspect.AnnotatedMethod;
import com.fasterxml.jackson.databind.ser.ContextualSerializer;
import com.teltenor.framework.skeleton.refer.annotation.ReferSerialTransfer;
import com.teltenor.framework.skeleton.refer.util.ReferObjectUtil;

import java.io.IOException;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 参照序列化
 *
 */
public class ReferSerializer  extends JsonSerializer<Object> implements ContextualSerializer {

	private static final Logger Log = LoggerFactory.getLogger(ReferSerializer.class);

	private String referCode;

	/**
	 * When true, results are always written as an array, even for a single id.
	 */
	private Boolean isString = false;

	private static final String DEFDOC_REFER_CODE = "defdoc";

	
	public ReferSerializer(String referCode) {
		super();
		this.referCode = referCode;
		this.isString= false;
	}
	
	public ReferSerializer(String referCode,Boolean isString) {
		super();
		this.referCode = referCode;
		this.isString= isString;
	}
	
	public ReferSerializer() {
		super();
	}
	


	@Override
    public void serialize(Object object, JsonGenerator jgen, SerializerProvider provider)
            throws IOException, JsonProcessingException
    {
		String value = object.toString();
		String [] ids = StringUtils.isBlank(value)?null:value.split(",");
		if(ids==null||ids.length<=0) {
			return;
		}
		// A value counts as single only with one id and no comma. "7" is single, while "7," splits
		// to one id but is not single.
		boolean isSingle = ids.length ==1 &&(value.indexOf(",")==-1);
		JSONArray jsonArray = null;
		String [] referCodeArr = referCode.split(",");
		for (String rc : referCodeArr) {
			// Each code gets one retry on exception. The loop stops at the first code that returns
			// a non-empty array.
			try {
				jsonArray = ReferObjectUtil.getReferEntityValue(value, rc);
			} catch (Exception e) {
				try {
					//重试一次
					jsonArray = ReferObjectUtil.getReferEntityValue(value, rc);
				}catch (Exception exception){
					Log.error("referCode:" + referCode + " id："+ value +"转换出错，--"+e.getMessage(),e);
				}
			}
			if (jsonArray != null && jsonArray.size() > 0) {
				break;
			}
		}
		if(jsonArray != null && jsonArray.size() > 0) {
			// A single id without isString writes the first row as an object. Otherwise the whole
			// array is written.
			if(isSingle && !isString) {
				jgen.writeObject(jsonArray.get(0));
			}else {
				jgen.writeObject(jsonArray);
			}
		}else {
			// With no data, "7,8" is written as [{"id":"7,8","code":"7,8","name":"7,8"}], and a
			// single "7" is written as that object alone.
			JSONObject result  = new JSONObject();
			result.put("id", value);
			result.put("code", value);
			result.put("name", value);
			if(isSingle && !isString) {
				jgen.writeObject(result);
			}else {
				jsonArray = new JSONArray();
				jsonArray.add(result);
				jgen.writeObject(jsonArray);
			}
		}
    }

	@Override
	public JsonSerializer<?> createContextual(SerializerProvider serializerProvider, BeanProperty beanProperty)
			throws JsonMappingException {
		if(beanProperty != null) {
			// Only String and Long properties are translated. Any other type gets the serializer
			// Jackson would normally use.
			if (!Objects.equals(beanProperty.getType().getRawClass(), String.class) &&
					!Objects.equals(beanProperty.getType().getRawClass(), Long.class))
			{
				return serializerProvider.findValueSerializer(beanProperty.getType(), beanProperty);
			}
			AnnotatedMethod method = (AnnotatedMethod) beanProperty.getMember();

			ReferSerialTransfer referSerialTransfer = method.getAnnotated().getDeclaredAnnotation(ReferSerialTransfer.class);

			if(referSerialTransfer != null){
				String referCode = referSerialTransfer.referCode();
				Boolean isString = false;
				// Any code that starts with "defdoc" in any letter case, such as "DefDoc_x", is
				// collapsed to plain "defdoc", and the rest of the code is dropped.
				if(StringUtils.isNoneBlank(referCode) && (DEFDOC_REFER_CODE.equalsIgnoreCase(referCode) || referCode.toLowerCase().startsWith(DEFDOC_REFER_CODE))){
					referCode = DEFDOC_REFER_CODE;
				}
				String isStringStr = referSerialTransfer.isString();
				if(StringUtils.isNotBlank(isStringStr) && "true".equals( isStringStr.toLowerCase())) {
					isString = true;
				}
				return new ReferSerializer(referCode,isString);
			}  
			return serializerProvider.findValueSerializer(beanProperty.getType(), beanProperty);
		  }
		  return serializerProvider.findNullValueSerializer(beanProperty);
	   }
}
