/*
 * Query contract for a typed store: it counts, lists and pages T records selected by a QueryParam,
 * and the page call takes and returns an IPage.
 */
package com.teltenor.framework.skeleton.template.es;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.teltenor.framework.core.response.QueryParam;

import java.util.List;

/**
 * <p>
 * Mapper convention 接口
 * </p>
 *
 */
public interface IBaseEsQueryDao<T> {

    Long selectCount(QueryParam queryParam);

    List<T> selectList(QueryParam queryParam);

    IPage<T> selectPage(IPage<T> page, QueryParam queryParam);
}
