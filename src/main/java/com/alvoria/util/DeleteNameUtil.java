/*
 * Strips display names from mentions: each @digits(#name#) match becomes its @digits part, e.g.
 * "hi @12(#x#)!" becomes "hi @12!".
 */
package com.alvoria.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeleteNameUtil {
	
	private static final String AT_FRIEND_REGEX = "(@[0-9]+)\\(\\#(\\S+?)\\#\\)";

	public static String transferAtFriend(String content) {
		StringBuffer sb = new StringBuffer();
		Pattern pattern = Pattern.compile(AT_FRIEND_REGEX);
		Matcher matcher = pattern.matcher(content);
		int endIndex = 0;
		while (matcher.find()) {
			int startIndex = matcher.start();
			sb.append(content.substring(endIndex, startIndex));
			endIndex = matcher.end();
			sb.append(matcher.group(1));
		}
		
		// Copies the tail after the last match, or the whole string when nothing matched.
		sb.append(content.substring(endIndex, content.length()));
		return sb.toString();
	}
}
