package com.dortaro.educloud.codec;

/**
 * Raised by the resource encoders and decoders.
 */
public class CodecException extends Exception {

	private static final long serialVersionUID = 1L;

	public CodecException(String message) {
		super(message);
	}

	public CodecException(Throwable cause) {
		super(cause);
	}
}
