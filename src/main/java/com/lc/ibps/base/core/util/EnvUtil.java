/*
 * Reads typed settings from one shared Spring StandardEnvironment, converting the found string to
 * the requested type or returning defaultValue when the key is absent.
 */
package com.lc.ibps.base.core.util;

import org.springframework.core.env.Environment;
import org.springframework.core.env.StandardEnvironment;

public class EnvUtil {

    /**
     * 配置来源：JVM 系统属性，其次环境变量。
     */
    private static final Environment ENVIRONMENT = new StandardEnvironment();

    public static <T> T getProperty(String key, Class<T> type, T defaultValue) {
        return ENVIRONMENT.getProperty(key, type, defaultValue);
    }

}
