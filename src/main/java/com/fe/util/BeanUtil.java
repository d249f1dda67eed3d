package com.fe.util;

import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;

/**
 * Copies the values of a map, as the pages send it, to the properties of the same names of a bean.
 */
public class BeanUtil {

	public void convertPropertiesToBean(Map properties, Object bean) throws Exception {
		BeanUtils.populate(bean, properties);
	}
}
