// Stand-in for the base mod: SelectTechnique2ButtonMessage, with only what the mod calls.
package net.mcreator.jujutsucraft.network;

public class SelectTechnique2ButtonMessage {
	protected SelectTechnique2ButtonMessage() {
	}
	public static void handleButtonAction(net.minecraft.server.level.ServerPlayer serverPlayer, int iValue, int iValue2, int iValue3, int iValue4, java.util.HashMap<Object, Object> hashMap) {
	}
}
