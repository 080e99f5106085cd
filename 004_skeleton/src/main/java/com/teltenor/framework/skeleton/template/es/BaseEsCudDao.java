/*
 * Writes and deletes Elasticsearch documents whose payload arrives as a JSON string in the
 * EsEntity content. After a successful write it records each document through updateDataStatus
 * with the index name and document id. Every method does nothing for blank content and retries the
 * whole operation once on IOException. A second IOException is wrapped in a BusinessException. The
 * two delete methods only send requests and update no status.
 */
package com.teltenor.framework.skeleton.template.es;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch.core.BulkRequest;
import co.elastic.clients.elasticsearch.core.BulkResponse;
import co.elastic.clients.elasticsearch.core.DeleteRequest;
import co.elastic.clients.elasticsearch.core.IndexRequest;
import co.elastic.clients.elasticsearch.core.bulk.BulkOperation;
import co.elastic.clients.elasticsearch.core.bulk.IndexOperation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.teltenor.framework.core.exception.BusinessException;
import com.teltenor.framework.skeleton.refer.common.mapper.CommonReferMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * ES新增、修改、删除
 *
 *
 */
@Repository
public class BaseEsCudDao implements IBaseEsCudDao {

    @Autowired(required = false)
    private ElasticsearchClient client;

    /**
     * Records that a document id has been written to the given index; it is called only after a
     * write that did not throw.
     */
    @Autowired
    private CommonReferMapper commonReferMapper;

    //新增/修改索引
    @Override
    public void insertOrUpdateOne(String index, EsEntity esEntity) {
        String content = esEntity.getContent();
        if (StringUtils.isBlank(content)) {
            return;
        }

        // Content must be a single JSON object. Its "id" field becomes the document id, so
        // indexing the same id again overwrites the earlier document.
        JSONObject jsonObject = JSON.parseObject(content);
        String id = jsonObject.getString("id");
        try {
            IndexRequest<Object> request = IndexRequest.of(r -> r
                    .index(index)
                    .id(id)
                    .document(jsonObject)
            );
            // Only client.index throws IOException here, so a failure jumps to the retry before
            // any status is updated.
            client.index(request);

            //更新状态
            commonReferMapper.updateDataStatus(index, id);
        } catch (IOException e) {
            //失败后重试一次
            try {
                // The retry rebuilds the same request with the same id, so resending replaces the
                // document instead of creating a second one.
                IndexRequest<Object> request = IndexRequest.of(r -> r
                        .index(index)
                        .id(id)
                        .document(jsonObject)
                );
                client.index(request);

                //更新状态
                commonReferMapper.updateDataStatus(index, id);
            } catch (IOException ex) {
                ex.printStackTrace();
                // The first exception is dropped; only the retry's message reaches the
                // BusinessException.
                throw new BusinessException("索引新增/修改失败，MSG：" + ex.getMessage());
            }
        }
    }


    //批量新增、修改索引
    @Override
    public void insertOrUpdateBatch(String index, EsEntity esEntity) {
        String content = esEntity.getContent();
        if (StringUtils.isBlank(content)) {
            return;
        }

        // Content is a JSON array of objects that each carry their own "id". For example,
        // [{"id":"1"},{"id":"2"}] gives two index operations.
        JSONArray jsonArray = JSON.parseArray(content);
        try {
            List<BulkOperation> operations = new ArrayList<>();
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String id = jsonObject.getString("id");
                // Each element becomes an index operation, which creates the document or replaces
                // the one with the same id.
                operations.add(BulkOperation.of(b -> b
                        .index(IndexOperation.of(idx -> idx
                                .index(index)
                                .id(id)
                                .document(jsonObject)
                        )))
                );
            }

            //批量新增
            BulkRequest request = BulkRequest.of(b -> b.operations(operations));
            // A response comes back even when some documents fail; per-document failures appear as
            // item errors, not as IOException.
            BulkResponse response = client.bulk(request);

            //更新状态，写入失败的文档不标记
            for (int i = 0; i < jsonArray.size(); i++) {
                // Bulk response items follow request order, so item i belongs to array element i.
                // With three documents and item 1 failing, only elements 0 and 2 are marked.
                if (response.items().get(i).error() != null) {
                    continue;
                }
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                commonReferMapper.updateDataStatus(index, jsonObject.getString("id"));
            }

        } catch (IOException e) {
            //失败后重试一次
            try {
                // The retry resends every document, including any the first attempt wrote, which
                // only overwrites them by id.
                List<BulkOperation> operations = new ArrayList<>();
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String id = jsonObject.getString("id");

                    operations.add(BulkOperation.of(b -> b
                            .index(IndexOperation.of(idx -> idx
                                    .index(index)
                                    .id(id)
                                    .document(jsonObject)
                            )))
                    );
                }

                //批量新增
                BulkRequest request = BulkRequest.of(b -> b.operations(operations));
                BulkResponse response = client.bulk(request);

                //更新状态，写入失败的文档不标记
                for (int i = 0; i < jsonArray.size(); i++) {
                    if (response.items().get(i).error() != null) {
                        continue;
                    }
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    commonReferMapper.updateDataStatus(index, jsonObject.getString("id"));
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                throw new BusinessException("批量插入或修改索引失败，MSG：" + ex.getMessage());
            }
        }
    }

    //批量删除索引
    @Override
    public void deleteBatch(String index, EsEntity esEntity) {
        String content = esEntity.getContent();
        if (StringUtils.isBlank(content)) {
            return;
        }

        // Content here is a JSON array of id strings; for example, ["a","b"] produces two delete
        // operations.
        List<String> ids = JSON.parseArray(content, String.class);
        try {
            List<BulkOperation> operations = new ArrayList<>();
            for (String id : ids) {
                operations.add(BulkOperation.of(b -> b
                        .delete(d -> d
                                .index(index)
                                .id(id)
                        ))
                );
            }
            BulkRequest request = BulkRequest.of(b -> b.operations(operations));
            // The bulk response is not examined, so ids that fail individually raise no error.
            client.bulk(request);
        } catch (IOException e) {
            //失败后重试一次
            try {
                // The retry resends every delete, including any the first attempt applied.
                List<BulkOperation> operations = new ArrayList<>();
                for (String id : ids) {
                    operations.add(BulkOperation.of(b -> b
                            .delete(d -> d
                                    .index(index)
                                    .id(id)
                            ))
                    );
                }
                BulkRequest request = BulkRequest.of(b -> b.operations(operations));
                client.bulk(request);
            } catch (IOException ex) {
                ex.printStackTrace();
                throw new BusinessException("批量删除索引失败，MSG：" + ex.getMessage());
            }
        }
    }


    //根据主键ID删除索引
    @Override
    public void deleteById(String index, EsEntity esEntity) {
        // Content is the bare document id itself, not JSON.
        String content = esEntity.getContent();
        if (StringUtils.isBlank(content)) {
            return;
        }

        try {
            DeleteRequest request = DeleteRequest.of(d -> d
                    .index(index)
                    .id(content)
            );
            client.delete(request);
        } catch (IOException e) {
            //失败后重试一次
            try {
                DeleteRequest request = DeleteRequest.of(d -> d
                        .index(index)
                        .id(content)
                );
                client.delete(request);
            } catch (IOException ex) {
                ex.printStackTrace();
                throw new BusinessException("根据主键ID删除失败，MSG：" + ex.getMessage());
            }
        }
    }
}
