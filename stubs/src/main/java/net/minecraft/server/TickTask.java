// Stand-in for Minecraft: TickTask, with only what the mod calls.
package net.minecraft.server;

public class TickTask implements Runnable {
	private Runnable standInRunnable;

	public TickTask(int tick, Runnable runnable) {
		this.standInRunnable = runnable;
	}

	@Override
	public void run() {
		if (standInRunnable != null)
			standInRunnable.run();
	}

	protected TickTask() {
	}
}
