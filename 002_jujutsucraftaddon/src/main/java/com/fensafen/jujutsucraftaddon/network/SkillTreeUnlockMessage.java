/*
 * Asks the server to unlock one skill-tree node; the server checks the skill-tree game rule, works
 * out the player's unspent points and lets SkillTreeData decide whether the node can be unlocked.
 * When it can, the node id is added to the serialized set in the player capability, synced, and
 * confirmed to the player.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.util.SkillNode;
import com.fensafen.jujutsucraftaddon.util.SkillTreeData;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class SkillTreeUnlockMessage {

    private final String nodeId;

    public SkillTreeUnlockMessage(String nodeId) {
        this.nodeId = nodeId;
    }

    public static void encode(SkillTreeUnlockMessage message, FriendlyByteBuf buffer) {
        buffer.m_130070_(message.nodeId);
    }

    public static SkillTreeUnlockMessage decode(FriendlyByteBuf buffer) {
        return new SkillTreeUnlockMessage(buffer.m_130277_());
    }

    public static void handle(SkillTreeUnlockMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }

            if (!player.m_284548_().m_46469_().m_46207_(JujutsucraftaddonModGameRules.JJKU_SKILL_TREE_ENABLED)) {
                player.m_5661_(Component.m_237113_("§c\u26D3 The skill tree is locked. (jjkuSkillTreeEnabled = false)"), true);
                return;
            }

            // If the capability is absent, a fresh default instance is read, so points and
            // unlocked nodes come from defaults.
            JujutsucraftaddonModVariables.PlayerVariables cap = player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
            Set<String> unlocked = SkillTreeData.parseUnlocked(cap.skillTreeNodes);
            // Unknown node ids end the request silently, with no message.
            SkillNode node = SkillTreeData.getNode(message.nodeId);
            if (node == null) {
                return;
            }

            // getInt returns 0 when the key is absent, so players without bonus points get none.
            int bonusSP = player.getPersistentData().m_128451_("jjku_bonus_sp");
            // Points are level plus five per rebirth level plus bonus, minus points already spent:
            // Level 10, rebirthLevel 2, bonus 3 and 12 spent give 10 + 10 + 3 - 12 = 11.
            int availableSP = (int) (cap.Level + cap.rebirthLevel * 5) + bonusSP - SkillTreeData.totalSpentSP(unlocked);
            // A refused unlock returns without a message.
            if (!SkillTreeData.canUnlock(node, unlocked, availableSP)) {
                return;
            }

            // The node is added to the parsed set, and the whole set is then serialized back,
            // replacing the stored string; the message below is sent even if the capability is
            // absent and nothing is written.
            unlocked.add(node.id());
            player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(variables -> {
                variables.skillTreeNodes = SkillTreeData.serialize(unlocked);
                variables.syncPlayerVariables(player);
            });
            player.m_5661_(Component.m_237113_("§aUnlocked: " + node.name()), true);
        });
        context.setPacketHandled(true);
    }
}
