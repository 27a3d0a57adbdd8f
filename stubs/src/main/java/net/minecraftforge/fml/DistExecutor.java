// Stand-in for Forge: DistExecutor, runs code only on a given physical side (FMLEnvironment.dist, the client here).
package net.minecraftforge.fml;

import java.util.concurrent.Callable;
import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

public final class DistExecutor {
	private DistExecutor() {
	}

	public static <T> T unsafeCallWhenOn(Dist dist, Supplier<Callable<T>> toRun) {
		if (dist != FMLEnvironment.dist)
			return null;
		try {
			return toRun.get().call();
		} catch (RuntimeException e) {
			// A RuntimeException from the callable passes through unwrapped here, unlike Forge,
			// which wraps every exception in a new RuntimeException.
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void unsafeRunWhenOn(Dist dist, Supplier<Runnable> toRun) {
		if (dist == FMLEnvironment.dist)
			toRun.get().run();
	}

	public static void safeRunWhenOn(Dist dist, Supplier<SafeRunnable> toRun) {
		if (dist == FMLEnvironment.dist)
			toRun.get().run();
	}

	public interface SafeReferent {
	}

	public interface SafeRunnable extends SafeReferent, Runnable, java.io.Serializable {
	}

	public interface SafeCallable<T> extends SafeReferent, Callable<T>, java.io.Serializable {
	}

	public interface SafeSupplier<T> extends SafeReferent, Supplier<T>, java.io.Serializable {
	}
}
