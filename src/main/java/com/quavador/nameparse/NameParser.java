package com.quavador.nameparse;

import com.quavador.nameparse.utils.DataResource;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Picks the person's name(s) out of a contact entry such as "北京张三丰经理" or "Tom (office)".
 * <p>
 * A run of Chinese characters loses a leading city name; it is a name when it starts with a
 * surname (compound surnames first), and then the surname with at most two following characters
 * is kept, the rest counting as additional information. A run of up to four characters without a
 * known surname is kept whole (nick names). A Latin word is a name when it is a known English
 * given name or pinyin syllable.
 * </p>
 * <p>
 * parser returns the names separated by ",", each Chinese one written "surname;first name"; when
 * no name is found, the entry's letters and Chinese characters themselves.
 * </p>
 */
public class NameParser {

	private static final int MAX_FIRSTNAME = 2;
	private static final int MAX_NICKNAME = 4;

	private static DataResource sData;

	private static synchronized DataResource data() {
		if (sData == null) {
			sData = new DataResource();
		}
		return sData;
	}

	public static String parser(String input) {
		if (input == null) {
			return "";
		}
		ParsingNameStringItem item = parseNameString(input);
		Set<String> names = new LinkedHashSet<String>();
		for (NameInfo info : item.nameList) {
			names.add(info.surname.length() > 0 ? info.surname + ";" + info.firstname : info.firstname);
		}
		for (NameInfo info : item.nameListEn) {
			names.add(info.firstname);
		}
		if (names.isEmpty()) {
			return item.addinfo;
		}
		StringBuilder sb = new StringBuilder();
		for (String name : names) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(name);
		}
		return sb.toString();
	}

	/**
	 * Releases the dictionaries; the next parser call loads them again.
	 */
	public static synchronized void destroy() {
		if (sData != null) {
			sData.clear();
			sData = null;
		}
	}

	private static ParsingNameStringItem parseNameString(String input) {
		DataResource dict = data();
		List<NameInfo> names = new ArrayList<NameInfo>();
		List<NameInfo> namesEn = new ArrayList<NameInfo>();
		StringBuilder kept = new StringBuilder();
		int i = 0;
		int n = input.length();
		while (i < n) {
			char c = input.charAt(i);
			int end = i;
			if (isChinese(c)) {
				while (end < n && isChinese(input.charAt(end))) {
					end++;
				}
				String run = input.substring(i, end);
				kept.append(run);
				NameInfo info = parseChinese(dict, run, i);
				if (info != null) {
					names.add(info);
				}
			} else if (isLatin(c)) {
				while (end < n && isLatin(input.charAt(end))) {
					end++;
				}
				String word = input.substring(i, end);
				kept.append(word);
				if (dict.isIn("englishname", word.toLowerCase(Locale.ENGLISH))) {
					namesEn.add(new NameInfo("", word, i, end - 1, 1, 1, null));
				}
			} else {
				end = i + 1;
			}
			i = end;
		}
		return new ParsingNameStringItem(names, namesEn, kept.toString());
	}

	private static NameInfo parseChinese(DataResource dict, String run, int offset) {
		String text = run;
		int begin = offset;
		String city = prefixIn(dict, "cityname", text, text.length() - 1);
		if (city != null) {
			text = text.substring(city.length());
			begin += city.length();
		}
		String surname = prefixIn(dict, "surname", text, Math.min(2, text.length() - 1));
		if (surname != null) {
			String rest = text.substring(surname.length());
			String firstname = rest.substring(0, Math.min(MAX_FIRSTNAME, rest.length()));
			String addinfo = rest.length() > firstname.length() ? rest.substring(firstname.length()) : null;
			return new NameInfo(surname, firstname, begin, begin + surname.length() + firstname.length() - 1,
					0, 1, addinfo);
		}
		if (text.length() <= MAX_NICKNAME) {
			return new NameInfo("", text, begin, begin + text.length() - 1, 0, 0, null);
		}
		return null;
	}

	/**
	 * The longest prefix of text (at most maxLen characters) that the given dictionary holds.
	 */
	private static String prefixIn(DataResource dict, String src, String text, int maxLen) {
		for (int len = maxLen; len >= 1; len--) {
			String prefix = text.substring(0, len);
			if (dict.isIn(src, prefix)) {
				return prefix;
			}
		}
		return null;
	}

	private static boolean isChinese(char c) {
		return c >= '\u4e00' && c <= '\u9fa5';
	}

	private static boolean isLatin(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}
}
