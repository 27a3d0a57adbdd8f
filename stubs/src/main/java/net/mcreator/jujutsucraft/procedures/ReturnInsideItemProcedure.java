// Stand-in for the base mod: ReturnInsideItemProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class ReturnInsideItemProcedure {
	protected ReturnInsideItemProcedure() {
	}

	public static net.minecraft.world.item.ItemStack execute(net.minecraft.world.entity.Entity entity) {
		return net.minecraft.world.item.ItemStack.f_41583_;
	}
}
