/*
 * Builds a word list with a word that is a prefix of another ("bad" and "badword"). The tests
 * check that the minimum match stops at the shortest word and the maximum match at the longest,
 * which changes the lengths, the words found and the replacements.
 */
package com.dortaro.educloud.common.sensitiveword;

import static org.junit.Assert.assertEquals;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class SensitivewordFilterTest {

	private SensitivewordFilter filter() {
		SensitivewordLib lib = new SensitivewordLib();
		lib.add("bad");
		lib.add("badword");
		lib.add("ugly");
		lib.build();
		return new SensitivewordFilter(lib);
	}

	@Test
	public void findsAndReplacesWordsInBothMatchTypes() {
		SensitivewordFilter f = filter();
		String text = "a badwords and ugly bat";
		// At index 2, min mode stops after "bad" and gives 3; max mode goes on to "badword" and
		// gives 7.
		assertEquals(3, f.checkSensitiveWord(text, 2, SensitivewordFilter.MinMatchType));
		assertEquals(7, f.checkSensitiveWord(text, 2, SensitivewordFilter.MaxMatchType));
		// "bat" shares a prefix but is no word.
		assertEquals(0, f.checkSensitiveWord(text, 20, SensitivewordFilter.MaxMatchType));
		// A longer word's prefix past the last complete word is not part of the match.
		assertEquals(3, f.checkSensitiveWord("badw", 0, SensitivewordFilter.MaxMatchType));
		assertEquals("a ***wo", f.replaceSensitiveWord("a badwo", SensitivewordFilter.MaxMatchType));

		assertEquals(new TreeSet<>(Set.of("bad", "ugly")),
				new TreeSet<>(f.getSensitiveWord(text, SensitivewordFilter.MinMatchType)));
		assertEquals(new TreeSet<>(Set.of("badword", "ugly")),
				new TreeSet<>(f.getSensitiveWord(text, SensitivewordFilter.MaxMatchType)));

		// Each match is starred over its own length: "bad" gets three stars in min mode, "badword"
		// seven in max mode and "ugly" four.
		assertEquals("a ***words and **** bat", f.replaceSensitiveWord(text, SensitivewordFilter.MinMatchType));
		assertEquals("a *******s and **** bat", f.replaceSensitiveWord(text, SensitivewordFilter.MaxMatchType));
	}

	@Test
	public void mainLoadsTheShippedWordList() throws Exception {
		// Only checks that main runs without throwing on the word list it loads.
		SensitivewordFilter.main(new String[0]);
	}
}
