// Stand-in for Forge: ParallelDispatchEvent, a setup event whose enqueued work runs on the main thread after every listener.
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public class ParallelDispatchEvent extends Event implements IModBusEvent {
	private final List<Runnable> work = new ArrayList<>();

	public ParallelDispatchEvent() {
	}

	public CompletableFuture<Void> enqueueWork(Runnable runnable) {
		CompletableFuture<Void> done = new CompletableFuture<>();
		work.add(() -> {
			try {
				runnable.run();
				done.complete(null);
			} catch (Throwable t) {
				done.completeExceptionally(t);
			}
		});
		return done;
	}

	public <T> CompletableFuture<T> enqueueWork(Supplier<T> supplier) {
		CompletableFuture<T> done = new CompletableFuture<>();
		work.add(() -> {
			try {
				done.complete(supplier.get());
			} catch (Throwable t) {
				done.completeExceptionally(t);
			}
		});
		return done;
	}

	/** Stand-in hook: runs the work enqueued so far, in order (the mod loader calls it after the post). */
	public void runEnqueuedWork() {
		List<Runnable> now = new ArrayList<>(work);
		work.clear();
		for (Runnable r : now)
			r.run();
	}
}
