/*
 * Defines the service contract for the extension data of custom business objects, built on the
 * generic IBaseService for CustomBusinessDataEntity. Callers work with CustomBusinessDataVO
 * objects and business ids rather than entities: writes and deletes take lists and answer with a
 * CommonResponse, reads come back as VOs keyed by business id, and a search turns a condition
 * string into matching ids.
 */
package com.teltenor.framework.skeleton.extdata.service;

import com.teltenor.framework.core.response.CommonResponse;
import com.teltenor.framework.skeleton.extdata.bean.CustomBusinessDataEntity;
import com.teltenor.framework.skeleton.extdata.vo.CustomBusinessDataVO;
import com.teltenor.framework.skeleton.template.IBaseService;

import java.util.List;
import java.util.Map;

/**
 * The entity type fixed here is what the inherited IBaseService operations act on, while the
 * methods below expose VOs.
 */
public interface ICustomBusinessDataService extends IBaseService<CustomBusinessDataEntity> {

    /**
     * 保存或更新自定义业务对象扩展字段
     *
     * @param customBusinessDataVOList {@link CustomBusinessDataVO}
     */
    CommonResponse<String> saveOrUpdateData(List<CustomBusinessDataVO> customBusinessDataVOList);

    /**
     * 查询自定义业务对象扩展字段
     *
     * @param businessIdList 自定义业务对象id集合
     */
    CommonResponse<Map<Long, CustomBusinessDataVO>> queryCustomBusinessData(List<Long> businessIdList);

    /**
     * 删除自定义业务对象扩展字段
     *
     * @param businessIdList 自定义业务对象id集合
     */
    CommonResponse<String> deleteCustomBusinessData(List<Long> businessIdList);

    /**
     * 搜索自定义业务对象ID
     *
     * @param queryCondition 查询条件
     */
    List<Long> searchCustomBusinessData(String queryCondition);
}
