package com.teltenor.framework.skeleton.template;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.teltenor.framework.core.response.QueryParam;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 公共crud扩展接口
 *
 *
 */
public interface IBaseService<T> extends IService<T> {


    /**
     * 设置扩展的自定义字段 （如，procSysCode. processInstKey...）
     *
     * @param entity
     * @return
     */
    boolean setCustomField(T entity);

    /***
     * 根据ID查询 装配
     * @param id
     */
    public T selectById(Serializable id);

    /**
     * 根据ID查询 装配
     *
     * @param id
     * @param fieldMap 要装配的字段数据。（key:子实体的属性名，key-value:子实体属性，子实体属性的值）
     * @return
     */
    public T selectById(Serializable id, Map<String, LinkedHashMap<String, String>> fieldMap);

    /**
     * 根据 columnMap 条件，删除记录
     *
     * @param columnMap 表字段 map 对象
     * @return 不推荐使用
     */
    @Deprecated
    boolean removeByMap(Map<String, Object> columnMap, boolean syncEs);

    /**
     * 根据 entity 条件，删除记录
     *
     * @param queryWrapper 实体包装类 {@link com.baomidou.mybatisplus.core.conditions.query.QueryWrapper}
     * @return 不推荐使用
     */
    @Deprecated
    boolean remove(Wrapper<T> queryWrapper, boolean syncEs);

    /**
     * 删除（根据ID 批量删除）
     *
     * @param idList 主键ID列表
     */
    boolean removeByIds(Collection<?> idList);

    /**
     * 根据 whereEntity 条件，更新记录
     *
     * @param entity        实体对象 (set 条件值,可为 null)
     * @param updateWrapper 实体对象封装操作类（可以为 null,里面的 entity 用于生成 where 语句）
     */
    boolean update(T entity, Wrapper<T> updateWrapper);

    /**
     * 自定义查询【不带查询总记录数】
     *
     * @param queryParam
     * @return
     */
    public List<T> queryList(QueryParam queryParam);


    /**
     * 自定义分页查询
     *
     * @param queryParam
     * @return
     */
    public IPage<T> queryPage(QueryParam queryParam);


    /***
     * 校验公共资源是否跟自己相关
     * @param id
     */
    public Boolean viewSelf(String id);

}
