package com.dortaro.educloud.api;

/**
 * 平台API异常对象<br>
 * <p>
 * <ul>
 * <li>API内部方法会抛出平台异常对象，API调用方需要针对异常进行处理</li>
 * <li>ApiException 被设计为级联异常对象，即ApiException可以通过cause获取导致异常的最原始的异常对象。</li>
 * <li>ApiException 包含一个errorCode成员，用于标识发生异常的类型。具体参见各个方法抛出的异常描述部分。</li>
 * <li>对于那些在文档中没有标注errorCode的异常，表示其错误码不表示特别含义，您只需要关注最原始的那个异常Throwable对象本身就行。</li>
 *  </ul>
 * </p>
 */
public class ApiException extends Exception {
	
	private static final long serialVersionUID = 998901901L;
	
	private static final String MSG_PREFIX = "ecapi-";
	
	// ErrorCode
	private int _errorCode;
	
	/**
	 * Zero shifted by any amount is still 0, so undefined errors print as "ecapi-0x0" in
	 * getMessage.
	 */
	public static final int ApiException 					=  (0  << 28); // 未定义的错误在此抛出
	// 0x01xx api http client
	public static final int BuildRequestException 			= 0x0101; // 建立http连接失败
	/**
	 * Codes in a group are offsets from the group's first code, e.g. 0x0101 + 0x01 = 0x0102 here.
	 */
	public static final int ConnectionException 			= (BuildRequestException + 0x01); // 初始化http连接失败
	public static final int GetOutputStreamException 		= (BuildRequestException + 0x02); // 获取输出流失败
	public static final int GetInputStreamException 		= (BuildRequestException + 0x03); // 读取输入流失败
	public static final int GetResponseCodeException 		= (BuildRequestException + 0x04); // 读取响应码失败
	public static final int GetErrorStreamException 		= (BuildRequestException + 0x05); // 读取错误流失败
	public static final int CreateRequestFactoryException 	= (BuildRequestException + 0x06); // 创建请求工厂类失败
	
	// 0x02xx rest api post request
	public static final int BuidPostRequestException 		= 0x0201; // 发送POST请求失败
	
	// 0x04xx tool ApiResponse
	public static final int GetContentException 				= 0x0401; // 获取内容信息失败
	
	// 0x05xx rest api resource Exception
	public static final int MissRequiredParameterException 	= 0x0501; // 资源请求缺少必须参数
	public static final int ResponseContentParseException 	= (MissRequiredParameterException + 0x01); // 响应内容解析失败
	
	// 0x06xx lss api Exception
	public static final int LssDriverException 				= 0x0601; // lss接口初始化失败
	public static final int LssParamInvalidException 		= (LssDriverException + 0x01); // lss请求参数无效
	public static final int LssJsonParseException 			= (LssDriverException + 0x02); // lss请求回复信息解析失败
	public static final int LssUnsupportedEncodingException = (LssDriverException + 0x03); // Unicode编码失败
	
	/**
	 * 构造平台异常对象，包含异常代码与Throwable对象<br>
	 * <p>开发者可以通过不同的错误代码确定异常的原因。</p>
	 * @param ErrorCode 异常代码
	 * @param cause Throwable对象
	 * @return 平台异常对象
	 */
	public static ApiException error(int ErrorCode, Throwable cause) {
		return new ApiException(ErrorCode, cause);
	}
	
	/**
	 * 构造平台异常对象，包含异常信息与异常代码<br>
	 * <p>开发者可以通过不同的错误代码确定异常的原因。</p>
	 * @param message 异常描述
	 * @param ErrorCode 异常代码
	 * @return 平台异常对象
	 */
	public static ApiException error(String message, int ErrorCode) {
		return new ApiException(message, ErrorCode);
	}
	
	/**
	 * 构造平台异常对象链，包含异常信息、异常代码与Throwable对象<br>
	 * <p>开发者可以通过不同的错误代码确定异常的原因。</p>
	 * @param message 异常描述
	 * @param ErrorCode 异常代码
	 * @param cause Throwable对象
	 * @return 平台异常对象
	 */
	public static ApiException cause(String message, int ErrorCode, Throwable cause) {
		return new ApiException(message, ErrorCode, cause);
	}
	
	/**
	 * 平台异常对象构造函数
	 * @param message
	 */
	public ApiException(String message) {
		this(message, ApiException);
	}
	
	/**
	 * 平台异常对象构造函数
	 * @param message
	 * @param ErrorCode
	 */
	public ApiException(String message, int ErrorCode) {
		super(message);
		_errorCode = ErrorCode;
	}

	/**
	 * 平台异常对象构造函数
	 * @param message
	 * @param cause
	 */
	public ApiException(String message, Throwable cause) {
		this(message, ApiException, cause);		
	}

	/**
	 * 平台异常对象构造函数
	 * @param message
	 * @param ErrorCode
	 * @param cause
	 */
	public ApiException(String message, int ErrorCode, Throwable cause) {
		super(message, cause);
		_errorCode = ErrorCode;
	}

	/**
	 * 平台异常对象构造函数
	 * @param cause
	 */
	public ApiException(Throwable cause) {
		// Cause-only construction: Throwable sets the message to the cause's toString(), or null
		// when the cause is null.
		this(ApiException, cause);
	}

	/**
	 * 平台异常对象构造函数
	 * @param ErrorCode
	 * @param cause
	 */
	public ApiException(int ErrorCode, Throwable cause) {
		super(cause);
		_errorCode = ErrorCode;
	}

	/**
	 * 获取异常对象的异常代码
	 * @return 异常代码
	 */
	public int getErrorCode() {
		return _errorCode;
	}

	/**
	 * 设置错误代码
	 * @param errorCode the error code
	 */
	public void setErrorCode(int errorCode) {
		// The code can be replaced after construction, so getMessage reflects whatever code was
		// set last.
		_errorCode = errorCode;	
	}
	
	/**
	 * 覆盖原异常描述。
	 * @return 添加ErrorCode  “ecapi-0x” 前缀的异常消息
	 */
	@Override
	public String getMessage() {
		// Example: code 0x0102 with message "timeout" gives "ecapi-0x102: timeout"; toHexString
		// drops leading zeros, and a null message is appended as "null".
		return new StringBuilder(MSG_PREFIX).append("0x").append(Integer.toHexString(_errorCode)).append(": ").append(super.getMessage()).toString();
	}
}
