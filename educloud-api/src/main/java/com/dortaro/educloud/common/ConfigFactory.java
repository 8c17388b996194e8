package com.dortaro.educloud.common;

import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of the library. A JVM system property of the same name wins; otherwise the value comes
 * from the file /ecapi.properties on the classpath. A key found in neither gives null.
 */
public final class ConfigFactory {

	private static final Properties props = new Properties();

	static {
		try (InputStream in = ConfigFactory.class.getResourceAsStream("/ecapi.properties")) {
			if (in != null)
				props.load(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private ConfigFactory() {
	}

	public static String getProperty(String key) {
		String val = System.getProperty(key);
		return val != null ? val : props.getProperty(key);
	}
}
