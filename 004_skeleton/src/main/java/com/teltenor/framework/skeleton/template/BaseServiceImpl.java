/*
 * Provides a generic MyBatis-Plus service layer that adds master–detail saving, optional
 * extension-field storage, dynamic query building and a per-user data filter. Saving goes through
 * saveOrUpdate. It loads the stored row and writes only when a compared field differs. It then
 * walks the @SubEntity list fields, saving or deleting child rows through each child's own service
 * bean, and finally stores extension fields through the business-data service. selectById attaches
 * extension fields and child lists, queryPage attaches extension fields, and removes cascade to
 * child rows and their extension data. queryList and changeToQueryWrapper turn a QueryParam into a
 * QueryWrapper, checking column names and raw SQL fragments against a keyword pattern, while
 * reflective getter and setter calls share one static Method cache.
 */
package com.teltenor.framework.skeleton.template;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.ReflectUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.metadata.TableFieldInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfoHelper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.teltenor.framework.cache.redis.CacheManager;
import com.teltenor.framework.core.context.InvocationInfoProxy;
import com.teltenor.framework.core.exception.BusinessException;
import com.teltenor.framework.core.kit.collection.ListUtil;
import com.teltenor.framework.core.response.CommonResponse;
import com.teltenor.framework.core.response.ComplexParam;
import com.teltenor.framework.core.response.Parameter;
import com.teltenor.framework.core.response.QueryParam;
import com.teltenor.framework.core.util.CamelAndUnderLineConverter;
import com.teltenor.framework.skeleton.extdata.service.ICustomBusinessDataService;
import com.teltenor.framework.skeleton.extdata.vo.CustomBusinessDataVO;
import com.teltenor.framework.skeleton.refer.util.ContextUtil;
import com.teltenor.framework.skeleton.template.annotation.SubEntity;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.transaction.annotation.Transactional;

import redis.clients.jedis.Jedis;

/**
 * 业务逻辑层(父类)
 * 基于mybatis-plus的ServiceImpl
 *
 * @param <M> Mapper
 * @param <T> Entity
 */
public class BaseServiceImpl<M extends BaseCrudMapper<T>, T> extends ServiceImpl<M, T> implements IBaseService<T> {

    /**
     * Created per instance from the runtime class, so each subclass service logs under its own
     * class name.
     */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    // 这里是不需要比较的字段
    private static final Set<String> PUBLIC_PROPERTIES = new HashSet<>(Arrays.asList(
            "createUserCode", "createTime", "updateUserCode", "updateTime", "dr", "syncEsFlag", "version"));
    /**
     * Shared by every subclass and keyed by buildMethodCacheKey, e.g.
     * "demo.Order#setDr(java.lang.Integer)". ConcurrentHashMap.computeIfAbsent stores nothing when
     * the mapping function returns null, so a method that is not found is looked up again on every
     * call.
     */
    private static final ConcurrentHashMap<String, Method> METHOD_CACHE = new ConcurrentHashMap<>();

    //单据当前用户权限
    public static final String CURRENT_USER_BILL_PURVIEW = "CURRENT_USER_BILL_PURVIEW:";

    //用户角色前缀
    private static final String CURRENTUSER_ROLE_KEY = "currentuser_role_key:";

    // 子表修改人姓名默认值
    private static final String SUBTABLE_OPERATE_USER = "subtable_operate_user";

    /**
     * Optional bean. The extension-data paths normally guard it with extFieldsMode, and some also
     * check it for null. The Redis template and the cache manager below are used only inside
     * viewSelf.
     */
    @Autowired(required = false)
    private ICustomBusinessDataService customBusinessDataService;
    /**
     * Used only by viewSelf, to read the current user's role set through a Jedis callback.
     */
    @Autowired(required = false)
    private CacheManager cacheManager;
    /**
     * Holds the per-tenant bill purview JSON read by viewSelf; when it is absent, viewSelf returns
     * false and no creator filter is added.
     */
    @Autowired(required = false)
    private RedisTemplate<String, Object> redisTemplate;
    /** 服务名称 */
    @Value("${spring.application.name}")
    private String applicationName;
    /** 扩展字段是否开启 默认不开启*/
    @Value("${extend.field.mode:false}")
    private Boolean extFieldsMode;

