package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.procedures.SetupAnimationsProcedure;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;

import javax.annotation.Nullable;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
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
import net.minecraft.world.entity.player.Player;

/**
 * Null inputs give null, 0, false or a no-op instead of throwing.
 */
public final class SafeGameAccess {
	private static final ResourceLocation PLAYER_ANIMATION_ID = new ResourceLocation("jujutsucraftaddon", "player_animation");

	private SafeGameAccess() {
	}

	@Nullable
	public static MinecraftServer getServer(Entity entity) {
		return entity == null ? null : entity.m_20194_();
	}

	@Nullable
	public static ServerLevel getServerLevel(Entity entity) {
		return entity != null && entity.m_9236_() instanceof ServerLevel serverLevel ? serverLevel : null;
	}

	public static boolean runEntityCommand(Entity entity, String command) {
		MinecraftServer server = getServer(entity);
		ServerLevel serverLevel = getServerLevel(entity);
		// Any missing piece returns false without running anything.
		if (entity == null || server == null || serverLevel == null || entity.m_9236_().m_5776_()) {
			return false;
		}
		// Permission level 4 lets the command run whatever the entity's own rights. A true result
		// means the command was dispatched, not that it succeeded.
		server.m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, entity.m_20182_(), entity.m_20155_(), serverLevel, 4, entity.m_7755_().getString(), entity.m_5446_(), server, entity), command);
		return true;
	}

	public static boolean hasAdvancement(ServerPlayer player, ResourceLocation id) {
		Advancement advancement = getAdvancement(player, id);
		// An unknown id reads as not having the advancement.
		return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_();
	}

	@Nullable
	public static Advancement getAdvancement(ServerPlayer player, ResourceLocation id) {
		// Null when the player or player.f_8924_ is null, or the id is unknown.
		return player == null || player.f_8924_ == null ? null : player.f_8924_.m_129889_().m_136041_(id);
	}

	public static boolean awardAdvancement(ServerPlayer player, ResourceLocation id) {
		Advancement advancement = getAdvancement(player, id);
		if (advancement == null) {
			return false;
		}
		AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
		// An advancement that is already done returns true without being granted again.
		if (progress.m_8193_()) {
			return true;
		}
		// Each remaining criterion is awarded in turn; true means they were all attempted.
		for (String criteria : progress.m_8219_()) {
			player.m_8960_().m_135988_(advancement, criteria);
		}
		return true;
	}

	@Nullable
	public static AttributeInstance getAttribute(LivingEntity entity, Attribute attribute) {
		return entity == null || attribute == null ? null : entity.m_21051_(attribute);
	}

	public static void setAttributeBaseValue(LivingEntity entity, Attribute attribute, double value) {
		AttributeInstance instance = getAttribute(entity, attribute);
		if (instance != null) {
			instance.m_22100_(value);
		}
	}

	public static int getEffectAmplifier(LivingEntity entity, MobEffect effect) {
		MobEffectInstance instance = getEffect(entity, effect);
		return instance != null ? instance.m_19564_() : 0;
	}

	public static int getEffectDuration(LivingEntity entity, MobEffect effect) {
		MobEffectInstance instance = getEffect(entity, effect);
		return instance != null ? instance.m_19557_() : 0;
	}

	@Nullable
	public static MobEffectInstance getEffect(LivingEntity entity, MobEffect effect) {
		return entity == null || effect == null ? null : entity.m_21124_(effect);
	}

	@Nullable
	public static ModifierLayer<IAnimation> getPlayerAnimationLayer(Player player) {
		Object raw = JjkuClientProxy.getPlayerAnimLayer(player, PLAYER_ANIMATION_ID);
		// Any layer that is not the addon's own Layer type yields null.
		return raw instanceof SetupAnimationsProcedure.Layer layer ? layer : null;
	}
}
