// Stand-in for the host platform: string checks, handed on to commons-lang3.
package kd.bos.dataentity.utils;

public class StringUtils {
	public static boolean equals(String a, String b) {
		return org.apache.commons.lang3.StringUtils.equals(a, b);
	}

	public static boolean isNotEmpty(String value) {
		return org.apache.commons.lang3.StringUtils.isNotEmpty(value);
	}

	public static boolean isBlank(String value) {
		return org.apache.commons.lang3.StringUtils.isBlank(value);
	}

	public static boolean isNotBlank(String value) {
		return org.apache.commons.lang3.StringUtils.isNotBlank(value);
	}
}