    /**
     * 读取实体的扩展字段并赋值
     * 返回true -- 存在扩展字段且已读取并赋值
     * 返回false -- 不存在扩展字段或扩展字段未读取并赋值
     */
    @Override
    public boolean setCustomField(T entity) {
        // Both conditions must hold. With extension mode off, the method returns false without
        // touching the entity.
        if (Boolean.TRUE.equals(extFieldsMode) && customBusinessDataService != null) {
            // The id is read through a reflective getId call. An entity without a Long id cannot
            // be keyed in the business-data store, so it reports false.
            Long id = getEntityId(entity);
            if (id == null) {
                return false;
            }

            // Any failure of the remote call or of JSON parsing is logged and reported as false
            // rather than thrown, so reads still work where the business-data table does not
            // exist.
            try {
                CommonResponse<Map<Long, CustomBusinessDataVO>> response = customBusinessDataService
                        .queryCustomBusinessData(Collections.singletonList(id));
                // The response map is keyed by business id, and only the entry for this entity's
                // id is used.
                if (response.isSuccess() && response.getData() != null) {
                    CustomBusinessDataVO customBusinessDataVo = response.getData().get(id);
                    if (customBusinessDataVo != null && StringUtils.isNotBlank(customBusinessDataVo.getBusinessData())) {
                        // The stored businessData is a JSON object string. It is parsed into a map
                        // and handed to the entity's setCustomField(Map) through reflection.
                        Map<String, Object> customField = JSONObject.parseObject(customBusinessDataVo.getBusinessData());
                        if (customField != null) {
                            // This resolves to the private two-argument overload, not to this
                            // method recursively.
                            setCustomField(entity, customField);
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                logger.warn("扩展数据读取失败，如果有使用扩展字段，请在您的微服务数据库中建立plmc_custom_businessdata表");
            }
        }
        return false;
    }

    /**
     * 比较两个实体对象的属性值是否相同
     *
     * @param source    源实体对象 页面传入数据
     * @param target    目标实体对象 修改前数据
     * @param tableInfo 表信息
     * @return 如果所有属性值相同则返回true，否则返回false
     */
    private boolean compareBean(T source, T target, TableInfo tableInfo) {
        // Only mapped table fields are compared. MyBatis-Plus keeps the primary key in TableInfo
        // apart from this list, so the id itself is never compared here.
        List<TableFieldInfo> fieldList = tableInfo.getFieldList();
        if (fieldList == null || fieldList.isEmpty()) {
            // With no fields to compare, saveOrUpdate treats the stored row as unchanged and skips
            // updateById.
            return true; // 没有字段需要比较，认为相等
        }

        for (TableFieldInfo tableFieldInfo : fieldList) {
            String keyProperty = tableFieldInfo.getProperty();
            // Audit columns and version are skipped. A request that differs from the database only
            // in updateTime or version therefore counts as unchanged and causes no update.
            if (PUBLIC_PROPERTIES.contains(keyProperty)) {
                continue;
            }

            try {
                // Values are read straight from the fields through Hutool reflection, not through
                // getters, so getter logic plays no part in the comparison.
                Object sourceVal = ReflectUtil.getFieldValue(source, keyProperty);
                Object targetVal = ReflectUtil.getFieldValue(target, keyProperty);
                // The first differing field ends the loop with false; the remaining fields are not
                // read.
                if (!compareFieldValue(sourceVal, targetVal, tableFieldInfo.getPropertyType())) {
                    return false;
                }
            } catch (Exception e) {
                // An exception counts as a difference, which makes saveOrUpdate fall back to
                // updateById rather than skipping the write.
                logger.warn("字段比较异常: {}", keyProperty, e);
                return false;
            }
        }
        return true;
    }

    /**
     * 比较字段值是否相同
     */
    private boolean compareFieldValue(Object sourceVal, Object targetVal, Class<?> fieldType) {
        // Two nulls are equal.
        if (sourceVal == null && targetVal == null) {
            return true;
        }
        // Exactly one null means a difference, even when the other value is an empty string: ""
        // against null returns false here, before the blank check below is reached.
        if (sourceVal == null || targetVal == null) {
            return false;
        }

        // 根据字段类型进行比较
        if (String.class.isAssignableFrom(fieldType)) {
            // The casts rely on the declared property type matching the runtime value; a mismatch
            // throws, and compareBean treats the throw as a difference.
            String src = (String) sourceVal;
            String tgt = (String) targetVal;
            // 两者均为空白时视为相等
            return (StringUtils.isBlank(src) && StringUtils.isBlank(tgt)) || src.equals(tgt);
        } else if (BigDecimal.class.isAssignableFrom(fieldType)) {
            // compareTo ignores scale, so 1.0 and 1.00 are treated as equal, whereas
            // BigDecimal.equals would treat them as different.
            return ((BigDecimal) sourceVal).compareTo((BigDecimal) targetVal) == 0;
        } else if (BigInteger.class.isAssignableFrom(fieldType)) {
            // BigInteger values are compared numerically with compareTo.
            return ((BigInteger) sourceVal).compareTo((BigInteger) targetVal) == 0;
        } else if (Date.class.isAssignableFrom(fieldType)) {
            // Hutool compares the two points in time rather than relying on the object types'
            // equals.
            return DateUtil.isSameTime((Date) sourceVal, (Date) targetVal);
        } else if (LocalDateTime.class.isAssignableFrom(fieldType)) {
            // isEqual compares the local date-time values.
            return ((LocalDateTime) sourceVal).isEqual((LocalDateTime) targetVal);
        } else if (LocalDate.class.isAssignableFrom(fieldType)) {
            // isEqual compares calendar dates, so chronology objects for the same day match.
            return ((LocalDate) sourceVal).isEqual((LocalDate) targetVal);
        } else if (LocalTime.class.isAssignableFrom(fieldType)) {
            // LocalTime has no isEqual, so equals is used on the time value.
            return ((LocalTime) sourceVal).equals(targetVal);
        } else if (byte[].class.isAssignableFrom(fieldType)) {
            // Arrays.equals compares byte contents, not array references.
            return Arrays.equals((byte[]) sourceVal, (byte[]) targetVal);
        } else if (JSONObject.class.isAssignableFrom(fieldType)) {
            // JSON objects are compared by their fastjson serialized text, so both sides must
            // serialize their keys in the same order to count as equal.
            return JSON.toJSONString(sourceVal).equals(JSON.toJSONString(targetVal));
        } else {
            // 其他类型使用equals比较
            return sourceVal.equals(targetVal);
        }
    }

    /**
     * 保存或更新实体对象
     *
     * @param entity 实体对象
     * @return 是否保存成功
     */
    @Override
    @Transactional(rollbackFor = Exception.class) // 事务注解，当产生检查异常时回滚事务
    public boolean saveOrUpdate(T entity) {
        // A null entity returns false without throwing and without touching the database.
        if (entity == null) {
            return false;
        }
        // 获取实体类
        Class<?> cls = entity.getClass();
        // 获取表信息
        TableInfo tableInfo = TableInfoHelper.getTableInfo(cls);
        // Without table metadata, this falls back to plain MyBatis-Plus behaviour: no comparison,
        // no child rows and no extension fields.
        if (tableInfo == null) {
            // 无对应表名，无法获取所需数据
            return super.saveOrUpdate(entity);
        }
        // keyProperty is used for reflection on the entity, and keyColumn for the SQL condition.
        String keyProperty = tableInfo.getKeyProperty(); // 实体类主键
        String keyColumn = tableInfo.getKeyColumn(); // 实体类主键对应数据库字段名
        // The same plain fallback applies when the entity has no mapped primary key.
        if (StringUtils.isBlank(keyProperty) || StringUtils.isBlank(keyColumn)) {
            // 主键id未设置，无法获取所需数据
            return super.saveOrUpdate(entity);
        }
        // 获取参数id值
        Object idVal = ReflectUtil.getFieldValue(entity, keyProperty);
        // Stays null when the id is null, which sends the entity to save as a new row.
        T targetEntity = null;

        // Only an entity that already carries an id is looked up. A null id skips the query
        // entirely.
        if (idVal != null) {
            // 组装条件
            QueryWrapper<T> queryWrapper = new QueryWrapper<>();
            // The lookup matches the primary key column against the id value from the request.
            queryWrapper.eq(keyColumn, idVal);
            // 查询dr字段（包括父类字段）
            Field[] fields = ReflectUtil.getFields(cls);
            // ReflectUtil.getFields includes superclass fields, so a dr field inherited from a
            // base entity is found.
            boolean hasDrField = false;
            for (Field field : fields) {
                if ("dr".equals(field.getName())) {
                    hasDrField = true;
                    break;
                }
            }
            // With a dr field, only rows with dr = 0 are matched. A logically deleted row with the
            // same id is not found, so the entity goes to save with its existing id.
            if (hasDrField) { // 有则查询未删除数据
                queryWrapper.eq("dr", 0);
            }
            // sql查询数据库
            targetEntity = baseMapper.selectOne(queryWrapper);
        }
        // The result decides whether child rows and extension fields are processed.
        boolean isSuccess;
        // Example: for id 5, a stored row whose name differs leads to updateById. A row that
        // matches except for updateTime leads to no write, with isSuccess still true.
        if (targetEntity == null) {
            // 无数据则新增
            isSuccess = save(entity);
        } else if (!compareBean(entity, targetEntity, tableInfo)) {
            // 与数据库数据不同，则进行修改
            isSuccess = updateById(entity);
        } else {
            // An unchanged row counts as success, so child rows and extension fields are still
            // processed below.
            isSuccess = true;
        }
        // Child rows are saved only after the main row exists, because processSubEntities copies
        // the main key into each child.
        if (isSuccess) {
            // 保存或更新成功后，处理子表为list的
            processSubEntities(entity);
            // Extension data is written only in extension mode and when the business-data service
            // bean is present.
            if (Boolean.TRUE.equals(extFieldsMode) && customBusinessDataService != null) {
                saveCustomField(entity);
            }
        } else {
            // A failed save or update throws, and rollbackFor = Exception rolls back everything
            // done in this transaction.
            throw new BusinessException("保存或更新数据失败，请刷新页面后重试！");
        }
        // Only reached with isSuccess true, because the false case threw above.
        return isSuccess;
    }

    /**
     * 保存或更新自定义字段数据
     *
     * @param entity 实体对象
     */
    private void saveCustomField(T entity) {
        // 尝试保存扩展数据
        Map<String, Object> customFieldDataMap = getCustomField(entity);
        // Entities without a getCustomField method, or with an empty map, store nothing.
        if (customFieldDataMap == null || customFieldDataMap.isEmpty()) {
            return;
        }
        // Extension data is keyed by the entity id, which save has filled in by this point for new
        // rows.
        Long businessId = getEntityId(entity);
        if (businessId == null) {
            return;
        }
        // One record per entity, holding the business id and the map as JSON text.
        CustomBusinessDataVO vo = new CustomBusinessDataVO();
        vo.setBusinessId(businessId);
        vo.setBusinessData(JSON.toJSONString(customFieldDataMap));
        // The remote service decides per record whether to insert or replace.
        CommonResponse<String> response = customBusinessDataService
                .saveOrUpdateData(Collections.singletonList(vo));
        // Unlike reads, a failed response throws here, which rolls back the enclosing saveOrUpdate
        // transaction.
        if (!response.isSuccess()) {
            throw new BusinessException("主表扩展字段插入失败！");
        }
    }

    /**
     * 保存或更新数据后，处理子表类型为list的比较
     *
     * @param entity 主表实体对象
     */
    private void processSubEntities(T entity) {
        // Only the runtime class of the main entity is inspected.
        Class<?> mainClass = entity.getClass();
        // 获取主表实体类主键
        TableInfo tableInfo = TableInfoHelper.getTableInfo(mainClass);
        // Without table metadata there is no key to copy into the children, so nothing is done.
        if (tableInfo == null) {
            return;
        }
        // 取出主表记录主键值
        Object pid = ReflectUtil.getFieldValue(entity, tableInfo.getKeyProperty());
        // Collects the child-list fields before any processing starts.
        List<Field> subFieldsList = new ArrayList<>();
        // getDeclaredFields returns only fields declared on the concrete class, so @SubEntity
        // fields declared on a superclass are not processed.
        Field[] fields = mainClass.getDeclaredFields();
        for (Field field : fields) {
            // 有SubEntity注解的字段，即为子表
            if (field.isAnnotationPresent(SubEntity.class)) {
                subFieldsList.add(field);
            }
        }
        // Entities without annotated fields end here.
        if (ListUtil.isEmpty(subFieldsList)) {
            return;
        }
        // Each annotated field is handled in turn. An exception from one field stops the rest and
        // rolls back the transaction.
        for (Field field : subFieldsList) {
            processSingleSubEntity(mainClass, field, entity, pid);
        }
    }

    /**
     * 处理单个子表实体
     *
     * @param mainClass 主表实体类
     * @param field 子表字段
     * @param entity 主表实体对象
     * @param pid 主表记录主键值
     */
    private void processSingleSubEntity(Class<?> mainClass, Field field, T entity, Object pid) {
        // The field name serves both for the getter lookup and in error messages.
        String fieldName = field.getName();
        // Exceptions inside the block are sorted below: BusinessException passes through
        // unchanged, and anything else is wrapped.
        try {
            // 取出子表记录
            List<T> subList = (List<T>) invokeGetter(entity, fieldName);
            // An empty or null list means nothing is saved or deleted, so child rows already in
            // the database stay as they are.
            if (ListUtil.isEmpty(subList)) {
                // 主表子表字段为空，则跳过
                return;
            }

            // The annotation names the child service bean and the child property that holds the
            // main key.
            SubEntity subEntity = field.getAnnotation(SubEntity.class);
            String serviceName = subEntity.serviceName(); // 获取到子表的service
            if (StringUtils.isBlank(serviceName)) {
                throw new BusinessException("子表字段【" + fieldName + "】注解SubEntity未设置子表实现类服务名！");
            }
            // The child service is looked up by bean name in the Spring context and must extend
            // BaseServiceImpl, since saveOrUpdateBatch and removeByIds are called on it.
            BaseServiceImpl subService = ContextUtil.getBean(serviceName, BaseServiceImpl.class);
            if (subService == null) {
                throw new BusinessException("字段【" + fieldName + "】子表没有实现类！");
            }
            // delSubList takes the marked rows out of the save list, and delSubListIds feeds
            // removeByIds.
            List<T> delSubList = new ArrayList<>(); // 要删除的子表数据
            List<Object> delSubListIds = new ArrayList<>();
            // Filled by processSubCustomFields and sent in a single call after the child rows are
            // saved.
            List<CustomBusinessDataVO> subCustomBusinessDataVos = new ArrayList<>();
            // 修改子表记录主键，以及修改标识，
            for (T subRecord : subList) {
                // 子表记录的关联主表记录的字段，进行主表记录主键值赋值
                String pidName = subEntity.pidName();
                // pidName is checked for each row, so a blank value fails on the first row. The
                // next step calls a setter looked up with Long.class, so the foreign-key setter
                // must take Long and pid must be a Long.
                if (StringUtils.isBlank(pidName)) {
                    throw new BusinessException("字段【" + fieldName + "】注解SubEntity未设置pidName！");
                }
                // 调用通用set方法给pidName赋值
                invokeSetter(subRecord, pidName, pid, Long.class);
                // A rowState of "del" marks a row for deletion. Any other value, including null,
                // means the row is saved.
                String rowState = getRowState(subRecord); // 标识
                if ("del".equals(rowState)) { // 删除标识，则进行删除
                    // Sets dr = 1 on the in-memory record only; the database row is removed later
                    // through removeByIds.
                    setDr(subRecord, 1);
                    // 不使用selectById判断删除数据是否存在，按主键判断
                    TableInfo subtableInfo = TableInfoHelper.getTableInfo(subRecord.getClass());
                    // A "del" row without a key was never stored. It is added to neither list, so
                    // it stays in subList and is saved with dr already set to 1.
                    if (subtableInfo != null) {
                        Object idVal = ReflectUtil.getFieldValue(subRecord, subtableInfo.getKeyProperty());
                        if (idVal != null) {
                            // 有主键，则是删除数据库中的数据，保存删除数据的id
                            delSubListIds.add(idVal);
                            // Only rows that have a key are taken out of the save list.
                            delSubList.add(subRecord);
                        }
                    }
                } else {
                    // Clears the marker on rows that will be saved, so processSubCustomFields sees
                    // null for them.
                    setRowState(subRecord, null); // 清空子表标识值
                }
                // 若创建人姓名为空，进行子表默认赋值
                String createUserName = getCreateUserName(subRecord);
                // Example: when createUserName is blank, both createUserName and updateUserName
                // become "subtable_operate_user". When it is filled, neither is changed here.
                if (StringUtils.isBlank(createUserName)) {
                    setCreateUserName(subRecord, SUBTABLE_OPERATE_USER);
                    setUpdateUserName(subRecord, SUBTABLE_OPERATE_USER);
                }
            }
            // 从待保存的子表数据中移除要删除的数据
            subList.removeAll(delSubList);
            // Runs only if rows remain after the "del" rows with keys were removed from the list.
            if (!ListUtil.isEmpty(subList)) {
                // The child service's saveOrUpdateBatch only delegates to MyBatis-Plus, so
                // grandchild lists are not walked and child extension data is handled separately
                // right below.
                subService.saveOrUpdateBatch(subList);
                // 处理子表扩展字段
                if (Boolean.TRUE.equals(extFieldsMode)) {
                    // Runs after the batch save, so newly inserted children already carry their
                    // ids.
                    processSubCustomFields(subList, subCustomBusinessDataVos);
                }
            }
            // 删除子表中有主键且带删除标识的数据
            if (!ListUtil.isEmpty(delSubListIds)) {
                // The child service's removeByIds reloads each id and deletes it along with its
                // own extension data and its own child rows.
                subService.removeByIds(delSubListIds);
            }

            // 尝试保存子表扩展数据
            if (Boolean.TRUE.equals(extFieldsMode) && !ListUtil.isEmpty(subCustomBusinessDataVos)) {
                // Failures when saving child extension data are only logged, whereas a main-table
                // failure in saveCustomField throws.
                try {
                    // 保存子表扩展数据
                    customBusinessDataService.saveOrUpdateData(subCustomBusinessDataVos);
                } catch (Exception e) {
                    // 抛出异常则该接口未实现或未部署，则不使用自定义字段
                    logger.warn("扩展数据存储或读取失败，如果有使用扩展字段，请在您的微服务数据库中建立plmc_custom_businessdata表");
                }
            }
        } catch (BusinessException e) {
            // Rethrown unchanged so the specific message, such as a missing pidName, reaches the
            // caller.
            throw e;
        } catch (Exception e) {
            // Any other failure, such as a reflection error, a cast error or a batch save error,
            // becomes a BusinessException naming the field, which rolls back saveOrUpdate.
            throw new BusinessException("子表字段【" + fieldName + "】处理失败！");
        }
    }

    /**
     * 处理子表扩展字段
     *
     * @param subList 子表记录集合
     * @param subCustomBusinessDataVos 子表扩展数据集合
     */
    private void processSubCustomFields(List<T> subList, List<CustomBusinessDataVO> subCustomBusinessDataVos) {
        // 保存子表扩展数据前的处理
        for (T subRecord : subList) {
            // Rows still marked "del" at this point are those that had no key. They receive no
            // extension data.
            String rowState = getRowState(subRecord); // 标识
            if (!"del".equals(rowState)) {
                // 子表扩展数据的插入
                Map<String, Object> subCustomFieldMap = getCustomField(subRecord);
                // Rows without extension data are skipped rather than stored as an empty object.
                if (subCustomFieldMap == null || subCustomFieldMap.isEmpty()) {
                    continue;
                }
                // The id is read after saveOrUpdateBatch, so inserted rows carry the id that
                // MyBatis-Plus assigned during the insert.
                Long businessId = getEntityId(subRecord);
                if (businessId == null) {
                    continue;
                }
                // Records are only collected here; processSingleSubEntity sends them in one call.
                CustomBusinessDataVO vo = new CustomBusinessDataVO();
                vo.setBusinessId(businessId);
                vo.setBusinessData(JSON.toJSONString(subCustomFieldMap));
                subCustomBusinessDataVos.add(vo);
            }
        }
    }

    /**
     * 按批次保存或更新数据
     *
     * @param entityList 实体对象集合
     * @param batchSize  批次大小
     * @return 是否成功
     */
    @Override
    public boolean saveOrUpdateBatch(Collection<T> entityList, int batchSize) {
        // 这里不处理子表
        return super.saveOrUpdateBatch(entityList, batchSize);
    }

    /**
     * 根据id查询实体对象
     *
     * @param id id
     * @return 实体对象
     */
    @Override
    public T selectById(Serializable id) {
        // Passes a null order map, so every child list is sorted by id ascending.
        return selectById(id, null);
    }

    /**
     * 根据id查询实体对象
     *
     * @param id id
     * @return 实体对象
     */
    @Override
    public T selectById(Serializable id, Map<String, LinkedHashMap<String, String>> subOrderMap) {
        // Reads the main row by primary key through the mapper.
        T entity = baseMapper.selectById(id);
        // A missing row returns null before any extension or child lookup.
        if (entity == null) {
            return null;
        }
        // 读取主表扩展信息
        if (extFieldsMode && customBusinessDataService != null) {
            // The cast requires a Long id. Any other id type throws ClassCastException, which is
            // caught below and logged, and the entity is returned without extension fields.
            try {
                CommonResponse<Map<Long, CustomBusinessDataVO>> mainCustomBusinessDataResponse = customBusinessDataService
                        .queryCustomBusinessData(Collections.singletonList((Long) id));
                if (mainCustomBusinessDataResponse.isSuccess() && mainCustomBusinessDataResponse.getData() != null) {
                    // Looks up the entry for this id in the map keyed by business id.
                    CustomBusinessDataVO customBusinessDataVo = mainCustomBusinessDataResponse.getData().get(id);
                    if (customBusinessDataVo != null && StringUtils.isNotBlank(customBusinessDataVo.getBusinessData())) {
                        Map<String, Object> customField = JSONObject.parseObject(customBusinessDataVo.getBusinessData());
                        // Hands the parsed map to the entity's setCustomField(Map) through
                        // reflection.
                        setCustomField(entity, customField);
                    }
                }
            } catch (Exception e) {
                // A read failure leaves the entity without extension fields but does not fail the
                // lookup.
                logger.warn("扩展数据读取失败， 如果有使用扩展字段，请在您的微服务数据库中建立plmc_custom_businessdata表");
            }
        }

        // Only fields declared on the concrete class are scanned, as in processSubEntities.
        Class<?> mainClass = entity.getClass();
        // 获取所有字段
        Field[] fields = mainClass.getDeclaredFields();
        // 遍历字段并获取字段名
        for (Field field : fields) {
            // 检查字段是否包含 @SubEntity 注解
            if (field.isAnnotationPresent(SubEntity.class)) {
                // 获取到 @SubEntity 注解实例
                SubEntity subEntity = field.getAnnotation(SubEntity.class);
                // 可以使用 subEntity 获取注解的属性
                String serviceName = subEntity.serviceName();
                // The field name is also the key into subOrderMap and the property that the loaded
                // list is set on.
                String fieldName = field.getName();
                // Missing configuration throws even on a read, so a misconfigured annotation also
                // makes lookups fail.
                if (StringUtils.isBlank(serviceName)) {
                    throw new BusinessException("子表字段【" + fieldName + "】注解SubEntity未设置子表实现类服务名！");
                }
                // Uses the same bean-name lookup as the save path.
                BaseServiceImpl subService = ContextUtil.getBean(serviceName, BaseServiceImpl.class);
                if (subService == null) {
                    throw new BusinessException("字段【" + fieldName + "】子表没有实现类！");
                }
                // The child query runs through the child service's queryList, so column validation
                // and camel-to-underscore conversion apply to it.
                QueryParam queryParam = new QueryParam();
                // Filters child rows by foreign key: pidName = main id.
                queryParam.getParams().put(subEntity.pidName(), new Parameter("eq", id));
                // Example: subOrderMap {"items": {"lineNo": "asc"}} sorts the items list by
                // line_no. When there is no entry for the field, the list is sorted by id
                // ascending.
                if (subOrderMap != null && subOrderMap.get(fieldName) != null) {
                    queryParam.setOrderMap(subOrderMap.get(fieldName));
                } else {
                    queryParam.getOrderMap().put("id", "asc");
                }
                // queryList does not attach extension fields, so they are read for the children
                // below.
                List<T> subList = subService.queryList(queryParam);

                // Markers are cleared so that callers receive rows without a pending rowState.
                if (ListUtil.isNotEmpty(subList)) {
                    for (T s : subList) {
                        // 返回时标识置为null
                        setRowState(s, null);
                    }
                }

                // 读取子表扩展信息
                if (extFieldsMode && customBusinessDataService != null && ListUtil.isNotEmpty(subList)) {
                    // All child ids go into one remote call rather than one call per row.
                    try {
                        // Children without a Long id are left out of the lookup.
                        List<Long> subBusinessIdList = new ArrayList<>();
                        for (T sub : subList) {
                            Long businessId = getEntityId(sub);
                            if (businessId != null) {
                                subBusinessIdList.add(businessId);
                            }
                        }
                        // Skips the remote call when no child has an id.
                        if (!subBusinessIdList.isEmpty()) {
                            CommonResponse<Map<Long, CustomBusinessDataVO>> subCustomBusinessDataResponse = customBusinessDataService
                                    .queryCustomBusinessData(subBusinessIdList);
                            // An unsuccessful response leaves the children without extension
                            // fields.
                            if (subCustomBusinessDataResponse.isSuccess() && subCustomBusinessDataResponse.getData() != null) {
                                Map<Long, CustomBusinessDataVO> subCustomBusinessDataMap = subCustomBusinessDataResponse.getData();
                                for (T sub : subList) {
                                    Long businessId = getEntityId(sub);
                                    if (businessId == null) {
                                        continue;
                                    }

                                    // Children with no stored entry, or with blank data, keep
                                    // whatever extension map they already had.
                                    CustomBusinessDataVO subCustomBusinessDataVo = subCustomBusinessDataMap.get(businessId);
                                    if (subCustomBusinessDataVo != null && StringUtils.isNotBlank(subCustomBusinessDataVo.getBusinessData())) {
                                        Map<String, Object> subCustomField = JSONObject.parseObject(subCustomBusinessDataVo.getBusinessData());
                                        setCustomField(sub, subCustomField);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A failure here only drops extension fields from the children; the main
                        // entity and the child lists are still returned.
                        logger.warn("扩展数据读取失败， 如果有使用扩展字段，请在您的微服务数据库中建立plmc_custom_businessdata表");
                    }
                }
                // 把子表记录赋值给主表对应的list字段
                invokeSetter(entity, fieldName, subList, field.getType());
            }
        }
        // Each child list has been set through a setter whose parameter type is the declared field
        // type. An empty query result sets an empty list rather than null.
        return entity;
    }

    /**
     * 根据id删除对象
     *
     * @param id id
     * @return 是否成功
     */
    @Override
    public boolean removeById(Serializable id) {
        // Loads through selectById so that the child lists are filled in for the cascade below.
        T entity = selectById(id);
        if (entity == null) {
            // A row that does not exist counts as already removed.
            return true;
        }
        // The main row is deleted through MyBatis-Plus before anything else.
        boolean isSuccess = super.removeById(id);
        // Extension data and child rows are deleted only after the main delete succeeds.
        if (isSuccess) {
            // 删除扩展字段数据
            deleteCustomFields(Collections.singletonList((Long) id));
            // 级联删除子表数据
            cascadeDeleteSubEntities(entity);
        }
        // Returns the result of the main-row delete.
        return isSuccess;
    }

    /**
     * 删除子表
     *
     * @param entity 主表实体对象
     */
    private void cascadeDeleteSubEntities(T entity) {
        // Works only from the child lists already on the entity, which is why the callers load
        // through selectById first.
        Class<?> mainClass = entity.getClass();
        // 获取所有字段
        Field[] fields = mainClass.getDeclaredFields();
        // 遍历字段并获取字段名
        for (Field field : fields) {
            // 检查字段是否包含 @SubEntity 注解
            if (field.isAnnotationPresent(SubEntity.class)) {
                // 获取到 @SubEntity 注解实例
                SubEntity subEntity = field.getAnnotation(SubEntity.class);
                // 可以使用 subEntity 获取注解的属性
                String serviceName = subEntity.serviceName();
                // The field name is used to call the getter and in error messages.
                String fieldName = field.getName();
                // The same configuration checks as the save path apply here.
                if (StringUtils.isBlank(serviceName)) {
                    throw new BusinessException("子表字段【" + fieldName + "】注解SubEntity未设置子表实现类服务名！");
                }
                // Looks up the child service by the bean name given in the annotation.
                BaseServiceImpl subService = ContextUtil.getBean(serviceName, BaseServiceImpl.class);
                // A missing child service fails the whole delete.
                if (subService == null) {
                    throw new BusinessException("字段【" + fieldName + "】子表没有实现类！");
                }
                // Exceptions are sorted as in processSingleSubEntity.
                try {
                    // 通过get方法取出子表内容
                    List<BaseEntity> subs = (List<BaseEntity>) invokeGetter(entity, fieldName);
                    // Entities without children skip both the child delete and the extension
                    // cleanup.
                    if (!ListUtil.isEmpty(subs)) {
                        // Child rows are cast to BaseEntity to read their ids. A child type that
                        // does not extend BaseEntity fails here and is wrapped below.
                        List<Long> subIds = subs.stream().map(BaseEntity::getId).collect(Collectors.toList());
                        // Cascades further, since the child service's removeByIds also deletes its
                        // own children.
                        subService.removeByIds(subIds);
                        // 删除子表扩展字段数据
                        deleteCustomFields(subIds);
                    }
                } catch (BusinessException e) {
                    // Rethrown unchanged to keep the specific message.
                    throw e;
                } catch (Exception e) {
                    // Wraps any other failure with the field name.
                    throw new BusinessException("字段【" + fieldName + "】处理失败！");
                }
            }
        }
    }

    /**
     * 删除自定义字段数据
     *
     * @param ids id集合
     */
    private void deleteCustomFields(List<Long> ids) {
        // Does nothing outside extension mode or for an empty id list.
        if (!Boolean.TRUE.equals(extFieldsMode) || ListUtil.isEmpty(ids)) {
            return;
        }
        // If the service bean is absent, the resulting exception is caught and logged like any
        // other failure.
        try {
            // All ids go to the remote service in one call.
            customBusinessDataService.deleteCustomBusinessData(ids);
        } catch (Exception e) {
            // A failed delete leaves extension data behind but does not fail the removal.
            logger.warn("扩展数据删除失败，如果有使用扩展字段，请在您的微服务数据库中建立plmc_custom_businessdata表");
        }
    }

    /**
     * 根据条件删除
     *
     * @param columnMap 条件
     * @param syncEs    是否同步ES
     * @return 是否成功
     */
    @Deprecated
    @Override
    public boolean removeByMap(Map<String, Object> columnMap, boolean syncEs) {
        // The syncEs flag is not used, and the call goes to the one-argument version.
        return removeByMap(columnMap);
    }

    /**
     * 根据条件删除
     *
     * @param columnMap 条件
     * @return 是否成功
     */
    @Override
    public boolean removeByMap(Map<String, Object> columnMap) {
        // 获取所有数据并删除
        Collection<T> list = super.listByMap(columnMap);
        // Returns false when nothing matches, without deleting. No child rows or extension data
        // are removed on this path.
        if (list != null && !list.isEmpty()) {
            return super.removeByMap(columnMap);
        }
        return false;
    }

    /**
     * 根据条件删除
     *
     * @param wrapper 条件
     * @param syncEs  是否同步ES
     * @return 是否成功
     */
    @Deprecated
    @Override
    public boolean remove(Wrapper<T> wrapper, boolean syncEs) {
        // The syncEs flag is not used.
        return remove(wrapper);
    }

    /**
     * 根据条件删除
     *
     * @param wrapper 条件
     * @return 是否成功
     */
    @Override
    public boolean remove(Wrapper<T> wrapper) {
        // 获取所有数据并删除
        List<T> list = super.list(wrapper);
        // Returns false when nothing matches. Like removeByMap, this path deletes no child rows or
        // extension data.
        if (list != null && !list.isEmpty()) {
            return super.remove(wrapper);
        }
        return false;
    }

    /**
     * 根据id批量删除
     *
     * @param idList idList
     * @return 是否成功
     */
    @Override
    public boolean removeByIds(Collection<?> idList) {
        // An empty or null collection reports false. A non-empty one reports true even if no id
        // existed.
        if (idList == null || idList.isEmpty()) {
            return false;
        }
        // 获取所有数据并删除
        for (Object id : idList) {
            // Each id is loaded with its children, so the cascade can see them.
            T entity = selectById((Serializable) id);
            // Ids with no row are skipped silently.
            if (entity != null) {
                // 删除主表
                if (!super.removeById((Serializable) id)) {
                    // Throwing stops the remaining ids. Whether earlier deletes are undone depends
                    // on a surrounding transaction, since this method declares none.
                    throw new BusinessException("删除主表记录失败, id: " + id);
                }
                // 删除扩展字段数据
                deleteCustomFields(Collections.singletonList((Long) id));
                // 级联删除子表数据
                cascadeDeleteSubEntities(entity);
            }
        }
        // Returns true once every id has been processed.
        return true;
    }

    /**
     * 改变数据，根据wrapper
     * @param entity        实体对象
     * @param updateWrapper wrapper
     * @return 是否成功
     */
    @Override
    public boolean update(T entity, Wrapper<T> updateWrapper) {
        // Passes straight to MyBatis-Plus, with no comparison, no child rows and no extension
        // fields.
        return super.update(entity, updateWrapper);
    }

    /**
     * 根据条件查询
     *
     * @param queryParam queryParam
     * @return List
     */
    @Override
    public List<T> queryList(QueryParam queryParam) {
        //单据权限过滤
        if (StringUtils.isNotEmpty(queryParam.getBillTypeId())
                && this.viewSelf(queryParam.getBillTypeId())) {
            // When viewSelf holds, this puts createUserCode = current user into the caller's
            // QueryParam, replacing any createUserCode condition already there.
            queryParam.getParams().put("createUserCode", new Parameter("eq", InvocationInfoProxy.getUsercode()));
        }

        // The wrapper is built in a fixed order: fuzzy search, plain parameters, searchObject,
        // complex groups, ordering, then the limit.
        QueryWrapper<T> queryWrapper = new QueryWrapper<>();
        Map<String, Parameter> params = queryParam.getParams(); //普通查询条件

        // Fuzzy search needs both a non-blank text and at least one field.
        if (StringUtils.isNotBlank(queryParam.getSearchText()) && !ListUtil.isEmpty(queryParam.getFuzzyFields())) {
            String searchText = queryParam.getSearchText();
            List<String> fuzzyFields = queryParam.getFuzzyFields();
            for (String fuzzyField : fuzzyFields) {
                // Every fuzzy field name is checked before any condition is added.
                validateColumn(fuzzyField);
            }
            if (queryParam.getFuzzyFields().size() == 1) {
                // A single field becomes one LIKE condition on the underscored column.
                queryWrapper.like(CamelAndUnderLineConverter.humpToLine(queryParam.getFuzzyFields().get(0)), searchText);
            } else {
                // Example: fields ["code", "name"] with text "ab" give (code LIKE '%ab%' OR name
                // LIKE '%ab%'), joined to the other conditions by AND.
                queryWrapper.and(wrapper -> {
                    for (int i = 0; i < fuzzyFields.size(); i++) {
                        wrapper.like(CamelAndUnderLineConverter.humpToLine(queryParam.getFuzzyFields().get(i)), searchText);
                        if (i != fuzzyFields.size() - 1) {
                            wrapper.or();
                        }
                    }
                });
            }
        }

        // Adds the plain parameters, including any creator filter added above.
        this.setParam(queryWrapper, params); //普通查询条件赋值

        //searchObject模糊查询
        if (StringUtils.isNotEmpty(queryParam.getSearchObject())) {
            // Each key of the JSON object becomes a LIKE condition, joined by AND.
            this.setSearchObjectParam(queryWrapper, JSONObject.parseObject(queryParam.getSearchObject()));
        }

        // Complex parameters form nested groups that setWrapper builds recursively.
        List<ComplexParam> complexParams = queryParam.getComplexParams();
        if (!ListUtil.isEmpty(complexParams)) {
            complexParams.forEach(c -> {
                // "and" adds an AND group. Any other logic value, including null, adds an OR
                // group.
                if ("and".equals(c.getLogic())) {
                    queryWrapper.and(w -> setWrapper(w, c));
                } else {
                    queryWrapper.or(w -> setWrapper(w, c));
                }
            });
        }

        // Applied in the map's iteration order; a LinkedHashMap keeps insertion order.
        Map<String, String> orderMap = queryParam.getOrderMap();
        for (String key : orderMap.keySet()) {
            // Sort keys go through the same keyword check as filter columns.
            validateColumn(key);
            String value = orderMap.get(key);
            // Values other than asc or desc, compared without regard to case, add no ordering for
            // that key.
            if ("asc".equals(value.toLowerCase())) {
                queryWrapper.orderByAsc(CamelAndUnderLineConverter.humpToLine(key));
            } else if ("desc".equals(value.toLowerCase())) {
                queryWrapper.orderByDesc(CamelAndUnderLineConverter.humpToLine(key));
            }
        }

        // Only a positive limit is appended, as raw text at the end of the SQL through last().
        if (queryParam.getLimit() != null && queryParam.getLimit() > 0) {
            queryWrapper.last(" limit " + queryParam.getLimit());
        }

        // Runs the query built above through MyBatis-Plus list.
        return list(queryWrapper);
    }

    /**
     * Builds one nested group: its own parameters first, then its sub-groups recursively. Example:
     * parameters {status eq 1} with an OR sub-group {type eq 2} give status = 1 OR (type = 2)
     * inside the parentheses.
     */
    private static <T> QueryWrapper<T> setWrapper(QueryWrapper<T> w, ComplexParam c) {
        if (c.getParams() != null && !c.getParams().isEmpty()) {
            setParam(w, c.getParams());
        }
        List<ComplexParam> complexParams = c.getComplexParams();
        if (!ListUtil.isEmpty(complexParams)) {
            complexParams.forEach(complex -> {
                if ("and".equals(complex.getLogic())) {
                    w.and(wrapper -> setWrapper(wrapper, complex));
                } else {
                    w.or(wrapper -> setWrapper(wrapper, complex));
                }
            });
        }
        return w;
    }

    /**
     * Returns one page of rows with extension fields attached. The creator filter is applied
     * before the query is built, and a pageSize of -1 returns every matching row instead of a
     * page.
     */
    @Override
    public IPage<T> queryPage(QueryParam queryParam) {
        //单据权限过滤
        if (StringUtils.isNotEmpty(queryParam.getBillTypeId())
                && this.viewSelf(queryParam.getBillTypeId())) {
            // As in queryList, this adds to the caller's params, so changeToQueryWrapper below
            // picks up the creator filter.
            queryParam.getParams().put("createUserCode", new Parameter("eq", InvocationInfoProxy.getUsercode()));
        }
        if (extFieldsMode && StringUtils.isNotEmpty(queryParam.getSearchText())) {
            // 暂不支持按searchText查询扩展字段
        }
        // The page takes its index and size straight from the QueryParam.
        IPage<T> page = new Page<>();
        page.setCurrent(queryParam.getPageIndex());
        page.setSize(queryParam.getPageSize());
        // pageSize -1 returns all rows through queryList, with its limit applied, without a count
        // query and without extension fields.
        if (queryParam.getPageSize() == -1) {
            List<T> records = queryList(queryParam);
            page.setRecords(records);
            return page;
        }
        // changeToQueryWrapper builds the same conditions as queryList except the limit.
        // MyBatis-Plus page then applies paging to them.
        page = this.page(page, changeToQueryWrapper(queryParam));
        // Extension loading failures are only logged, and the page is returned without them.
        try {
            // Runs only in extension mode and when the business-data service bean is present.
            if (extFieldsMode && customBusinessDataService != null) {
                List<T> records = page.getRecords();
                if (records != null && !records.isEmpty()) {
                    // Every id on the page goes into one remote call.
                    List<Long> businessIdList = new ArrayList<>();
                    for (T record : records) {
                        Long businessId = getEntityId(record);
                        if (businessId != null) {
                            businessIdList.add(businessId);
                        }
                    }
                    // Skips the remote call when no record on the page has an id.
                    if (!businessIdList.isEmpty()) {
                        CommonResponse<Map<Long, CustomBusinessDataVO>> customBusinessDataResponse = customBusinessDataService
                                .queryCustomBusinessData(businessIdList);
                        if (customBusinessDataResponse.isSuccess() && customBusinessDataResponse.getData() != null) {
                            Map<Long, CustomBusinessDataVO> customBusinessDataMap = customBusinessDataResponse.getData();
                            for (T record : records) {
                                Long businessId = getEntityId(record);
                                if (businessId == null) {
                                    continue;
                                }

                                // Records with no stored entry, or with blank data, are left as
                                // they are.
                                CustomBusinessDataVO customBusinessDataVo = customBusinessDataMap.get(businessId);
                                if (customBusinessDataVo != null && StringUtils.isNotBlank(customBusinessDataVo.getBusinessData())) {
                                    Map<String, Object> customField = JSONObject.parseObject(customBusinessDataVo.getBusinessData());
                                    setCustomField(record, customField);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The page is still returned when extension data cannot be read.
            logger.warn("扩展数据读取失败， 如果有使用扩展字段，请在您的微服务数据库中建立plmc_custom_businessdata表");
        }
        return page;
    }

    /**
     * Maps each parameter type to a wrapper condition on the underscored column. A type not listed
     * in the switch adds nothing.
     */
    private static <T> void setParam(QueryWrapper<T> queryWrapper, Map<String, Parameter> params) {
        for (Map.Entry<String, Parameter> entry : params.entrySet()) {
            Parameter param = entry.getValue();
            String type = param.getType();
            // For "sql", the key is only a label, and the value itself is checked below.
            if (!"sql".equals(type)) {
                validateColumn(entry.getKey());
            }
            switch (type) {
                case "eq": {
                    // An eq with a null value becomes IS NULL instead of = NULL.
                    if (null == param.getValue()) {
                        queryWrapper.isNull(CamelAndUnderLineConverter.humpToLine(entry.getKey()));
                    } else {
                        queryWrapper.eq(CamelAndUnderLineConverter.humpToLine(entry.getKey()), param.getValue());
                    }
                }
                break;
                case "ne": {
                    // A ne with a null value becomes IS NOT NULL.
                    if (null == param.getValue()) {
                        queryWrapper.isNotNull(CamelAndUnderLineConverter.humpToLine(entry.getKey()));
                    } else {
                        queryWrapper.ne(CamelAndUnderLineConverter.humpToLine(entry.getKey()), param.getValue());
                    }
                }
                break;
                case "sql":
                    // A null sql value is ignored.
                    if (param.getValue() != null) {
                        String sqlSegment = param.getValue().toString();
                        // Both checks must pass. The text must contain none of the pattern's
                        // keywords, quotes or comment markers, and JSqlParser must parse all of it
                        // as one condition. "status = 1 or type = 2" passes; text containing
                        // select is rejected.
                        if (!isValidKey(sqlSegment) || !isCondition(sqlSegment)) {
                            throw new BusinessException("查询条件【" + entry.getKey() + "】不合法！");
                        }
                        // 整体加括号，条件中的 or 不越过其他查询条件
                        queryWrapper.apply("(" + sqlSegment + ")");
                    }
                    break;
                case "in":
                    // Accepts a List or a comma-separated string; "1,2,3" becomes IN ('1','2','3')
                    // with string values. Values of other types add nothing.
                    if (param.getValue() instanceof List) {
                        queryWrapper.in(CamelAndUnderLineConverter.humpToLine(entry.getKey()), (List) param.getValue());
                    } else if (param.getValue() instanceof String) {
                        String[] paramArr = param.getValue().toString().split(",");
                        queryWrapper.in(CamelAndUnderLineConverter.humpToLine(entry.getKey()), paramArr);
                    }
                    break;
                case "not_in":
                    // Accepts the same value shapes as "in".
                    if (param.getValue() instanceof List) {
                        queryWrapper.notIn(CamelAndUnderLineConverter.humpToLine(entry.getKey()), (List) param.getValue());
                    } else if (param.getValue() instanceof String) {
                        String[] paramArr = param.getValue().toString().split(",");
                        queryWrapper.notIn(CamelAndUnderLineConverter.humpToLine(entry.getKey()), paramArr);
                    }
                    break;
                case "like":
                    // Blank or null values add no condition, so empty form fields do not filter
                    // anything.
                    if (param.getValue() != null && StringUtils.isNotBlank(param.getValue().toString())) {
                        queryWrapper.like(CamelAndUnderLineConverter.humpToLine(entry.getKey()), param.getValue());
                    }
                    break;
                case "not_like":
                    if (param.getValue() != null && StringUtils.isNotBlank(param.getValue().toString())) {
                        queryWrapper.notLike(CamelAndUnderLineConverter.humpToLine(entry.getKey()), param.getValue());
                    }
                    break;
                case "like_left":
                    if (param.getValue() != null && StringUtils.isNotBlank(param.getValue().toString())) {
                        queryWrapper.likeLeft(CamelAndUnderLineConverter.humpToLine(entry.getKey()), param.getValue());
                    }
                    break;
                case "like_right":
                    if (param.getValue() != null && StringUtils.isNotBlank(param.getValue().toString())) {
                        queryWrapper.likeRight(CamelAndUnderLineConverter.humpToLine(entry.getKey()), param.getValue());
                    }
                    break;
                case "between":
                    if (param.getValue() != null && StringUtils.isNotBlank(param.getValue().toString())) {
                        // The value holds two bounds separated by a comma, and the first two parts
                        // are used.
                        String[] paramArr = param.getValue().toString().split(",");
                        // With the dateInSelect input type and a 7-character bound in the form
                        // "yyyy-MM", the column is matched against month strings rather than a
                        // range.
                        if ("dateInSelect".equals(param.getInputType()) && paramArr[0].length() == 7) {
                            // A single month becomes an equality condition.
                            if (paramArr[0].equals(paramArr[1])) {
                                queryWrapper.eq(CamelAndUnderLineConverter.humpToLine(entry.getKey()), paramArr[0]);
                            } else {
                                // A span of months becomes IN over every month from start to end,
                                // both included.
                                queryWrapper.in(CamelAndUnderLineConverter.humpToLine(entry.getKey()), getMonthRange(paramArr[0], paramArr[1]));
                            }
                        } else {
                            // Otherwise an inclusive BETWEEN is used on the raw text bounds.
                            queryWrapper.between(CamelAndUnderLineConverter.humpToLine(entry.getKey()), paramArr[0], paramArr[1]);
                        }
                    }
                    break;
                case "lt":
                    if (param.getValue() != null && StringUtils.isNotBlank(param.getValue().toString())) {
                        // Comparison conditions, like the LIKE conditions, skip null and blank
                        // values.
                        queryWrapper.lt(CamelAndUnderLineConverter.humpToLine(entry.getKey()), param.getValue());
                    }
                    break;
                case "le":
                    if (param.getValue() != null && StringUtils.isNotBlank(param.getValue().toString())) {
                        // Adds a less-than-or-equal condition on the column.
                        queryWrapper.le(CamelAndUnderLineConverter.humpToLine(entry.getKey()), param.getValue());
                    }
                    break;
                case "gt":
                    // Adds a greater-than condition on the column.
                    if (param.getValue() != null && StringUtils.isNotBlank(param.getValue().toString())) {
                        queryWrapper.gt(CamelAndUnderLineConverter.humpToLine(entry.getKey()), param.getValue());
                    }
                    break;
                case "ge":
                    // Adds a greater-than-or-equal condition on the column.
                    if (param.getValue() != null && StringUtils.isNotBlank(param.getValue().toString())) {
                        queryWrapper.ge(CamelAndUnderLineConverter.humpToLine(entry.getKey()), param.getValue());
                    }
                    break;
            }
        }
    }

    // 获取月份区间内的列表
    private static List<String> getMonthRange(String startDateStr, String endDateStr) {
        // Returns "yyyy-MM" strings for every month from start to end, both included.
        List<String> monthList = new ArrayList<>();
        try {
            // Parsing throws when a bound is not in "yyyy-MM" form, and the failure becomes a
            // BusinessException below.
            Date startDate = DateUtil.parse(startDateStr, "yyyy-MM");
            Date endDate = DateUtil.parse(endDateStr, "yyyy-MM");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startDate);
            // The end is inclusive. A start month two months before the end yields three entries,
            // and a start after the end yields an empty list.
            while (!calendar.getTime().after(endDate)) {
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH) + 1;
                // Zero-padded to match the "yyyy-MM" form of the bounds, e.g. month 3 becomes
                // "03".
                monthList.add(String.format("%04d-%02d", year, month));
                calendar.add(Calendar.MONTH, 1);
            }
        } catch (Exception e) {
            throw new BusinessException("月份区间【" + startDateStr + "," + endDateStr + "】不合法！");
        }
        return monthList;
    }

    // JSON模糊查询
    private static <T> void setSearchObjectParam(QueryWrapper<T> queryWrapper, JSONObject params) {
        // Each key is checked and added as a LIKE condition, and the conditions are joined by AND.
        for (String key : params.keySet()) {
            validateColumn(key);
            queryWrapper.like(CamelAndUnderLineConverter.humpToLine(key), params.get(key));
        }
    }

    /**
     * Builds the same conditions as queryList but adds neither the creator filter nor the limit.
     * Callers that need the creator filter must add it to the params first, as queryPage does.
     */
    public static <T> QueryWrapper<T> changeToQueryWrapper(QueryParam queryParam) {
        QueryWrapper<T> queryWrapper = new QueryWrapper<>();

        Map<String, Parameter> params = queryParam.getParams(); //普通查询条件

        // Fuzzy search follows the same rules as in queryList.
        if (StringUtils.isNotBlank(queryParam.getSearchText()) && !ListUtil.isEmpty(queryParam.getFuzzyFields())) {
            String searchText = queryParam.getSearchText();
            List<String> fuzzyFields = queryParam.getFuzzyFields();
            for (String fuzzyField : fuzzyFields) {
                validateColumn(fuzzyField);
            }
            if (queryParam.getFuzzyFields().size() == 1) {
                queryWrapper.like(CamelAndUnderLineConverter.humpToLine(queryParam.getFuzzyFields().get(0)), searchText);
            } else {
                queryWrapper.and(wrapper -> {
                    for (int i = 0; i < fuzzyFields.size(); i++) {
                        wrapper.like(CamelAndUnderLineConverter.humpToLine(queryParam.getFuzzyFields().get(i)), searchText);
                        if (i != fuzzyFields.size() - 1) {
                            wrapper.or();
                        }
                    }
                });
            }
        }
        // Plain parameters, using the same switch as queryList.
        setParam(queryWrapper, params); //普通查询条件赋值

        //searchObject模糊查询
        if (StringUtils.isNotEmpty(queryParam.getSearchObject())) {
            setSearchObjectParam(queryWrapper, JSONObject.parseObject(queryParam.getSearchObject()));
        }

        List<ComplexParam> complexParams = queryParam.getComplexParams();
        // Complex groups follow the same AND/OR rule as queryList.
        if (!ListUtil.isEmpty(complexParams)) {
            complexParams.forEach(c -> {
                if ("and".equals(c.getLogic())) {
                    queryWrapper.and(w -> setWrapper(w, c));
                } else {
                    queryWrapper.or(w -> setWrapper(w, c));
                }
            });
        }

        // A LinkedHashMap, so sort columns are applied in insertion order.
        LinkedHashMap<String, String> orderMap = queryParam.getOrderMap();
        for (String key : orderMap.keySet()) {
            validateColumn(key);
            String value = orderMap.get(key);
            if ("asc".equals(value.toLowerCase())) {
                queryWrapper.orderByAsc(CamelAndUnderLineConverter.humpToLine(key));
            } else if ("desc".equals(value.toLowerCase())) {
                queryWrapper.orderByDesc(CamelAndUnderLineConverter.humpToLine(key));
            }
        }
        // The wrapper carries no paging. queryPage supplies the page separately.
        return queryWrapper;

    }

    /**
     * Matches a single quote, a double hyphen, a block comment, or any of the listed words as a
     * whole word. An underscore counts as a word character, so "update_time" passes while a bare
     * "count" is rejected.
     */
    private static String reg = "(?:')|(?:--)|(/\\*(?:.|[\\n\\r])*?\\*/)|(\\b(from|concat|updatexml|select|update|union|delete|insert|trancate|char|into|substr|ascii|declare|exec|count|master|drop|execute)\\b)";
    /**
     * Compiled once and matched without regard to case, so "SELECT" and "select" are both caught.
     */
    private static Pattern sqlPattern = Pattern.compile(reg, Pattern.CASE_INSENSITIVE);

    // 检测sql注入方法
    private static boolean isValidKey(String key) {
        // find() looks for a match anywhere in the text, not only at the start.
        if (sqlPattern.matcher(key).find()) {
            // 发现SQL注入关键字
            return false;
        }
        return true;
    }

    // 只接受单个完整的条件表达式
    private static boolean isCondition(String sqlSegment) {
        try {
            // Partial parsing is off, so the whole string must form a single condition expression;
            // trailing text makes parsing fail.
            CCJSqlParserUtil.parseCondExpression(sqlSegment, false);
            return true;
        } catch (JSQLParserException e) {
            return false;
        }
    }

    // 校验查询字段名
    private static void validateColumn(String key) {
        // A null key passes the check. Any other key must pass isValidKey, or the query fails.
        if (key != null && !isValidKey(key)) {
            throw new BusinessException("查询字段【" + key + "】不合法！");
        }
    }

    /**
     * 判断权限
     *
     * @param billTypeId 查询条件
     * @return 是否显示自己创建数据
     */
    @Override
    public Boolean viewSelf(String billTypeId) {
        // Without Redis there is no purview data, so no creator filter is applied.
        if (redisTemplate == null) {
            return false;
        }
        // Example key: tenant "t1" and bill type "b9" give "CURRENT_USER_BILL_PURVIEW:t1:b9".
        Object json = redisTemplate.opsForValue().get(
                CURRENT_USER_BILL_PURVIEW + InvocationInfoProxy.getTenantid() + ":" + billTypeId);
        // A bill type with no stored purview is not filtered.
        if (Objects.isNull(json)) {
            return false;
        }
        // The stored JSON carries a viewSelf flag and a comma-separated roleIds list.
        JSONObject billPurviewEntity = JSONObject.parseObject(json.toString(), JSONObject.class);
        Boolean viewSelf = billPurviewEntity.getBoolean("viewSelf");
        String roles = billPurviewEntity.getString("roleIds");
        //判断当前用户角色是否包含在权限配置中，若包含则不过虑
        if (Boolean.TRUE.equals(viewSelf) && StringUtils.isNotEmpty(roles) && cacheManager != null) {
            // Example key: user "u7" in tenant "t1" gives "currentuser_role_key:u7-t1".
            String key = CURRENTUSER_ROLE_KEY + InvocationInfoProxy.getUserid() + "-" + InvocationInfoProxy.getTenantid();
            // Reads the user's cached role ids as a Redis set.
            Set<String> roleIds = cacheManager.execute((Jedis jedis) -> {
                return jedis.smembers(key);
            });
            //若包含当前用户包含部分角色，不过虑
            if (roleIds == null || roleIds.isEmpty()) {
                // With no cached roles, the user cannot be exempted, so the viewSelf flag stands.
                return viewSelf;
            }
            // Example: roleIds "r1,r2" with user roles {r2} returns false, so all bills are
            // visible. User roles {r3} return true, so only the user's own bills are visible.
            List<String> roleList = Arrays.asList(roles.split(","));
            for (String roleId : roleIds) {
                if (roleList.contains(roleId)) {
                    return false;
                }
            }
        }
        // Returns the stored flag, which may be false or absent when it was never set.
        return viewSelf;
    }

    /**
     * 获取缓存的Method对象，若不存在则反射获取并缓存
     * @param clazz 目标类
     * @param methodName 方法名
     * @param paramTypes 参数类型
     * @return Method对象
     */
    private Method getCachedMethod(Class<?> clazz, String methodName, Class<?>... paramTypes) {
        // Calls with the same class, name and parameter types share one entry.
        String cacheKey = buildMethodCacheKey(clazz, methodName, paramTypes);
        // A found Method is stored once and reused by every later call from any subclass instance.
        return METHOD_CACHE.computeIfAbsent(cacheKey, k -> {
            try {
                try {
                    // 优先从本类获取
                    Method method = clazz.getDeclaredMethod(methodName, paramTypes);
                    // setAccessible lets non-public declared methods be invoked as well.
                    method.setAccessible(true);
                    return method;
                } catch (NoSuchMethodException e) {
                    // 若本类没有，从父类获取（仅1级）
                    Class<?> superClass = clazz.getSuperclass();
                    // Only the direct superclass is searched, so a method declared two or more
                    // levels up is not found and null is returned.
                    if (superClass != null && superClass != Object.class) {
                        Method method = superClass.getDeclaredMethod(methodName, paramTypes);
                        method.setAccessible(true);
                        return method;
                    }
                    // Reached when the class has no such method and no superclass other than
                    // Object.
                    return null;
                }
            } catch (Exception e) {
                // Lookup failures are logged at debug level only, and callers treat null as "no
                // such method".
                logger.debug("方法未找到: {}", k);
                return null;
            }
        });
    }

    /**
     * 构建方法缓存Key
     */
    private String buildMethodCacheKey(Class<?> clazz, String methodName, Class<?>... paramTypes) {
        // Example: class demo.Order, method setDr, parameter Integer give
        // "demo.Order#setDr(java.lang.Integer)".
        StringBuilder sb = new StringBuilder(clazz.getName())
                .append("#").append(methodName).append("(");
        // A method without parameters gets an empty list, e.g. "demo.Order#getRowState()".
        if (paramTypes != null && paramTypes.length > 0) {
            for (int i = 0; i < paramTypes.length; i++) {
                if (i > 0) sb.append(",");
                sb.append(paramTypes[i].getName());
            }
        }
        return sb.append(")").toString();
    }

    /**
     * 构建getter方法名
     */
    private String buildGetterName(String fieldName) {
        // Example: "rowState" becomes "getRowState". An empty name throws
        // StringIndexOutOfBoundsException at charAt.
        return "get" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
    }

    /**
     * 构建setter方法名
     */
    private String buildSetterName(String fieldName) {
        // Example: "pid" becomes "setPid".
        return "set" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
    }

    /**
     * 调用对象的getter方法获取字段值
     * @param target 目标对象
     * @param fieldName 字段名
     * @return 字段值
     */
    private Object invokeGetter(Object target, String fieldName) {
        // Looks up a getter with no parameters on the target's runtime class.
        Method getter = getCachedMethod(target.getClass(), buildGetterName(fieldName));
        if (getter == null) {
            // A missing getter fails with the field name in the message.
            throw new BusinessException("字段【" + fieldName + "】未定义get方法！");
        }
        try {
            // The getter's return value is passed back unchanged.
            return getter.invoke(target);
        } catch (IllegalAccessException e) {
            // Access and invocation errors become BusinessExceptions that name the field.
            throw new BusinessException("字段【" + fieldName + "】的get方法需要设置成public属性！");
        } catch (InvocationTargetException e) {
            throw new BusinessException("字段【" + fieldName + "】的get方法调用失败！");
        }
    }

    /**
     * 调用对象的setter方法设置字段值
     * @param target 目标对象
     * @param fieldName 字段名
     * @param value 字段值
     * @param paramType 参数类型
     */
    private void invokeSetter(Object target, String fieldName, Object value, Class<?> paramType) {
        // The parameter type must match exactly. A setter declared with primitive long is not
        // found with Long.class.
        Method setter = getCachedMethod(target.getClass(), buildSetterName(fieldName), paramType);
        if (setter == null) {
            throw new BusinessException("字段【" + fieldName + "】未定义set方法！");
        }
        try {
            // A value of the wrong type throws IllegalArgumentException, which is not caught here
            // and reaches the caller's handler.
            setter.invoke(target, value);
        } catch (IllegalAccessException e) {
            throw new BusinessException("字段【" + fieldName + "】的set方法需要设置成public属性！");
        } catch (InvocationTargetException e) {
            throw new BusinessException("字段【" + fieldName + "】的set方法调用失败！");
        }
    }

    /**
     * 获取实体ID
     */
    private Long getEntityId(Object entity) {
        try {
            // Any failure returns null, including a getId that returns a non-Long value, since the
            // ClassCastException is caught.
            Method getIdMethod = getCachedMethod(entity.getClass(), "getId");
            if (getIdMethod == null) {
                return null;
            }
            return (Long) getIdMethod.invoke(entity);
        } catch (Exception e) {
            logger.debug("获取实体ID失败", e);
            return null;
        }
    }

    /**
     * 设置实体ID
     */
    private void setEntityId(Object entity, Long id) {
        invokeSetter(entity, "id", id, Long.class);
    }

    /**
     * 获取自定义字段
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> getCustomField(Object entity) {
        try {
            // Entities without getCustomField return null, which callers treat as no extension
            // data.
            Method getMethod = getCachedMethod(entity.getClass(), "getCustomField");
            if (getMethod == null) {
                return null;
            }
            return (Map<String, Object>) getMethod.invoke(entity);
        } catch (Exception e) {
            logger.debug("获取扩展字段失败", e);
            return null;
        }
    }

    /**
     * 设置自定义字段
     */
    @SuppressWarnings("unchecked")
    private void setCustomField(Object entity, Map<String, Object> customField) {
        try {
            // Entities without setCustomField(Map) are left unchanged, with no error.
            Method setMethod = getCachedMethod(entity.getClass(), "setCustomField", Map.class);
            if (setMethod != null) {
                setMethod.invoke(entity, customField);
            }
        } catch (Exception e) {
            logger.debug("设置扩展字段失败", e);
        }
    }

    /**
     * 获取行状态
     */
    private String getRowState(Object entity) {
        try {
            // A missing getter or a non-String value yields null, which callers treat as "save".
            Method getMethod = getCachedMethod(entity.getClass(), "getRowState");
            if (getMethod == null) {
                return null;
            }
            return (String) getMethod.invoke(entity);
        } catch (Exception e) {
            logger.debug("获取行状态失败", e);
            return null;
        }
    }

    /**
     * 设置行状态
     */
    private void setRowState(Object entity, String rowState) {
        try {
            // A missing setter means the marker is never cleared, with no error raised.
            Method setMethod = getCachedMethod(entity.getClass(), "setRowState", String.class);
            if (setMethod != null) {
                setMethod.invoke(entity, rowState);
            }
        } catch (Exception e) {
            logger.debug("设置行状态失败", e);
        }
    }

    /**
     * 获取创建用户编码
     */
    private String getCreateUserName(Object entity) {
        try {
            // A missing getter yields null, which processSingleSubEntity treats as blank and fills
            // in the default name.
            Method getMethod = getCachedMethod(entity.getClass(), "getCreateUserName");
            if (getMethod == null) {
                return null;
            }
            return (String) getMethod.invoke(entity);
        } catch (Exception e) {
            logger.debug("获取创建用户编码失败", e);
            return null;
        }
    }

    /**
     * 设置删除标记
     */
    private void setDr(Object entity, Integer dr) {
        try {
            // Only a setter declared with an Integer parameter is found; a primitive int setter is
            // not.
            Method setMethod = getCachedMethod(entity.getClass(), "setDr", Integer.class);
            if (setMethod != null) {
                setMethod.invoke(entity, dr);
            }
        } catch (Exception e) {
            logger.debug("设置删除标记失败", e);
        }
    }

    /**
     * 设置创建用户编码
     */
    private void setCreateUserName(Object entity, String userName) {
        try {
            // A missing setter leaves the name unset, with no error raised.
            Method setMethod = getCachedMethod(entity.getClass(), "setCreateUserName", String.class);
            if (setMethod != null) {
                setMethod.invoke(entity, userName);
            }
        } catch (Exception e) {
            logger.debug("设置创建用户编码失败", e);
        }
    }

    /**
     * 设置更新用户编码
     */
    private void setUpdateUserName(Object entity, String userName) {
        try {
            // Called only together with setCreateUserName, when the creator name was blank.
            Method setMethod = getCachedMethod(entity.getClass(), "setUpdateUserName", String.class);
            if (setMethod != null) {
                setMethod.invoke(entity, userName);
            }
        } catch (Exception e) {
            logger.debug("设置更新用户编码失败", e);
        }
    }
}
