package com.meltatra.server.http.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Messages from a resource bundle, formatted with their arguments.
 */
public class ResUtil {
	private static ResUtil _default;

	private ResourceBundle _bundle;

	/**
	 * The bundle named after the object's class.
	 */
	public ResUtil(Object owner) {
		this(owner.getClass().getName());
	}

	private ResUtil(String bundleName) {
		_bundle = ResourceBundle.getBundle(bundleName);
	}

	public static synchronized ResUtil getDefaultResUtil() {
		if (_default == null)
			_default = new ResUtil(ResUtil.class.getName());
		return _default;
	}

	public String getProp(String key, Object... args) {
		return MessageFormat.format(_bundle.getString(key), args);
	}
}
