package com.teltenor.framework.skeleton.dataPush;

import com.alibaba.fastjson.JSONObject;
import com.teltenor.framework.core.response.CommonResponse;

import java.io.InputStream;
import java.util.Map;

import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Same exchange pairs as the cloud push service: a RequestMethod call for plain data, and a
 * method-less variant for form params and files. Universal calls take appkey and appSecret
 * directly. Their file form lists files before data, the reverse of the other file methods.
 * getAuthInfoBySupplierId returns the interface connection details for a supplier as a JSONObject.
 */
public interface ISystemDataPushService {

    /**
     * 与第三方系统交互数据
     * @param url
     * @param method
     * @param data
     * @param clientId
     * @return
     */
    CommonResponse<String> exchangeDataWithThirdSystem(String url, RequestMethod method, String data, String clientId);

    /**
     * 与第三方系统交互数据及文件
     *
     * @param url
     * @param params 表单文本数据
     * @param data 业务数据
     * @param files 文件
     * @return
     */
    CommonResponse<String> exchangeDataAndFilesWithThirdSystem(String url, Map<String, String> params, String data, Map<String, Map<String, InputStream>> files);

    /**
     * 与客户各环节系统交互数据
     * @param url
     * @param method
     * @param data
     * @param clientId
     * @return
     */
    CommonResponse<String> exchangeDataWithEachLinkSystem(String url, RequestMethod method, String data, String clientId);

    /**
     * 与客户各环节系统交互数据及文件
     *
     * @param url
     * @param params 表单文本数据
     * @param data 业务数据
     * @param files 文件
     * @return
     */
    CommonResponse<String> exchangeDataAndFilesWithEachLinkSystem(String url, Map<String, String> params, String data, Map<String, Map<String, InputStream>> files);

    /**
     * 通用数据交互（传递appKey、appSecret）
     * @param url
     * @param method
     * @param data
     * @param clientId
     * @return
     */
    CommonResponse<String> exchangeDataWithUniversal(String url, RequestMethod method, String data, String clientId, String appkey, String appSecret);

    /**
     * 通用数据交互（传递appKey、appSecret）
     * @param url
     * @param params 表单文本数据
     * @param data 业务数据
     * @param files 文件
     * @return
     */
    CommonResponse<String> exchangeDataAndFilesWithUniversal(String url, Map<String, String> params, Map<String, Map<String, InputStream>> files, String data, String appkey, String appSecret);


    /**
     * 通过供应商Id获取接口对接相关信息
     * @param supplierId
     * @return
     */
    CommonResponse<JSONObject> getAuthInfoBySupplierId(String supplierId);

}
