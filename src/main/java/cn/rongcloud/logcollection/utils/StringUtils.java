/*
 * Tells whether a string holds any Han-script code point, such as a Chinese character.
 */
package cn.rongcloud.logcollection.utils;

public class StringUtils {

    // 是否含有中文字符
    public static boolean isCNChar(String str) {
        return str.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN);
    }
}
