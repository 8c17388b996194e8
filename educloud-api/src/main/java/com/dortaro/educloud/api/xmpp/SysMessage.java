package com.dortaro.educloud.api.xmpp;

/**
 * A system message. It is sent with the subject "sys-msg", which XmsClient refuses for free-text
 * messages, and its text as the body.
 */
public class SysMessage {

	public static final String SUBJECT = "sys-msg";

	private String content;

	public SysMessage(String content) {
		this.content = content;
	}

	public String getSubject() {
		return SUBJECT;
	}

	@Override
	public String toString() {
		return content;
	}
}
