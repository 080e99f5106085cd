package com.teltenor.framework.skeleton.template.es;

/**
 * 实体添加修改接口
 */
public interface IBaseEsCudDao {

    /**
     * 插入或修改(单个)
     */
    void insertOrUpdateOne(String indexName, EsEntity entity);

    /**
     * 插入或修改（批量）
     */
    void insertOrUpdateBatch(String indexName, EsEntity entity);

    /**
     * 批量删除
     */
    void deleteBatch(String indexName, EsEntity entity);

    /**
     * 通过Id删除索引字段
     */
    void deleteById(String indexName, EsEntity entity);
}
