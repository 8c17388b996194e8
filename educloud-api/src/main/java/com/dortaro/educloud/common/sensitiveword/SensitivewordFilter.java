package com.dortaro.educloud.common.sensitiveword;

import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SensitivewordFilter {
	
	/**
	 * Any match type other than MinMatchType behaves as maximum matching.
	 */
	public static int MinMatchType = 0;
	public static int MaxMatchType = 9;
	
	private String replaceString = null;

	private HashMap sensitiveWordMap = null;
	
	public SensitivewordFilter(SensitivewordLib slib){
		replaceString = slib.getReplaceString();
		sensitiveWordMap = slib.getSensitiveWordMap();
	}
	
	/**
	 * Returns the length of the sensitive word starting at beginIndex, or 0 if none matches. Maximum
	 * matching gives the longest complete word, not the length of the walk past it.
	 * 
	 * @param text
	 * @param beginIndex
	 * @param matchType
	 * @return
	 */
	public int checkSensitiveWord(String text, int beginIndex, int matchType) {
		int matchFlag = 0;
		int wordLength = 0;
		char word = 0;
		Map nowMap = sensitiveWordMap;
		for (int i = beginIndex; i < text.length(); i++) {
			word = text.charAt(i);
			// Trie children are keyed by Character, because the char is boxed for the lookup.
			nowMap = (Map) nowMap.get(word);
			if (nowMap == null) {
				text = null;
				nowMap = null;
				break;
			}
			// find matching string
			matchFlag++;
			if ("1".equals(nowMap.get("isEnd"))) {
				wordLength = matchFlag;
				// Minimum matching stops at the shortest complete word; other types keep walking.
				if (MinMatchType == matchType) {
					break;
				}
			}
		}
		// If no word end was passed on the walk, a bare prefix counts as no match.
		return wordLength;
	}
	
	/**
	 * Collects the sensitive words found in the text.
	 * 
	 * @param text
	 * @param matchType
	 * @return
	 */
	public Set<String> getSensitiveWord(String text, int matchType) {
		Set<String> set = new HashSet<String>();
		int l = text.length();
		int i = 0;
		while (i < l) {
			int len = checkSensitiveWord(text, i, matchType);
			if (len > 0) {
				set.add(text.substring(i, i + len));
				// Jump past the match, so words starting inside it are not reported.
				i = i + len;
				continue;
			}
			i++;
		}
		text = null;
		return set;
	}
	
	/**
	 * Replaces each sensitive word in the text with the replacement characters.
	 * 
	 * @param text
	 * @param matchType
	 * @return
	 */
	public String replaceSensitiveWord(String text, int matchType) {
		int l = text.length();
		int i = 0;
		while (i < l) {
			int len = checkSensitiveWord(text, i, matchType);
			if (len > 0) {
				StringBuffer sb = new StringBuffer();
				sb.append(text.substring(0, i));
				// The replacement has the same length as the match, so i and l stay valid.
				// replaceString must be at least len characters long.
				sb.append(replaceString.substring(0, len));
				sb.append(text.substring(i + len));
				text = sb.toString();
				i = i + len;
				continue;
			}
			i++;
		}
		return text;
	}
	
	public static void main(String[] args) throws Exception {
		
		LineNumberReader reader = null;
		long l0 = System.currentTimeMillis();
		SensitivewordLib sl = new SensitivewordLib();
		reader = new LineNumberReader(
				new InputStreamReader(SensitivewordFilter.class.getResourceAsStream("/sensitiveword.txt"),"utf-8"));
		String word = null;
		while ((word = reader.readLine()) != null) {
			if (!"".equals(word.trim())) {
				sl.add(word);      
			}
		}
		sl.build();
		SensitivewordFilter sf = new SensitivewordFilter(sl);
		System.out.println(" load="+(System.currentTimeMillis()-l0));
		String text = "";
		long l1 = System.currentTimeMillis();
		String new_text = sf.replaceSensitiveWord(text, SensitivewordFilter.MaxMatchType);
		System.out.println(" time="+(System.currentTimeMillis()-l1));
		System.out.println("o="+text+"\nn="+new_text);
	}
}
