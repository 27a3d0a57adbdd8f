// Stand-in for Minecraft's logging helper: LogUtils, with only what the mod calls.
package com.mojang.logging;

public class LogUtils {
	protected LogUtils() {
	}
	public static org.slf4j.Logger getLogger() {
		return null;
	}
}
