package com.dortaro.educloud.common.sensitiveword;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The word list of SensitivewordFilter. Words are collected with add, then build turns them into a
 * trie: each level maps a Character to the next level, and "isEnd" is "1" where a word ends.
 */
public class SensitivewordLib {

	private Set<String> words = new HashSet<String>();

	private HashMap sensitiveWordMap = new HashMap();

	private String replaceString = "";

	public void add(String word) {
		words.add(word.trim());
	}

	public void build() {
		HashMap root = new HashMap();
		int longest = 0;
		for (String word : words) {
			Map nowMap = root;
			for (int i = 0; i < word.length(); i++) {
				Character c = word.charAt(i);
				Map next = (Map) nowMap.get(c);
				if (next == null) {
					next = new HashMap();
					next.put("isEnd", "0");
					nowMap.put(c, next);
				}
				nowMap = next;
			}
			nowMap.put("isEnd", "1");
			longest = Math.max(longest, word.length());
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < longest; i++) {
			sb.append('*');
		}
		sensitiveWordMap = root;
		replaceString = sb.toString();
	}

	public HashMap getSensitiveWordMap() {
		return sensitiveWordMap;
	}

	public String getReplaceString() {
		return replaceString;
	}
}
