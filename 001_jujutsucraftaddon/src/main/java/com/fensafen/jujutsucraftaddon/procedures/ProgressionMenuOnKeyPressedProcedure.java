/*
 * Opens a profession-specific screen when the progression key is handled. Players whose addon
 * Profession string is "Blacksmith" get the Elements menu, and "Warrior" players get the SkillTree
 * menu, but only while the JJKU_SKILL_TREE_ENABLED game rule is on. Each branch builds an
 * anonymous MenuProvider and hands it to Forge's NetworkHooks.openScreen, which opens the menu on
 * the server and sends the given block position to the client. Any other profession, a non-server
 * player or a null entity does nothing.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.world.inventory.ElementsMenu;
import com.fensafen.jujutsucraftaddon.world.inventory.SkillTreeMenu;

import io.netty.buffer.Unpooled;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.network.NetworkHooks;

public class ProgressionMenuOnKeyPressedProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null)
            return;
        // If the capability is missing, the lookup falls back to a fresh default PlayerVariables
        // instead of failing, so the profession comparison still runs against that default.
        if (entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables()).Profession.equals("Blacksmith")) {
            if (entity instanceof ServerPlayer player) {
                // Rounds the double coordinates down to the containing block. The same position is
                // written into the server-side menu buffer and passed to openScreen for the
                // client's copy of the menu.
                BlockPos _bpos = BlockPos.m_274561_(x, y, z);
                NetworkHooks.openScreen(player, new MenuProvider() {
                    @Override
                    public Component m_5446_() {
                        return Component.m_237113_("Elements");
                    }

                    @Override
                    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
                        return new ElementsMenu(id, inventory, new FriendlyByteBuf(Unpooled.buffer()).m_130064_(_bpos));
                    }
                }, _bpos);
            }
        } else if (entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables()).Profession.equals("Warrior")) {
            // The game-rule check only runs for a server player standing in a ServerLevel. When
            // the rule is off, a red message shows in the action bar (the true argument) and the
            // method returns before any screen opens.
            if (entity instanceof ServerPlayer serverPlayerSkillTree && serverPlayerSkillTree
                    .m_9236_() instanceof ServerLevel serverLevelSkillTree
                    && !serverLevelSkillTree.m_46469_().m_46207_(JujutsucraftaddonModGameRules.JJKU_SKILL_TREE_ENABLED)) {
                serverPlayerSkillTree.m_5661_(Component.m_237113_("§c⛓ The skill tree is disabled. (jjkuSkillTreeEnabled = false)"),
                        true);
                return;
            }
            if (entity instanceof ServerPlayer player) {
                BlockPos _bpos = BlockPos.m_274561_(x, y, z);
                NetworkHooks.openScreen(player, new MenuProvider() {
                    @Override
                    public Component m_5446_() {
                        return Component.m_237113_("SkillTree");
                    }

                    @Override
                    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
                        return new SkillTreeMenu(id, inventory, new FriendlyByteBuf(Unpooled.buffer()).m_130064_(_bpos));
                    }
                }, _bpos);
            }
        }
    }
}
