package com.alvoria.util;

import com.alvoria.view.KaixinConstValues;

import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

	private static final Pattern AT_PATTERN = Pattern.compile("@([0-9]+)\\(#(\\S+?)#\\)");

	/**
	 * 截取[start, end)之间的字符，被截短时加上suffix；s为null时返回""
	 */
	public static String substring(String s, int start, int end, String suffix) {
		if (s == null) {
			return "";
		}
		if (s.length() <= end) {
			return s.substring(Math.min(start, s.length()));
		}
		return s.substring(start, end) + (suffix == null ? "" : suffix);
	}

	/**
	 * 是否含有汉字
	 */
	public static boolean isContainChinese(String s) {
		if (s == null) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= '\u4e00' && c <= '\u9fa5') {
				return true;
			}
		}
		return false;
	}

	/**
	 * query的字符是否依次出现在target中（例如"ZS"匹配"ZHANGSAN"）
	 */
	public static boolean isFuzzyMatch(String query, String target) {
		if (query == null || target == null) {
			return false;
		}
		int pos = 0;
		for (int i = 0; i < query.length(); i++) {
			pos = target.indexOf(query.charAt(i), pos);
			if (pos < 0) {
				return false;
			}
			pos++;
		}
		return true;
	}

	/**
	 * 把文字中的"@uid(#名字#)"换成用户链接 [|s|]@名字[|m|]uid[|m|]0[|e|]
	 */
	public static String processTextForAt(String text) {
		if (text == null) {
			return "";
		}
		Matcher m = AT_PATTERN.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(KaixinConstValues.KXLINK_S_SYMBOL + "@" + m.group(2)
					+ KaixinConstValues.KXLINK_M_SYMBOL + m.group(1) + KaixinConstValues.KXLINK_M_SYMBOL
					+ KaixinConstValues.KXLINK_TYPE_USER + KaixinConstValues.KXLINK_E_SYMBOL));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * 字符串的MD5，小写十六进制
	 */
	public static String MD5Encode(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
