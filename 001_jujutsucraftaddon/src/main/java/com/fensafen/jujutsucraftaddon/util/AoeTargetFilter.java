/*
 * Decides whether a player's area attack should skip a given entity, returning true for anything
 * it treats as friendly, and separately kills a living target outright. isFriendly checks in
 * order: the attacker itself, villagers and NPCs, training spirits, the attacker's own pets or
 * owned entities, ownership and friend groups stored in persistent data, then protected clan
 * mates.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.clan.ClanManager;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.npc.Npc;
import net.minecraft.world.entity.player.Player;

public final class AoeTargetFilter {

    private AoeTargetFilter() {}

    public static boolean isFriendly(Player attacker, Entity target) {
        // Null inputs count as friendly, so they are excluded from damage.
        if (attacker == null || target == null) return true;
        if (target == attacker) return true;
        if (target instanceof AbstractVillager || target instanceof Npc) return true;
        if (target instanceof Mob m) {
            String type = m.m_20078_();
            if (type != null && type.endsWith("training_spirit")) return true;
        }

        UUID attackerId = attacker.m_20148_();
        if (target instanceof TamableAnimal tame && tame.m_21824_() && attackerId.equals(tame.m_21805_())) {
            return true;
        }
        if (target instanceof OwnableEntity own && attackerId.equals(own.m_21805_())) {
            return true;
        }

        // Any exception while reading persistent data is swallowed, and evaluation continues with
        // the clan check.
        try {
            if (target.getPersistentData().m_128441_("OWNER_UUID")) {
                String raw = target.getPersistentData().m_128461_("OWNER_UUID");
                if (!raw.isEmpty()) {
                    try {
                        // A malformed OWNER_UUID string is ignored and the remaining checks still
                        // run.
                        if (attackerId.equals(UUID.fromString(raw))) return true;
                    } catch (IllegalArgumentException ignored) {}
                }
            }
            if (target.getPersistentData().m_128441_("friend_num")
                    && attacker.getPersistentData().m_128441_("friend_num")) {
                double targetNum = target.getPersistentData().m_128459_("friend_num");
                double attackerNum = attacker.getPersistentData().m_128459_("friend_num");
                // Equal nonzero group numbers mark allies, e.g. both 3.0; a group of 0.0 on the
                // attacker never matches.
                if (attackerNum != 0.0D && attackerNum == targetNum) return true;
            }
        } catch (Throwable ignored) {}

        if (target instanceof Player tp && ClanManager.isProtectedClanMate(attackerId, tp.m_20148_())) {
            return true;
        }

        return false;
    }

    public static void executeKill(LivingEntity target) {
        // Skips targets for which m_6084_ is false; otherwise sets health to zero with m_21153_
        // before calling m_6074_.
        if (target == null || !target.m_6084_()) return;
        target.m_21153_(0.0F);
        target.m_6074_();
    }
}
