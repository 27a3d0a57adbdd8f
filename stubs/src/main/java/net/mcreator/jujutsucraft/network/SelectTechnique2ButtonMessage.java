// Stand-in for the base mod: SelectTechnique2ButtonMessage, with only what the mod calls.
package net.mcreator.jujutsucraft.network;

public class SelectTechnique2ButtonMessage {
	protected SelectTechnique2ButtonMessage() {
	}
	public static void handleButtonAction(net.minecraft.world.entity.player.Player entity, int buttonID, int x, int y, int z, java.util.HashMap<String, String> textstate) {
	}
}
