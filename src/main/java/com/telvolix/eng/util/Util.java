package com.telvolix.eng.util;

public class Util {

	/**
	 * 
	 * @Title: isEmpty
	 * @Description: 判断字符串是否为NULL或空
	 * @param s
	 * @return
	 */
	public static boolean isEmpty(String s){
		// A string of only spaces counts as non-empty.
		if(s != null && !s.equals("")) return false;
		return true;
	}
	
	/**
	 * @Title: pathLastString
	 * @Description: url的路径中取最后一段（文件名）
		如http://localhost:8091/resource/images/eng/sample/logo.png
		则返回logo.png
	 * @param url String
	 * @return String
	 */
	public static String pathLastString(String url){
		if(url == null || url.equals("")) return null;
		// split drops trailing empty parts, so "a/logo.png/" also gives "logo.png"; input without
		// "/" returns unchanged.
		String[] arr = url.split("/");
		// Only slashes leave no last part.
		return arr.length == 0 ? null : arr[arr.length-1];
	}
	
	/**
	 * 
	 * @Title: NtoSpace
	 * @Description: 将NULL转换成空
	 * @param s
	 * @return
	 */
	public static String NtoSpace(String s){
		if(s == null) return "";
		return s;
	}
}
