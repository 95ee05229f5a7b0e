/*
 * True for any non-null string of length at least one, so " " counts as non-empty.
 */
package com.lc.ibps.base.core.util.string;

import org.springframework.util.StringUtils;

public class StringUtil {

    public static boolean isNotEmpty(String str) {
        return StringUtils.hasLength(str);
    }

}
