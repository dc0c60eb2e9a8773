// Stand-in for the host platform: no language packs, so each text is its default.
package kd.bos.dataentity.resource;

public class ResManager {
	public static String loadKDString(String text, String key, String project) {
		return text;
	}
}
