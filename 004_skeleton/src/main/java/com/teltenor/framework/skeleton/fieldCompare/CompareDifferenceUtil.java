/*
 * Compares Java beans property by property through reflection and writes the outcome back into the
 * new objects. compareObj reads each field marked FieldDifferenceComparison through its getter on
 * both objects and collects a FieldDifference for each changed value; the DifferenceComparison
 * settings of the class decide whether old values are copied into prefixed properties, whether a
 * change flag is set and whether the difference list is stored on the new object. compareList
 * matches new items to old ones by a compare key, flags unmatched new items as added, runs
 * compareObj on matched pairs and can append deleted old items to the new list. Annotated fields
 * are cached per class name in a shared concurrent map.
 */
package com.teltenor.framework.skeleton.fieldCompare;

import com.teltenor.framework.core.exception.BusinessException;
import com.teltenor.framework.core.kit.mapper.BeanMapper;
import com.teltenor.framework.core.util.ComputeUtil;

import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompareDifferenceUtil {

    private static final Logger log=LoggerFactory.getLogger(CompareDifferenceUtil.class);

    /**
     * Values written into the changeFlag property: compareObj writes update or unchange,
     * compareList writes add or del.
     */
    private final static String UNCHANGE="unchange";
    private final static String ADD="add";
    private final static String UPDATE="update";
    private final static String DEL="del";

    /**
     * 以类名为key缓存的字段集合，方便使用缓存提高反射的效率
     */
    private final static ConcurrentHashMap<String, Set<Field>> fieldCache=new ConcurrentHashMap<>();

    /**
     * 对比两个Object对象的值，得到返回该对象变化的字段名，旧值,新值。
     * @param oldObj 旧对象
     * @param newObj 新对象
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static List<FieldDifference> compareObj(Object oldObj,Object newObj){
        List<FieldDifference> result=new ArrayList<>();
        // Either argument being null throws before any work is done.
        if(oldObj==null){
            throw new RuntimeException("The parameter oldObj on method compareObj is empty");
        }
        if(null==newObj){
            throw new RuntimeException("The parameter newObj on method compareObj is empty");
        }
        //新对象与旧对象是同一引用
        if(oldObj==newObj){
            // With the same reference nothing can differ, so the empty list returns at once and
            // neither changeFlag nor the difference list is written.
            return result;
        }

        // Annotation and fields come from the new object's class only; the old object is read
        // through getters of the same names, so it needs matching bean properties or its values
        // read as null.
        Class<?> newObjClass=newObj.getClass();

        if(!newObjClass.isAnnotationPresent(DifferenceComparison.class)){
            throw new RuntimeException("Please add DifferenceComparison annotation on the class "+newObjClass.getName());
        }
        //获取该类的注解
        DifferenceComparison differenceComparison=newObjClass.getAnnotation(DifferenceComparison.class);
        //获取该类的属性
        Set<Field> fields=getField(newObjClass);
        //遍历比较属性
        if(CollectionUtils.isNotEmpty(fields)){
            String fieldName=null;

            // Differences come out in the iteration order of a HashSet, not in field declaration
            // order.
            for(Field field : fields){

                // getField already keeps only annotated fields, so this check never skips anything
                // as the code stands. A field marked isCompare=false is skipped.
                if(!field.isAnnotationPresent(FieldDifferenceComparison.class)){
                    continue;
                }
                FieldDifferenceComparison fieldDifferenceComparison=field.getAnnotation(FieldDifferenceComparison.class);
                if(!fieldDifferenceComparison.isCompare()){
                    continue;
                }
                fieldName=field.getName();
                // The simple name is stored, for example BigDecimal rather than
                // java.math.BigDecimal.
                String fieldType=field.getType().getSimpleName();

                Object oldValue=getFieldValueByName(fieldName, oldObj);
                Object newValue=getFieldValueByName(fieldName, newObj);

                // Old null and new non-null is recorded as an addition with a null old value; both
                // null counts as unchanged. Either way the before-value copy below is skipped.
                if(null==oldValue){
                    if(null!=newValue){
                        // 字段名，字段含义，字段类型，旧值，新值
                        result.add(FieldDifference.getInstance(fieldName, fieldDifferenceComparison.name(), fieldType, null, newValue));
                    }
                    continue;
                }

                //如果类注解配置了旧值key前缀，保存旧值到新对象中
                if(StringUtils.isNotEmpty(differenceComparison.beforeKeyPrefix())){

                    // For example, prefix before and field price give the property beforePrice,
                    // which must exist with a getter and setter on the new object or the write is
                    // only logged.
                    String beforeValKey=differenceComparison.beforeKeyPrefix().concat(StringUtils.capitalize(fieldName));

                    setFieldValueByName(beforeValKey, oldValue, newObj);
                }

                if(null!=newValue){
                    // BigDecimal values go through ComputeUtil because BigDecimal.equals also
                    // compares scale, so 1.0 and 1.00 are unequal under it; the old value is
                    // converted too, so it may be of another numeric type.
                    if(newValue instanceof BigDecimal){
                        if(!ComputeUtil.equals(ComputeUtil.toBigDecimal(newValue),ComputeUtil.toBigDecimal(oldValue))){
                            // 字段名，字段含义，字段类型，旧值，新值
                            result.add(FieldDifference.getInstance(fieldName, fieldDifferenceComparison.name(), fieldType, oldValue,newValue));
                        }
                    }else if(!oldValue.equals(newValue)){
                        result.add(FieldDifference.getInstance(fieldName,fieldDifferenceComparison.name(), fieldType, oldValue, newValue));
                    }
                }else{
                    // A non-null old value with a null new value is recorded as a removal.
                    result.add(FieldDifference.getInstance(fieldName,fieldDifferenceComparison.name(), fieldType, oldValue, null));
                }
            }
        }

        //如果配置了变化标记字段，设置是否存在字段变化
        if(StringUtils.isNotEmpty(differenceComparison.changeFlag())){
            // Set after the loop so it reflects every compared field: update if any difference was
            // found, otherwise unchange.
            setFieldValueByName(differenceComparison.changeFlag(), (CollectionUtils.isNotEmpty(result))?UPDATE:UNCHANGE, newObj);
        }

        //如果有比较字段变化记录的集合，保存变化记录
        if(StringUtils.isNotEmpty(differenceComparison.differnceList())){
            // The same list instance is returned and stored, so later changes to the returned list
            // also show on the object.
            setFieldValueByName(differenceComparison.differnceList(), result, newObj);
        }

        return result;

    }

    /**
     * 对比新旧对象集合，旧集合中多出的数据不标记删除
     * <p>
     * 要求实体类有且仅有一个主键，比较字段列表中有且仅有一个对比主键字段在的字段
     *
     * @param oldList 旧集合
     * @param newList 新集合
     */
    public static void compareList(List oldList,List newList){
        // Delegates with hasDel false, so old items missing from the new list are left out without
        // any mark.
        compareList(oldList, newList, false);
    }
    /**
     * 对比新旧对象集合
     * <p>
     * 要求实体类有且仅有一个主键，比较字段列表中有且仅有一个对比主键字段在的字段
     *
     * @param oldList 旧集合
     * @param newList 新集合
     * @param hasDel  旧集合数据不存在于新集合中时，是否标记删除并追加到新集合末尾
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static void compareList(List oldList, List newList,boolean hasDel){

        // A null or empty new list does nothing at all, even with hasDel true and old items
        // present.
        if(CollectionUtils.isNotEmpty(newList)){

            // The first item decides the class, annotation and keys used for the whole list.
            Class<?> newObjClass=newList.get(0).getClass();

            if(!newObjClass.isAnnotationPresent(DifferenceComparison.class)){
                throw new RuntimeException("Please add DifferenceComparison annotation on the class "+newObjClass.getName());
            }

            //获取该类的注解
            DifferenceComparison differenceComparisonNew=newObjClass.getAnnotation(DifferenceComparison.class);
            // compareList needs both changeFlag and compareKey, and a missing one throws
            // BusinessException rather than RuntimeException.
            String changeFlagName=differenceComparisonNew.changeFlag();
            if(StringUtils.isEmpty(changeFlagName)){
                throw new BusinessException("The parameter changeFlag of annotation DifferenceComparison on class "+newObjClass.getName()+" is empty");
            }
            String compareKeyNew=differenceComparisonNew.compareKey();
            if(StringUtils.isEmpty(compareKeyNew)){
                throw new BusinessException("The parameter compareKey of annotation DifferenceComparison on class "+newObjClass.getName()+" is empty");
            }

            //旧值集合不为空
            if(CollectionUtils.isNotEmpty(oldList)){

                // The old class may differ from the new one, so its own compareKey is read.
                Class<?> oldObjClass=oldList.get(0).getClass();

                if(!oldObjClass.isAnnotationPresent(DifferenceComparison.class)){
                    throw new RuntimeException("Please add DifferenceComparison annotation on the class "+oldObjClass.getName());
                }

                //获取该类的注解
                DifferenceComparison differenceComparisonOld=oldObjClass.getAnnotation(DifferenceComparison.class);
                String compareKeyOld=differenceComparisonOld.compareKey();
                if(StringUtils.isEmpty(compareKeyOld)){
                    throw new BusinessException("The parameter compareKey of annotation DifferenceComparison on class "+oldObjClass.getName()+" is empty");
                }

                //1.旧值Map<比较键值，旧值对象>
                HashMap<Object,Object> oldMap=new HashMap<>();
                // Keyed by compare-key value: duplicate keys keep the last item, and an unreadable
                // key becomes a null key, so all such items collapse into one entry.
                Object fieldValue;
                for(Object t:oldList){
                    fieldValue=getFieldValueByName(compareKeyOld, t);
                    oldMap.put(fieldValue, t);
                }

                // Maps an old parent-key value to the new one seen on a matched pair; if a matched
                // item's parent id goes from 10 to 20, a deleted item with parent 10 is moved to
                // 20 below.
                Map<Object,Object> parentKeyValMap=new HashMap<>();
                //2.比较两个类,移除两个集合的共有部分
                Object newKeyValue;
                for(Object newItem:newList){
                    // Keys must be equal under equals and hashCode to match, so a Long 5 never
                    // finds an Integer 5.
                    newKeyValue=getFieldValueByName(compareKeyNew, newItem);

                    Object oldItem=oldMap.get(newKeyValue);
                    if(oldItem==null){
                        // Unmatched new items get only the add flag; compareObj is not run, so no
                        // before values or difference list are written.
                        setFieldValueByName(changeFlagName, ADD, newItem);

                        continue;
                    }
                    String parentKey=differenceComparisonNew.parentKey();
                    if(StringUtils.isNotEmpty(parentKey)){
                        Object oldParentKeyValue=getFieldValueByName(parentKey, oldItem);
                        Object newParentKeyValue=getFieldValueByName(parentKey, newItem);
                        parentKeyValMap.put(oldParentKeyValue, newParentKeyValue);
                    }

                    // Sets update or unchange and any before values on newItem; the returned list
                    // is used only through the difference-list property.
                    compareObj(oldItem, newItem);


                    // Removing the match leaves only unmatched old items; a second new item with
                    // the same key then finds nothing and is flagged add.
                    oldMap.remove(newKeyValue);
                }

                if(!oldMap.isEmpty()){
                    //标记删除
                    if(hasDel){

                        Set<Field> fields = getField(newObjClass);
                        for(Object key : oldMap.keySet()){
                            Object oldItem=oldMap.get(key);

                            // The deleted old item is converted into an instance of the new class
                            // so it can join the new list.
                            Object newItem=BeanMapper.map(oldItem, newObjClass);
                            String parentKey=differenceComparisonNew.parentKey();
                            if(StringUtils.isNotEmpty(parentKey)){
                                // Read from the mapped item, so the new class's parent key must
                                // also be readable there.
                                Object oldParentKeyVal = getFieldValueByName(parentKey, newItem);
                                if(parentKeyValMap.containsKey(oldParentKeyVal)){
                                    setFieldValueByName(parentKey, parentKeyValMap.get(oldParentKeyVal), newItem);
                                }
                            }
                            String beforeKeyPrefix = differenceComparisonNew.beforeKeyPrefix();
                            if(StringUtils.isNotEmpty(beforeKeyPrefix)){
                                // Each annotated field, whatever its isCompare setting, moves its
                                // value into the before-prefixed property and is then set to null;
                                // without a prefix the fields keep their values.
                                for(Field field : fields){
                                    if(!field.isAnnotationPresent(FieldDifferenceComparison.class)){
                                        continue;
                                    }

                                    Object oldVal = getFieldValueByName(field.getName(),newItem);

                                    String beforeValKey = beforeKeyPrefix.concat(StringUtils.capitalize(field.getName()));
                                    setFieldValueByName(beforeValKey, oldVal, newItem);

                                    setFieldValueByName(field.getName(), null, newItem);
                                }
                            }
                            setFieldValueByName(changeFlagName, DEL, newItem);
                            // Appended at the end, so newList must support add; for example a list
                            // from Arrays.asList throws UnsupportedOperationException.
                            newList.add(newItem);
                        }
                    }
                }
            }else{
                // With no old items, every new item is flagged add and compareObj is never run.
                for(Object newItem : newList){
                    setFieldValueByName(changeFlagName, ADD, newItem);
                }
            }

        }
    }

    /**
     * 获取Class对象的字段属性集合
     * @param type
     */
    private static Set<Field> getField(Class<?> type){
        // Only fields declared on this class itself are collected, not inherited ones.
        String className=type.getName();

        // computeIfAbsent builds the set once per class name; later calls reuse it.
        return fieldCache.computeIfAbsent(className, key->{
            Set<Field> fields=new HashSet<>();
            Field[] declaredFields=type.getDeclaredFields();

            for(Field declaredField : declaredFields){
                if(declaredField.isAnnotationPresent(FieldDifferenceComparison.class)){
                    declaredField.setAccessible(true);
                    fields.add(declaredField);
                }
            }

            return fields;
        });
    }

    /**
     * 获取某个对象的属性值
     * @param fieldName 属性名
     * @param o 对象
     */
    private static Object getFieldValueByName(String fieldName, Object o) {
        try {
            // PropertyDescriptor requires both a getter and a setter following bean naming,
            // otherwise it throws.
            PropertyDescriptor namePd = new PropertyDescriptor(fieldName, o.getClass());
            Method method=namePd.getReadMethod();
            return method.invoke(o);
        } catch (Exception e) {
            // Any failure is logged and read as null, so a missing property cannot be told apart
            // from a null value.
            log.error(e.getMessage(),e);
            return null;
        }
    }

    /**
     * 设置某个对象的属性值
     * @param fieldName 属性名
     * @param val 值
     * @param o 对象
     */
    private static boolean setFieldValueByName(String fieldName,Object val ,Object o) {
        try {
            PropertyDescriptor namePd = new PropertyDescriptor(fieldName, o.getClass());
            Method method = namePd.getWriteMethod();
            method.invoke(o, val);
            return true;
        } catch (Exception e) {
            // Failures are logged and reported as false instead of being thrown.
            log.error(e.getMessage(),e);
            return false;
        }
    }

    /**
     * 存储字段的变化信息，包含字段名，字段含义，字段类型，旧值，新值
     *
     */
    public static class FieldDifference implements Serializable{

        /**
         * Holds the field name; columnName below holds the annotation name, which defaults to an
         * empty string.
         */
        private String column;//字段名
        private String columnName;//字段含义
        private String columnType;//字段类型
        private Object oldValue;//旧值
        private Object newValue;//新值

        public FieldDifference() {
        }

        /**
         * Equivalent to calling the five-argument constructor.
         */
        public static FieldDifference getInstance(String column,String columnName,String columnType,Object oldValue,Object newValue){
        	return new FieldDifference(column,columnName,columnType,oldValue,newValue);
        }

		public FieldDifference(String column, String columnName, String columnType, Object oldValue, Object newValue) {
			this.column=column;
			this.columnName = columnName;
			this.columnType=columnType;
			this.oldValue = oldValue;
			this.newValue = newValue;
		}

		public String getColumn() {
			return column;
		}

		public void setColumn(String column) {
			this.column = column;
		}

		public String getColumnName() {
			return columnName;
		}

		public void setColumnName(String columnName) {
			this.columnName = columnName;
		}

		public String getColumnType() {
			return columnType;
		}

		public void setColumnType(String columnType) {
			this.columnType = columnType;
		}

		public Object getOldValue() {
			return oldValue;
		}

		public void setOldValue(Object oldValue) {
			this.oldValue = oldValue;
		}

		public Object getNewValue() {
			return newValue;
		}

		public void setNewValue(Object newValue) {
			this.newValue = newValue;
		}


    }
}
