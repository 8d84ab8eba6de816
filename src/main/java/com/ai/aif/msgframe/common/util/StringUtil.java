/*
 * Splits a string into consecutive pieces of a fixed length, with a main method that prints a
 * sample text and its 10-character pieces.
 */
package com.ai.aif.msgframe.common.util;

public class StringUtil {
	/**
	 * 将字符串str按照长度len进行拆分，返回字符串数组
	 * 
	 * @param str
	 *            需要拆分的字符串
	 * @param len
	 *            每段的字符个数
	 * @return 拆分后的字符串数组，str为空时返回null
	 */
	public static String[] stringSpilt(String str, int len) {
		if (null == str || StringUtils.isBlank(str)) {
			return null;
		}
		// Example: length 25 and len 10 give ceil(2.5) = 3 pieces of 10, 10 and 5 characters; only
		// the last piece can be shorter.
		int splitNum = (int) Math.ceil((float) str.length() / (float) len); // 根据字符串长度和len算出需要拆分string的个数
		String subs[] = new String[splitNum]; // 需要返回的字符串数组
		int endIndex = len; // 本次字符串截取的结束位置，也是剩余字符串的开始位置
		// Each pass cuts the head off str and keeps the rest, shrinking endIndex for a final short
		// piece.
		for (int i = 0; i < subs.length && str.length() > 0;) {
			if (str.length() < endIndex) {
				endIndex = str.length();
			}
			subs[i] = str.substring(0, endIndex);
			str = str.substring(endIndex);
			i++;
		}
		return subs;
	}

	public static void main(String[] args) {

		String str = "下面来介绍将小数值舍入为整数的几个方法当配置文件发生变化时，从amber回调函数中获取新的配置信息，根据新的配置信息进行一个新的初始化，"
				+ "待初始化完成，直接使用新的初始化信息替换之前的初始化信息，然后关闭之前的初始化占用的资源回"
				+ "大于等于参数x的最小整数,即对浮点数向上 number 参数是一个数值表达式。 返回值为大于或等于其数字参数的最小整数值。 适用于:Math 对象 (JavaScript) "
				+ "要求 在以下是常见编程语言中的常用代码,用于向上取整数计算,返回的是大于或等于函数参数的数值";
		System.out.println(str);
		String array[] = StringUtil.stringSpilt(str, 10);
		for (int i = 0; i < array.length; i++) {
			System.out.println(array[i]);
		}
	}
}
