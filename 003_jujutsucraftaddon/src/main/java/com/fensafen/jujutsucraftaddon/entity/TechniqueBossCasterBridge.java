/*
 * Lets a boss mob run player-only technique code by pairing each boss with a hidden server player.
 * sync copies the boss's health, absorption, pose, motion and gear onto that player and aims it at
 * the target. castTechnique then writes the chosen technique into the player's persistent data and
 * capability variables, runs the Zeus procedure or the general dispatcher, and calls syncBack.
 * syncBack copies position, motion, health and stronger effects back to the boss. Two concurrent
 * maps hold the pairs; release clears both, plus the caster's Gilgamesh portal casts, whenever a
 * boss is found removed or dead.
 */
package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.ct.gilgamesh.GilgameshPortalSkillSystem;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.CustomTechniqueScaffoldDispatcher;
import com.fensafen.jujutsucraftaddon.procedures.ZeusTechniqueProcedure;
import com.mojang.authlib.GameProfile;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class TechniqueBossCasterBridge {
	/**
	 * One caster per boss UUID. Entries leave only through release, or are replaced in
	 * getOrCreate.
	 */
	private static final Map<UUID, TechniqueBossCasterPlayer> CASTER_BY_BOSS = new ConcurrentHashMap<>();
	/**
	 * The same casters keyed by their own UUID, so resolveCaster can turn a stored caster id back
	 * into the live object.
	 */
	private static final Map<UUID, TechniqueBossCasterPlayer> CASTER_BY_UUID = new ConcurrentHashMap<>();

	private TechniqueBossCasterBridge() {
	}

	public static void sync(SpecialGradeTechniqueBossEntity boss, ServerLevel level, @Nullable LivingEntity target) {
		// A removed, not-alive, dying or zero-health boss has its caster released instead of
		// synced. The same guard opens castTechnique and syncBack.
		if (boss == null || level == null || boss.m_213877_() || !boss.m_6084_() || boss.m_21224_() || boss.m_21223_() <= 0) {
			if (boss != null) {
				release(boss);
			}
			return;
		}
		TechniqueBossCasterPlayer caster = getOrCreate(level, boss);
		double friendNum = ensureFriendNumber(boss);
		caster.getPersistentData().m_128347_("friend_num", friendNum);
		// Max health is set before health, so the clamp uses the new cap. For example, a boss with
		// 10 max and 8 health yields a caster with 20 max and 8 health.
		if (caster.m_21051_(Attributes.f_22276_) != null) {
			caster.m_21051_(Attributes.f_22276_).m_22100_(Math.max(20.0D, boss.m_21233_()));
		}
		caster.m_21153_(Mth.m_14036_(boss.m_21223_(), 0.0F, caster.m_21233_()));
		caster.m_7911_(boss.m_6103_());
		caster.m_7678_(boss.m_20185_(), boss.m_20186_(), boss.m_20189_(), boss.m_146908_(), boss.m_146909_());
		caster.m_5616_(boss.m_6080_());
		caster.m_5618_(boss.f_20883_);
		caster.m_146926_(boss.m_146909_());
		caster.m_146922_(boss.m_146908_());
		caster.m_20256_(boss.m_20184_());
		// Fall distance is reset rather than copied; syncBack later copies the caster's value onto
		// the boss.
		caster.f_19789_ = 0.0F;
		caster.m_6853_(boss.m_20096_());
		// Aiming runs after the rotation copy, so it overrides the boss's own facing.
		if (target != null && target.m_6084_()) {
			orientTowardsEye(caster, target.m_146892_());
		}
		syncLoadout(caster, boss);
	}

	public static boolean castTechnique(SpecialGradeTechniqueBossEntity boss, ServerLevel level, double ctId, int slot, boolean openDomain) {
		if (boss == null || level == null || boss.m_213877_() || !boss.m_6084_() || boss.m_21224_() || boss.m_21223_() <= 0) {
			if (boss != null) {
				release(boss);
			}
			return false;
		}
		TechniqueBossCasterPlayer caster = getOrCreate(level, boss);
		// sync fetches the same caster again, and the technique state is then written on top of
		// the synced state.
		sync(boss, level, boss.m_5448_());
		configureTechniqueState(caster, boss, ctId, slot, openDomain);
		// ctId is a double, so the Zeus id is matched within 1e-4, and every other id goes to the
		// dispatcher. Both branches return true; only the guard returns false.
		if (Math.abs(ctId - ZeusTechniqueProcedure.ZEUS_CT_ID) < 1.0E-4D) {
			ZeusTechniqueProcedure.executeNative(level, caster.m_20185_(), caster.m_20186_(), caster.m_20189_(), caster);
			syncBack(boss, level);
			return true;
		}
		CustomTechniqueScaffoldDispatcher.execute(level, caster.m_20185_(), caster.m_20186_(), caster.m_20189_(), caster);
		syncBack(boss, level);
		return true;
	}

	@Nullable
	public static TechniqueBossCasterPlayer syncAndResolveCaster(SpecialGradeTechniqueBossEntity boss, ServerLevel level, @Nullable LivingEntity target) {
		if (boss == null || level == null) {
			return null;
		}
		sync(boss, level, target);
		// If sync just released a dead boss, the lookup finds nothing and null is returned.
		return CASTER_BY_BOSS.get(boss.m_20148_());
	}

	public static void syncBack(SpecialGradeTechniqueBossEntity boss, ServerLevel level) {
		if (boss == null || level == null || boss.m_213877_() || !boss.m_6084_() || boss.m_21224_() || boss.m_21223_() <= 0) {
			if (boss != null) {
				release(boss);
			}
			return;
		}
		TechniqueBossCasterPlayer caster = CASTER_BY_BOSS.get(boss.m_20148_());
		// A missing caster, or one in another level, leaves the boss untouched.
		if (caster == null || caster.m_9236_() != level) {
			return;
		}
		boss.m_7678_(caster.m_20185_(), caster.m_20186_(), caster.m_20189_(), caster.m_146908_(), caster.m_146909_());
		boss.m_5616_(caster.m_6080_());
		boss.m_5618_(caster.f_20883_);
		boss.m_146926_(caster.m_146909_());
		boss.m_146922_(caster.m_146908_());
		boss.m_20256_(caster.m_20184_());
		boss.f_19789_ = caster.f_19789_;
		// Marking the boss hurtMarked makes the server resend its new motion.
		boss.f_19864_ = true;
		boss.m_7911_(caster.m_6103_());
		boss.m_21153_(Mth.m_14036_(caster.m_21223_(), 0.0F, boss.m_21233_()));
		for (MobEffectInstance effect : caster.m_21220_()) {
			MobEffectInstance current = boss.m_21124_(effect.m_19544_());
			// Effects are only added to the boss, never removed. One is copied when the boss lacks
			// it, has a lower amplifier, or has more than 5 ticks less left. For example, with the
			// caster at 100 ticks, a boss at 96 keeps its effect and a boss at 94 gets it
			// replaced.
			if (current == null || current.m_19564_() < effect.m_19564_() || current.m_19557_() < effect.m_19557_() - 5) {
				boss.m_7292_(new MobEffectInstance(effect));
			}
		}
	}

	@Nullable
	public static ServerPlayer resolveCaster(ServerLevel level, UUID casterId) {
		TechniqueBossCasterPlayer caster = CASTER_BY_UUID.get(casterId);
		if (caster != null && caster.m_9236_() == level) {
			return caster;
		}
		// Otherwise falls back to the server's online player list, which may give null.
		return level.m_7654_().m_6846_().m_11259_(casterId);
	}

	public static void release(SpecialGradeTechniqueBossEntity boss) {
		TechniqueBossCasterPlayer caster = CASTER_BY_BOSS.remove(boss.m_20148_());
		if (caster != null) {
			CASTER_BY_UUID.remove(caster.m_20148_());
			// Portal casts tied to the caster's UUID are dropped along with the caster.
			GilgameshPortalSkillSystem.removePlayerCasts(caster.m_20148_());
		}
	}

	private static TechniqueBossCasterPlayer getOrCreate(ServerLevel level, SpecialGradeTechniqueBossEntity boss) {
		TechniqueBossCasterPlayer current = CASTER_BY_BOSS.get(boss.m_20148_());
		// Reused only while in the same level; otherwise the old caster-UUID entry is dropped and
		// a new caster is built.
		if (current != null && current.m_9236_() == level) {
			return current;
		}
		if (current != null) {
			CASTER_BY_UUID.remove(current.m_20148_());
		}
		// Name is "jjkuboss" plus the first 8 hex digits of the dashless boss UUID, 16 characters
		// in all. The profile UUID is name-based on the boss UUID, so one boss always gets the
		// same caster UUID across rebuilds.
		String name = "jjkuboss" + boss.m_20148_().toString().replace("-", "").substring(0, 8);
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("jjku-boss-caster:" + boss.m_20148_()).getBytes()), name);
		TechniqueBossCasterPlayer created = new TechniqueBossCasterPlayer(level.m_7654_(), level, profile);
		created.m_150110_().f_35934_ = true;
		created.m_150110_().f_35936_ = false;
		created.m_150110_().f_35935_ = false;
		CASTER_BY_BOSS.put(boss.m_20148_(), created);
		CASTER_BY_UUID.put(created.m_20148_(), created);
		return created;
	}

	private static void configureTechniqueState(TechniqueBossCasterPlayer caster, SpecialGradeTechniqueBossEntity boss, double ctId,
			int slot, boolean openDomain) {
		double friendNum = ensureFriendNumber(boss);
		caster.getPersistentData().m_128347_("friend_num", friendNum);
		// Encodes technique and slot as ctId*100+slot; for example ctId 7 and slot 3 give 703.
		// cnt2 is 1 only for an open domain, and the three flags are cleared on every cast.
		caster.getPersistentData().m_128347_("skill", ctId * 100.0D + (double) slot);
		caster.getPersistentData().m_128347_("cnt2", openDomain ? 1.0D : 0.0D);
		caster.getPersistentData().m_128379_("PRESS_Z", false);
		caster.getPersistentData().m_128379_("Failed", false);
		caster.getPersistentData().m_128379_("Cover", false);
		// ifPresent skips silently when a capability is absent. Cursed energy pools are fixed at
		// 5000 and the cost at 0.
		caster.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
			vars.SecondTechnique = false;
			vars.PlayerCurseTechnique = ctId;
			vars.PlayerCurseTechnique2 = 0.0D;
			vars.PlayerSelectCurseTechnique = slot;
			vars.PlayerSelectCurseTechniqueCost = 0.0D;
			vars.PlayerSelectCurseTechniqueCostOrgin = 0.0D;
			vars.PlayerSelectCurseTechniqueName = boss.m_7755_().getString();
			vars.PlayerCursePowerMAX = 5000.0D;
			vars.PlayerCursePowerFormer = 5000.0D;
			vars.PlayerCursePower = 5000.0D;
		});
		caster.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
			vars.friend_num = friendNum;
			vars.BarrierlessDomain = openDomain;
			vars.OutputLevel = 20.0D;
			vars.Output = 140.0D;
			vars.TechniqueMastery = 1200.0D;
			vars.CE = 5000.0D;
			vars.CEFormer = 5000.0D;
			vars.CECap = 5000.0D;
			// These two caps are only ever raised to the boss's max health, never lowered. Each
			// faction flag is true only for its matching faction.
			vars.HPCap = Math.max(vars.HPCap, boss.m_21233_());
			vars.HealthAttribute = Math.max(vars.HealthAttribute, boss.m_21233_());
			vars.IsJujutsuSorcerer = boss.getBossFaction() == SpecialGradeTechniqueBossEntity.BossFaction.SORCERER;
			vars.IsCursedSpirit = boss.getBossFaction() == SpecialGradeTechniqueBossEntity.BossFaction.CURSED_SPIRIT;
			vars.IsVessel = boss.getBossFaction() == SpecialGradeTechniqueBossEntity.BossFaction.CURSE_USER;
		});
	}

	private static void syncLoadout(TechniqueBossCasterPlayer caster, SpecialGradeTechniqueBossEntity boss) {
		// Copies are handed over, so changes the caster makes to its items leave the boss's stacks
		// alone. The loop covers armor slots only, since the hands are set here.
		caster.m_21008_(InteractionHand.MAIN_HAND, boss.m_21205_().m_41777_());
		caster.m_21008_(InteractionHand.OFF_HAND, boss.m_21206_().m_41777_());
		for (EquipmentSlot slot : EquipmentSlot.values()) {
			if (slot.m_20743_() != EquipmentSlot.Type.ARMOR) {
				continue;
			}
			ItemStack stack = boss.m_6844_(slot);
			caster.m_8061_(slot, stack.m_41619_() ? ItemStack.f_41583_ : stack.m_41777_());
		}
	}

	// Assigns the boss a stable, UUID-derived friend number so its caster is treated as an ally of the boss.
	private static double ensureFriendNumber(SpecialGradeTechniqueBossEntity boss) {
		double friendNum = boss.getPersistentData().m_128459_("friend_num");
		if (friendNum > 0.0D) {
			return friendNum;
		}
		// Stored values above zero are reused, and zero or negative ones are replaced. The new
		// value is 900000 plus the absolute value of hashCode % 100000, so it lies in
		// 900000–999999. For example, hashCode -1234567 gives -34567, then 934567. It is written
		// back so later calls return the same number.
		friendNum = 900000.0D + Mth.m_14040_(boss.m_20148_().hashCode() % 100000);
		boss.getPersistentData().m_128347_("friend_num", friendNum);
		return friendNum;
	}

	private static void orientTowardsEye(ServerPlayer caster, Vec3 targetEyePos) {
		if (caster == null || targetEyePos == null) {
			return;
		}
		Vec3 eye = caster.m_146892_();
		double dx = targetEyePos.f_82479_ - eye.f_82479_;
		double dy = targetEyePos.f_82480_ - eye.f_82480_;
		double dz = targetEyePos.f_82481_ - eye.f_82481_;
		double horizontal = Math.sqrt(dx * dx + dz * dz);
		// Coinciding eye points leave the rotation unchanged.
		if (horizontal < 1.0E-6D && Math.abs(dy) < 1.0E-6D) {
			return;
		}
		// 57.2957763671875 converts radians to degrees. Yaw is atan2(dz, dx) minus 90, so a target
		// along +z gives 0 and one along +x gives -90. Pitch is the negated elevation angle, so a
		// target above gives negative pitch.
		float yaw = (float) (Mth.m_14136_(dz, dx) * 57.2957763671875) - 90.0F;
		float pitch = (float) (-(Mth.m_14136_(dy, Math.max(horizontal, 1.0E-6D)) * 57.2957763671875));
		caster.m_146922_(yaw);
		caster.m_146926_(pitch);
		// Head and body are turned to the same yaw, so all three agree.
		caster.m_5616_(yaw);
		caster.m_5618_(yaw);
	}
}
