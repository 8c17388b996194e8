package com.dortaro.educloud.api.xmpp;

/**
 * Makes free text safe to carry in an XMPP message body.
 */
public final class CharReplace {

	private CharReplace() {
	}

	/**
	 * Characters that XML 1.0 does not allow (control characters other than tab, line feed and
	 * carriage return, lone surrogates, U+FFFE and U+FFFF) would break the XMPP stream, so each is
	 * replaced by a space. Markup characters are left to the packet's own escaping.
	 */
	public static String replaceSpecialChar(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			boolean ok = c == '\t' || c == '\n' || c == '\r' || (c >= 0x20 && c <= 0xFFFD);
			if (Character.isHighSurrogate(c) && i + 1 < text.length()
					&& Character.isLowSurrogate(text.charAt(i + 1))) {
				sb.append(c).append(text.charAt(++i));
				continue;
			}
			if (Character.isSurrogate(c))
				ok = false;
			sb.append(ok ? c : ' ');
		}
		return sb.toString();
	}
}
