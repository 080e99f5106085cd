package com.teltenor.framework.skeleton.dataPush;

import com.teltenor.framework.core.response.CommonResponse;

import java.io.InputStream;
import java.util.Map;

import org.springframework.web.bind.annotation.RequestMethod;

/**
 *  数据推送公共服务
 */
public interface IDataPushService {


    /**
     * 与其他租户交互数据
     * @param url
     * @param method
     * @param data
     * @param clientId
     * @return
     */
    CommonResponse<String> exchangeDataWithOtherTenant(String url, RequestMethod method, String data, String clientId);

    /**
     * 与其他租户交互数据及文件
     *
     * @param url
     * @param params 表单文本数据
     * @param data 业务数据
     * @param files 文件
     * @return
     */
    CommonResponse<String> exchangeDataAndFilesWithOtherTenant(String url, Map<String, String> params, String data, Map<String, Map<String, InputStream>> files);


    /**
     * 与供应商系统交互数据
     * @param url
     * @param method
     * @param data
     * @param clientId
     * @return
     */
    CommonResponse<String> exchangeDataWithSupplier(String url, RequestMethod method, String data, String clientId);

    /**
     * 与供应商系统交互数据及文件
     *
     * @param url
     * @param params 表单文本数据
     * @param data 业务数据
     * @param files 文件
     * @return
     */
    CommonResponse<String> exchangeDataAndFilesWithSupplier(String url, Map<String, String> params, String data, Map<String, Map<String, InputStream>> files);
}
