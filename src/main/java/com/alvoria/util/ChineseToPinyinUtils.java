/*
 * Builds an uppercase pinyin key from a string. Characters up to 255 pass through, with a-z
 * uppercased, and every other character takes its first pinyin reading from pinyin4j.
 */
package com.alvoria.util;

import net.sourceforge.pinyin4j.PinyinHelper;

public class ChineseToPinyinUtils {
	
	public static String chineseToPinyinString(String chineseStr){
		StringBuffer pinyinSbf = new StringBuffer();
		if(chineseStr!=null&&chineseStr.length()>0){
			for(int i=0;i<chineseStr.length();i++){
				char c = chineseStr.charAt(i);
				//ascall属于0-255  0-127为英文
				if(c>=0&&c<=255){
					
					if(c>='a'&&c<='z') //a-z转化
						pinyinSbf.append((char)(c-32));
					else
						pinyinSbf.append(c);
				}
			   else{
				   String pinyinStrArray[] = PinyinHelper.toHanyuPinyinStringArray(c);
				   
				   if(pinyinStrArray!=null&&pinyinStrArray.length>0){
					   // The last character of a reading is its tone digit, so e.g. zhong1 becomes
					   // ZHONG; a character with no reading adds nothing.
					   pinyinSbf.append(pinyinStrArray[0].substring(0, pinyinStrArray[0].length()-1).toUpperCase());
				   }
				   	
			   }
			}
		}
		return pinyinSbf.toString();
	}
}
