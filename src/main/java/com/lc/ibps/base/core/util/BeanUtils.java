/*
 * Thin wrappers over Spring's ObjectUtils emptiness test; isNotEmpty is its exact negation for
 * every input.
 */
package com.lc.ibps.base.core.util;

import org.springframework.util.ObjectUtils;

public class BeanUtils {

    /**
     * 空：null，或空的字符串、集合、Map、数组。
     */
    public static boolean isEmpty(Object obj) {
        return ObjectUtils.isEmpty(obj);
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }

}
