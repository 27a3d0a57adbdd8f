// Stand-in for Minecraft: Input, with only what the mod calls.
package net.minecraft.client.player;

public class Input {
	protected Input() {
	}
	public float f_108567_;

	public float f_108566_;

	public boolean f_108568_;

	public boolean f_108569_;

	public boolean f_108570_;

	public boolean f_108571_;

	public boolean f_108572_;

	public boolean f_108573_;
}
