/*
 * Drives bean lifecycle callbacks over a registry of beans grouped by type, with start delegating
 * to init.
 */
package com.ixtenix.talkingfriends.context;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.DisposableBean;

public abstract class AbstractAppContext implements AppContext {

	/**
	 * Outer keys keep insertion order, so callbacks run type by type in the order the types were
	 * added.
	 */
	private final Map<Class<?>, Map<String, Object>> beansByType = new LinkedHashMap<Class<?>, Map<String, Object>>();

	public void start() throws Exception {
		init();
	}

	@Override
	public void init() throws Exception {
		for (Map<String, Object> beanMap : beansByType.values()) {
			for (Object o : beanMap.values()) {
				if (o instanceof InitializingBean) {
					((InitializingBean) o).afterPropertiesSet();
				}
			}
		}
	}

	/**
	 * Each DisposableBean in the registry has destroy called once, in the same traversal order
	 * that init uses.
	 */
	@Override
	public void destroy() throws Exception {
		for (Map<String, Object> beanMap : beansByType.values()) {
			for (Object o : beanMap.values()) {
				if (o instanceof DisposableBean) {
					((DisposableBean) o).destroy();
				}
			}
		}
	}
}
