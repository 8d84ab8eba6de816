/*
 * Keeps one shared instance per class name, created on first request through the class's
 * no-argument constructor and reused afterwards. Creation uses a check, lock, recheck sequence on
 * the cache itself, so two threads never build the same class twice.
 */
package com.ai.aif.msgframe.common.util;

import java.util.concurrent.ConcurrentHashMap;

public class ObjectInstanceLoaderHelper {
	private static final ConcurrentHashMap<String, Object> CLASS_CACHE = new ConcurrentHashMap<String, Object>();

	@SuppressWarnings("rawtypes")
	public static Object getCacheObjectByClassName(String className)
			throws ClassNotFoundException, InstantiationException,
			IllegalAccessException {
		Object obj = null;
		if (!CLASS_CACHE.containsKey(className)) {
			synchronized (CLASS_CACHE) {
				if (!CLASS_CACHE.containsKey(className)) {
					Class clz = Class.forName(className);
					obj = clz.newInstance();
					CLASS_CACHE.put(className, obj);
				}
				obj = CLASS_CACHE.get(className);
			}
		} else {
			obj = CLASS_CACHE.get(className);
		}
		return obj;
	}
}
