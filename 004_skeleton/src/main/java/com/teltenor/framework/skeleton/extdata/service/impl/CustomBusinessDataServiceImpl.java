/*
 * Keeps extension-field JSON for business ids in plmc_custom_businessdata through the inherited
 * baseMapper. Saving first deletes by business id and then inserts. Querying returns a map keyed
 * by id, and deleting removes rows by id. Searching runs a LIKE on the stored JSON text and
 * returns the ids of matching rows. All four methods work only through business_id and
 * business_data; no other column is read or matched.
 */
package com.teltenor.framework.skeleton.extdata.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.teltenor.framework.core.kit.collection.ListUtil;
import com.teltenor.framework.core.response.CommonResponse;
import com.teltenor.framework.skeleton.extdata.bean.CustomBusinessDataEntity;
import com.teltenor.framework.skeleton.extdata.mapper.CustomBusinessDataMapper;
import com.teltenor.framework.skeleton.extdata.service.ICustomBusinessDataService;
import com.teltenor.framework.skeleton.extdata.vo.CustomBusinessDataVO;
import com.teltenor.framework.skeleton.template.BaseServiceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * 扩展字段数据服务：每个业务 id 一行 plmc_custom_businessdata，保存时替换该 id 的行
 */
@Service
public class CustomBusinessDataServiceImpl extends BaseServiceImpl<CustomBusinessDataMapper, CustomBusinessDataEntity>
        implements ICustomBusinessDataService {

    @Override
    public CommonResponse<String> saveOrUpdateData(List<CustomBusinessDataVO> customBusinessDataVOList) {
        // Nothing to save, so the method returns success without touching the table.
        if (ListUtil.isEmpty(customBusinessDataVOList)) {
            return CommonResponse.success();
        }
        // If the list holds the same businessId twice, the second pass deletes the row the first
        // pass just inserted, so the last entry wins.
        for (CustomBusinessDataVO vo : customBusinessDataVOList) {
            // The delete runs before the insert so that a repeated save replaces the row instead
            // of adding a second one for the same id.
            baseMapper.deleteByBusinessId(vo.getBusinessId());
            CustomBusinessDataEntity entity = new CustomBusinessDataEntity();
            entity.setBusinessId(vo.getBusinessId());
            entity.setBusinessData(vo.getBusinessData());
            baseMapper.insert(entity);
        }
        return CommonResponse.success();
    }

    @Override
    public CommonResponse<Map<Long, CustomBusinessDataVO>> queryCustomBusinessData(List<Long> businessIdList) {
        Map<Long, CustomBusinessDataVO> result = new HashMap<>();
        if (ListUtil.isEmpty(businessIdList)) {
            return CommonResponse.success(result);
        }
        // One IN query covers all ids. An id with no stored row is simply absent from the map; it
        // is not mapped to null.
        List<CustomBusinessDataEntity> list = baseMapper.selectList(
                new QueryWrapper<CustomBusinessDataEntity>().in("business_id", businessIdList));
        for (CustomBusinessDataEntity entity : list) {
            CustomBusinessDataVO vo = new CustomBusinessDataVO();
            vo.setBusinessId(entity.getBusinessId());
            vo.setBusinessData(entity.getBusinessData());
            // If two rows shared an id, the row read later would overwrite the earlier one in the
            // map.
            result.put(entity.getBusinessId(), vo);
        }
        return CommonResponse.success(result);
    }

    @Override
    public CommonResponse<String> deleteCustomBusinessData(List<Long> businessIdList) {
        // Each id is deleted in its own statement. An empty list deletes nothing and still returns
        // success.
        if (ListUtil.isNotEmpty(businessIdList)) {
            for (Long businessId : businessIdList) {
                baseMapper.deleteByBusinessId(businessId);
            }
        }
        return CommonResponse.success();
    }

    @Override
    public List<Long> searchCustomBusinessData(String queryCondition) {
        List<Long> businessIds = new ArrayList<>();
        // queryCondition is matched as a substring of the raw JSON text, so it can hit keys as
        // well as values. An id appears once per matching row.
        List<CustomBusinessDataEntity> list = baseMapper.selectList(
                new QueryWrapper<CustomBusinessDataEntity>().like("business_data", queryCondition));
        for (CustomBusinessDataEntity entity : list) {
            businessIds.add(entity.getBusinessId());
        }
        return businessIds;
    }
}
