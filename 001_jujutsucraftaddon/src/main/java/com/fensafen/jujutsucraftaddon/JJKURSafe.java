/*
 * Wraps attribute, mob effect, advancement and server lookups so callers can pass null or unknown
 * ids and get a no-op or a neutral default (0, 0.0, false or null) instead of an exception. Ids
 * are resolved on every call, through the Forge attribute registry or the server's advancement
 * manager. An id that resolves to nothing is treated like a null argument.
 */
package com.fensafen.jujutsucraftaddon;

import javax.annotation.Nullable;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Null-safe helpers for attributes, effects, advancements and server access.
 */
public class JJKURSafe {

    /**
     * Looks the attribute up by id on each call, then writes the base value on the entity's
     * instance. If the id is unregistered or the entity lacks that attribute, nothing changes.
     */
    public static void setAttributeBase(LivingEntity entity, ResourceLocation attrId, double value) {
        if (entity == null || attrId == null) return;
        Attribute attr = ForgeRegistries.ATTRIBUTES.getValue(attrId);
        if (attr == null) return;
        AttributeInstance inst = entity.m_21051_(attr);
        if (inst != null) inst.m_22100_(value);
    }

    /**
     * Returns 0.0 for every failure case, so a real base value of 0.0 and a missing attribute look
     * the same to the caller.
     */
    public static double getAttributeBase(LivingEntity entity, ResourceLocation attrId) {
        if (entity == null || attrId == null) return 0.0;
        Attribute attr = ForgeRegistries.ATTRIBUTES.getValue(attrId);
        if (attr == null) return 0.0;
        AttributeInstance inst = entity.m_21051_(attr);
        return inst != null ? inst.m_22115_() : 0.0;
    }

    public static int getEffectAmplifier(Entity entity, MobEffect effect) {
        // Takes any Entity, but only living ones carry effects. A non-living entity or an absent
        // effect yields 0, the same amplifier an active effect at its lowest level reports, so use
        // getEffectDuration to tell the two apart.
        if (!(entity instanceof LivingEntity le) || effect == null) return 0;
        MobEffectInstance inst = le.m_21124_(effect);
        return inst != null ? inst.m_19564_() : 0;
    }

    public static int getEffectDuration(LivingEntity entity, MobEffect effect) {
        if (entity == null || effect == null) return 0;
        MobEffectInstance inst = entity.m_21124_(effect);
        return inst != null ? inst.m_19557_() : 0;
    }

    public static void grantAdvancement(ServerPlayer player, ResourceLocation id) {
        if (player == null || id == null) return;
        MinecraftServer server = player.f_8924_;
        if (server == null) return;
        Advancement adv = server.m_129889_().m_136041_(id);
        if (adv == null) return;
        AdvancementProgress progress = player.m_8960_().m_135996_(adv);
        // Awards every criterion that is still outstanding, so an advancement that is already
        // complete is left untouched.
        if (!progress.m_8193_()) {
            for (String criteria : progress.m_8219_()) {
                player.m_8960_().m_135988_(adv, criteria);
            }
        }
    }

    public static boolean hasAdvancement(ServerPlayer player, ResourceLocation id) {
        if (player == null || id == null) return false;
        MinecraftServer server = player.f_8924_;
        if (server == null) return false;
        Advancement adv = server.m_129889_().m_136041_(id);
        if (adv == null) return false;
        return player.m_8960_().m_135996_(adv).m_8193_();
    }

    /**
     * Returns the entity's level if it is a ServerLevel, otherwise null.
     */
    @Nullable
    public static ServerLevel getServerLevel(Entity entity) {
        if (entity == null) return null;
        return entity.m_9236_() instanceof ServerLevel sl ? sl : null;
    }

    @Nullable
    public static MinecraftServer getServer(Entity entity) {
        if (entity == null) return null;
        return entity.m_20194_();
    }
}
