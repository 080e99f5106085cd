/*
 * Emptiness checks for any Collection where null counts as empty, so isNotEmpty(null) is false.
 */
package com.teltenor.framework.core.kit.collection;

import java.util.Collection;

/**
 * 集合工具
 */
public class ListUtil {

    private ListUtil() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }
}
