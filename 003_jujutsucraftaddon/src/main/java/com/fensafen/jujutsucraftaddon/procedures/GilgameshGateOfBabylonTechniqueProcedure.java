/*
 * Routes the Gate of Babylon technique's skill slots to the portal skill system: slot 12 casts the
 * manifest, other slots map to a skill whose type decides between an attack cast, cycling the
 * portal pattern with an action-bar report, or starting a domain expansion. Portal calls need a
 * ServerPlayer, but the attack and config branches clear the cast even for other players.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.ct.gilgamesh.GilgameshPortalSkillSystem;

import net.mcreator.jujutsucraft.procedures.OtherDomainExpansionProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

public class GilgameshGateOfBabylonTechniqueProcedure {
    public static final double CT_ID = 119;
    public static final double DOMAIN_STYLE_ID = 149;
    private static final String CT_NAME = "Gate of Babylon";

    public static void executeNative(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity instanceof Player player) {
            if (player.m_9236_().m_5776_()) return;
            int realSlot = CustomTechniqueScaffoldSupport.resolveSkillSlot(player, CT_ID);
            // Slot 12 is handled before the fromSlot lookup, so it never reaches the skill-type
            // switch.
            if (realSlot == 12) {
                if (player instanceof ServerPlayer sp) GilgameshPortalSkillSystem.castEaManifest(sp);
                CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
                return;
            }
            GilgameshPortalSkillSystem.GilgameshSkill skill = GilgameshPortalSkillSystem.GilgameshSkill.fromSlot(realSlot);
            // Slots with no matching skill just reset the cast.
            if (skill == null) {
                CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
                return;
            }
            switch (skill.type) {
                case ATTACK -> {
                    if (player instanceof ServerPlayer sp) GilgameshPortalSkillSystem.cast(sp, skill);
                    CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
                }
                case CONFIG -> {
                    if (player instanceof ServerPlayer sp) {
                        GilgameshPortalSkillSystem.cyclePortalPattern(sp);
                        CustomTechniqueScaffoldSupport.sendActionBar(sp, "Gate of Babylon: Portal Side = " + GilgameshPortalSkillSystem.portalPatternName(sp));
                    }
                    CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
                }
                case DOMAIN -> {
                    // Stores 1 under "cnt2" in the player's persistent data before the domain is
                    // prepared and run; this branch leaves the cast state uncleared.
                    player.getPersistentData().m_128347_("cnt2", 1);
                    CustomTechniqueDomainProcedure.prepareCustomDomainCast(player, CT_ID, DOMAIN_STYLE_ID);
                    OtherDomainExpansionProcedure.execute(world, x, y, z, player);
                }
                // Any other skill type does nothing and does not clear the cast.
                default -> {
                }
            }
        } else {
            CustomTechniqueScaffoldSupport.clearTechniqueCast(entity);
        }
    }
}
