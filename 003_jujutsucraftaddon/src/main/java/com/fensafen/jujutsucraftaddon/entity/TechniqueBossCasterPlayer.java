/*
 * Builds the caster player used by TechniqueBossCasterBridge, made invulnerable, gravity-free,
 * physics-free, silent and invisible at construction. Message, ability-update and effect-change
 * callbacks are overridden to do nothing. Every teleport form becomes a plain move within the
 * current level, followed by setting the motion-resend flag. A request naming another level is
 * refused, with false or no action, so these calls never move the player between levels.
 */
package com.fensafen.jujutsucraftaddon.entity;

import com.mojang.authlib.GameProfile;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.RelativeMovement;

// Hidden stand-in player that lets a boss entity run player-only technique procedures.
public class TechniqueBossCasterPlayer extends ServerPlayer {
	public TechniqueBossCasterPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
		super(server, level, profile);
		m_20331_(true);
		m_20242_(true);
		f_19794_ = true;
		m_20225_(true);
		m_6842_(true);
	}

	@Override
	public void m_5661_(Component chatComponent, boolean actionBar) {
	}

	@Override
	public void m_213846_(Component component) {
	}

	@Override
	public void m_6885_() {
	}

	@Override
	protected void m_142540_(MobEffectInstance instance, @Nullable Entity source) {
	}

	@Override
	protected void m_141973_(MobEffectInstance instance, boolean reapply, @Nullable Entity source) {
	}

	@Override
	protected void m_7285_(MobEffectInstance instance) {
	}

	@Override
	public void m_6021_(double x, double y, double z) {
		m_7678_(x, y, z, m_146908_(), m_146909_());
		m_146867_();
		f_19864_ = true;
	}

	@Override
	public boolean m_264318_(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relativeMovements, float yaw, float pitch) {
		// A null level counts as the current level and is allowed.
		if (level != null && level != m_284548_()) {
			return false;
		}
		m_7678_(x, y, z, yaw, pitch);
		m_146867_();
		f_19864_ = true;
		return true;
	}

	@Override
	public void m_8999_(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
		if (level != null && level != m_284548_()) {
			return;
		}
		m_7678_(x, y, z, yaw, pitch);
		m_146867_();
		f_19864_ = true;
	}
}
