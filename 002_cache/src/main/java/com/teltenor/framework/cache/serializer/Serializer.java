package com.teltenor.framework.cache.serializer;

import java.io.Serializable;
import java.util.List;

/**
 * 序列化
 *
 */
public interface Serializer {

    /**
     * 序列化对象为byte数组
     * @param object 需要序列化的对象
     * @return 字节数组
     */
    byte[] marshalToByte(Serializable object);

    /**
     * 序列化对象为字符串
     * @param object 需要序列化的对象
     * @return 字符串
     */
    String marshalToString(Serializable object);

    /**
     * 反序列化对象
     * @param serialized 序列化的字节数组
     * @return 对象实例
     */
    Serializable unMarshal(byte[] serialized);

    /**
     * 反序列化对象
     * @param string 序列化的字符串
     * @return 对象实例
     */
    Serializable unMarshal(String string);

    /**
     * 反序列化对象
     * @param listSerialized 序列化的字节数组列表
     * @return 对象实例列表
     */
    List<Serializable> unMarshal(List<byte[]> listSerialized);
}
