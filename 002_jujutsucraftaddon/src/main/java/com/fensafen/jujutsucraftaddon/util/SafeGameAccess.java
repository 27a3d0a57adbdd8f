/*
 * Wraps common game lookups so that a missing entity, player, attribute or effect gives null, 0 or
 * false instead of failing on null. getServer and getServerLevel feed runEntityCommand, which
 * builds a command source placed at the entity. getAdvancement feeds hasAdvancement and
 * awardAdvancement. getAttribute and getEffect feed the attribute setter and the amplifier and
 * duration readers. The only shared state is the fixed animation layer key.
 */
package com.fensafen.jujutsucraftaddon.util;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;

import javax.annotation.Nullable;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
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

/**
 * Null-safe helpers for server, command, advancement, attribute, effect and
 * animation lookups.
 */
public final class SafeGameAccess {
    /**
     * getPlayerAnimationLayer finds the player's animation layer only when it was stored under
     * this exact namespace and path in the player animation library's per-player data.
     */
    private static final ResourceLocation PLAYER_ANIMATION_ID = new ResourceLocation("jujutsucraftaddon", "player_animation");

    private SafeGameAccess() {
    }

    @Nullable
    public static MinecraftServer getServer(Entity entity) {
        // A null entity gives null before any call is made on it.
        return entity == null ? null : entity.m_20194_();
    }

    @Nullable
    public static ServerLevel getServerLevel(Entity entity) {
        // The pattern match returns the level only when it is a ServerLevel; any other level type,
        // or a null entity, gives null.
        return entity != null && entity.m_9236_() instanceof ServerLevel serverLevel ? serverLevel : null;
    }

    /**
     * Runs command as the entity, at its position and rotation, with permission level 4. It
     * returns true once the command is dispatched and false when nothing ran; the command's own
     * outcome is not reported.
     */
    public static boolean runEntityCommand(Entity entity, String command) {
        MinecraftServer server = getServer(entity);
        ServerLevel serverLevel = getServerLevel(entity);
        // The entity is checked again here because the m_5776_ call on its level would fail on
        // null. Any missing part, or m_5776_ returning true, skips the command.
        if (entity == null || server == null || serverLevel == null || entity.m_9236_().m_5776_()) {
            return false;
        }

        // The source uses the entity's plain name as its text name and its display name as its
        // display component. It also carries the entity itself, so selectors such as @s resolve to
        // it.
        server.m_129892_().m_230957_(
                new CommandSourceStack(
                        CommandSource.f_80164_,
                        entity.m_20182_(),
                        entity.m_20155_(),
                        serverLevel,
                        4,
                        entity.m_7755_().getString(),
                        entity.m_5446_(),
                        server,
                        entity
                ),
                command
        );
        return true;
    }

    public static boolean hasAdvancement(ServerPlayer player, ResourceLocation id) {
        Advancement advancement = getAdvancement(player, id);
        // False when the advancement can't be resolved (null player, null f_8924_ or unknown id);
        // otherwise this is the m_8193_ flag of the player's progress on it.
        return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_();
    }

    @Nullable
    public static Advancement getAdvancement(ServerPlayer player, ResourceLocation id) {
        // Both the player and its f_8924_ field must be non-null; otherwise the result is null and
        // id is never looked up.
        return player != null && player.f_8924_ != null ? player.f_8924_.m_129889_().m_136041_(id) : null;
    }

    /**
     * Grants every criterion that m_8219_ lists for the player's progress, one at a time. It
     * returns false only when the advancement can't be resolved, and true both when it was already
     * done and after granting.
     */
    public static boolean awardAdvancement(ServerPlayer player, ResourceLocation id) {
        Advancement advancement = getAdvancement(player, id);
        if (advancement == null) {
            return false;
        }

        AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
        // Returning early here means no criteria are granted a second time.
        if (progress.m_8193_()) {
            return true;
        }

        for (String criteria : progress.m_8219_()) {
            player.m_8960_().m_135988_(advancement, criteria);
        }
        return true;
    }

    @Nullable
    public static AttributeInstance getAttribute(LivingEntity entity, Attribute attribute) {
        return entity != null && attribute != null ? entity.m_21051_(attribute) : null;
    }

    public static void setAttributeBaseValue(LivingEntity entity, Attribute attribute, double value) {
        AttributeInstance instance = getAttribute(entity, attribute);
        if (instance != null) {
            // When the instance is missing nothing happens, and the caller gets no sign of it.
            instance.m_22100_(value);
        }
    }

    public static int getEffectAmplifier(LivingEntity entity, MobEffect effect) {
        MobEffectInstance instance = getEffect(entity, effect);
        // 0 comes back both when the effect is absent and when m_19564_ returns 0; call getEffect
        // to tell these apart.
        return instance != null ? instance.m_19564_() : 0;
    }

    public static int getEffectDuration(LivingEntity entity, MobEffect effect) {
        MobEffectInstance instance = getEffect(entity, effect);
        // As with the amplifier, 0 also stands for an absent effect.
        return instance != null ? instance.m_19557_() : 0;
    }

    @Nullable
    public static MobEffectInstance getEffect(LivingEntity entity, MobEffect effect) {
        return entity != null && effect != null ? entity.m_21124_(effect) : null;
    }

    @Nullable
    public static ModifierLayer<IAnimation> getPlayerAnimationLayer(AbstractClientPlayer player) {
        // Anything stored under PLAYER_ANIMATION_ID that is not a ModifierLayer gives null.
        Object layer = PlayerAnimationAccess.getPlayerAssociatedData(player).get(PLAYER_ANIMATION_ID);
        if (layer instanceof ModifierLayer<?>) {
            // Generic type arguments are erased at runtime, so only ModifierLayer itself is
            // checked and the IAnimation element type is not verified.
            @SuppressWarnings("unchecked")
            ModifierLayer<IAnimation> animationLayer = (ModifierLayer<IAnimation>) layer;
            return animationLayer;
        }
        return null;
    }
}
