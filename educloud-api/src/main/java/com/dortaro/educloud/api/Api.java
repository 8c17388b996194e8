package com.dortaro.educloud.api;

/**
 * Api基本信息
 */
public final class Api {

	/**
	 * Fixed identity values exposed only through the static getters below; the class holds no
	 * other state.
	 */
	private static final String apiName = "EC-API";
	private static final String version = "1.0.0";
	private static final String provider = "Dortaro Ltd.";
	
	/**
	 * 获取API名称
	 * @return api名称
	 */
	public static String getApiname() {
		return apiName;
	}
	
	/**
	 * 获取API版本号
	 * @return 版本号
	 */
	public static String getVersion() {
		return version;
	}
	
	/**
	 * 获取API提供商
	 * @return 提供商名称
	 */
	public static String getProvider() {
		return provider;
	}
}
