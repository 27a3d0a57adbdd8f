// Stand-in for Minecraft: Util, with only what the mod calls.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

public class Util {
	private static ExecutorService backgroundExecutor;

	protected Util() {
	}

	/** getMillis: milliseconds of a monotonic clock. */
	public static long m_137550_() {
		return System.nanoTime() / 1000000L;
	}

	/** backgroundExecutor */
	public static synchronized ExecutorService m_183992_() {
		if (backgroundExecutor == null) {
			backgroundExecutor = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "Worker-Main");
				t.setDaemon(true);
				return t;
			});
		}
		return backgroundExecutor;
	}

	/** memoize: remembers each argument's result. */
	public static <T, R> Function<T, R> m_143827_(Function<T, R> function) {
		Map<T, R> cache = new ConcurrentHashMap<>();
		return key -> cache.computeIfAbsent(key, function);
	}
}
