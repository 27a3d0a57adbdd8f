// Stand-in for the base mod: SelectTechniqueButtonMessage, with only what the mod calls.
package net.mcreator.jujutsucraft.network;

public class SelectTechniqueButtonMessage {
	protected SelectTechniqueButtonMessage() {
	}
	public static void handleButtonAction(net.minecraft.server.level.ServerPlayer serverPlayer, int iValue, int iValue2, int iValue3, int iValue4, java.util.HashMap<Object, Object> hashMap) {
	}
}
