/*
 * Applies string key/value pairs to a bean through its public one-argument setters found by
 * reflection.
 */
package com.ai.aif.msgframe.common.util;

import java.lang.reflect.Method;
import java.util.Map;

public final class RocketMqUtil {

    private RocketMqUtil() {
    }

    /**
     * 通过setter把参数设置到对象上，如 sendMsgTimeout=3000 调用 setSendMsgTimeout(3000)
     */
    public static void map2Object(Map<String, String> map, Object bean) throws Exception {
        // A null map is a no-op; otherwise entries are applied in map order, and a failure stops
        // midway with earlier setters already applied.
        if (map == null) {
            return;
        }
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // Only the first letter is upper-cased, so timeout becomes setTimeout; an empty key
            // throws StringIndexOutOfBoundsException.
            String setter = "set" + Character.toUpperCase(entry.getKey().charAt(0)) + entry.getKey().substring(1);
            // Returns the first public one-argument method with that name, so with overloaded
            // setters the choice depends on getMethods order.
            Method method = findSetter(bean.getClass(), setter);
            if (method == null) {
                throw new IllegalArgumentException("找不到参数" + entry.getKey() + "的设置方法");
            }
            Class<?> type = method.getParameterTypes()[0];
            String value = entry.getValue();
            Object arg;
            // Only int, long and boolean types are converted. Bad numeric text throws
            // NumberFormatException. Boolean.valueOf yields true only for "true" in any case. Any
            // other type gets the raw string, which the setter must accept.
            if (type == int.class || type == Integer.class) {
                arg = Integer.valueOf(value);
            } else if (type == long.class || type == Long.class) {
                arg = Long.valueOf(value);
            } else if (type == boolean.class || type == Boolean.class) {
                arg = Boolean.valueOf(value);
            } else {
                arg = value;
            }
            method.invoke(bean, arg);
        }
    }

    private static Method findSetter(Class<?> clazz, String name) {
        for (Method method : clazz.getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == 1) {
                return method;
            }
        }
        return null;
    }
}
