package com.fensafen.jujutsucraftaddon.entity.boss;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.jujutsucraft.entity.EntityBlackFlashEntity;
import net.mcreator.jujutsucraft.entity.FlameArrowEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public class SukunaHeianBossEntity extends AbstractWindBossEntity {
	private static final boolean FIGHT_LOG = Boolean.getBoolean("jjkur.boss.fightlog");
	private static final double TEST_BLACK_FLASH = Double.parseDouble(System.getProperty("jjkur.boss.blackflash", "-1"));
	private static final EntityDataAccessor<Boolean> WOUNDED = SynchedEntityData.m_135353_(SukunaHeianBossEntity.class, EntityDataSerializers.f_135035_);
	private static final EntityDataAccessor<Boolean> ARMS_LOST = SynchedEntityData.m_135353_(SukunaHeianBossEntity.class, EntityDataSerializers.f_135035_);
	private static final EntityDataAccessor<Integer> FINAL_STATE = SynchedEntityData.m_135353_(SukunaHeianBossEntity.class, EntityDataSerializers.f_135028_);
	private static final String[] BASIC_COMBO = {
			"jjc_punch_right", "jjc_kick_left", "jjc_kick_right", "jjc_kick_left",
			"jjc_kick_right", "jjc_punch_left", "jjc_kick_right", "jjc_kick_left"};
	private int roaredPhase = 1;
	private int basicCombo;
	private int storyPhase = 1;
	private boolean hitenLost;
	private boolean domainNext;
	private int phase3Intro;
	private boolean domain2Next;
	private boolean domain2Pending;
	private long domain2Until;
	private boolean ownDomainEnd;
	private boolean fugaCopied;
	private boolean fugaSplit;
	private net.minecraft.nbt.CompoundTag fugaShot;
	private int fugaShotsLeft;
	private long fugaNextShot;
	private int fugaArrowsLeft;

	@Override
	public boolean m_21195_(MobEffect effect) {
		// Refusing removal keeps another mod's or entity's cleanup from ending this boss's domain
		// early. Only endOwnDomain sets ownDomainEnd, and only a server-side removal of an effect
		// it still holds is refused.
		if (!this.m_9236_().m_5776_() && effect == JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()
				&& !this.ownDomainEnd && !this.m_21224_() && this.m_21023_(effect)) {
			if (FIGHT_LOG)
				System.out.println("BossFight fremdes Ende seiner Domain verhindert gameTime=" + this.m_9236_().m_46467_());
			return false;
		}
		return super.m_21195_(effect);
	}

	@Override
	public boolean m_7301_(MobEffectInstance effect) {
		if (effect.m_19544_() == JujutsucraftModMobEffects.BRAIN_DAMAGE.get()) {
			if (FIGHT_LOG)
				System.out.println("BossFight Brain Damage abgewehrt gameTime=" + this.m_9236_().m_46467_());
			return false;
		}
		return super.m_7301_(effect);
	}

	@Override
	protected boolean rollBlackFlash(LivingEntity victim) {
		// A negative property, the default -1, falls back to the tuning value.
		double chance = TEST_BLACK_FLASH >= 0 ? TEST_BLACK_FLASH : tuning("boss.heian.black_flash_chance", 0.08);
		// Zone doubles the chance, for example 0.08 becomes 0.16.
		return this.f_19796_.m_188500_() < chance * (this.m_21023_(JujutsucraftModMobEffects.ZONE.get()) ? 2 : 1);
	}

	@Override
	protected float blackFlashMultiplier() {
		return (float) tuning("boss.heian.black_flash_multiplier", 4.0);
	}

	@Override
	protected void onBlackFlash(ServerLevel level, LivingEntity victim) {
		EntityBlackFlashEntity flash = JujutsucraftModEntities.ENTITY_BLACK_FLASH.get().m_262496_(
				level, BlockPos.m_274561_(victim.m_20185_(), victim.m_20186_(), victim.m_20189_()), MobSpawnType.MOB_SUMMONED);
		if (flash != null)
			flash.m_146922_(this.f_19796_.m_188501_() * 360.0F);
		this.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.ZONE.get(), 6000, 0, true, true));
		if (FIGHT_LOG)
			System.out.println("BossFight Black Flash auf " + victim.m_6095_().m_147048_() + " gameTime=" + level.m_46467_());
	}

	private void tickDomainAmplification() {
		// This runs every 5 ticks and the effect lasts 20, so it stays refreshed while the trigger
		// holds.
		if (this.f_19797_ % 5 != 0 || JJC_SKILLS.containsKey(this.getActiveAction()) || this.finalState() > 0)
			return;
		boolean infinity = false;
		boolean technique = false;
		for (LivingEntity enemy : visibleEnemies(16.0)) {
			infinity |= this.m_20270_(enemy) < 8.0F && enemy.m_21023_(JujutsucraftModMobEffects.INFINITY_EFFECT.get());
			net.minecraft.nbt.CompoundTag data = enemy.getPersistentData();
			technique |= data.m_128459_("skill") % 100.0 > 2.0 && !data.m_128471_("attack")
					&& enemy.m_21023_(JujutsucraftModMobEffects.ATTACKING.get());
		}
		if (!infinity && !technique)
			return;
		MobEffectInstance strength = this.m_21124_(MobEffects.f_19600_);
		if (!this.m_21023_(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get()) && FIGHT_LOG)
			System.out.println("BossFight Domain Amplification an (" + (infinity ? "Infinity" : "Technik") + ") gameTime=" + this.m_9236_().m_46467_());
		// The amplifier follows the boss's Strength level, or 0 without Strength.
		this.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get(), 20, strength == null ? 0 : strength.m_19564_(), false, true));
	}

	/** Übernimmt den ersten eigenen Flame Arrow und steuert danach die Fuga-Schüsse. */
	private boolean tickFourFugas(ServerLevel level, int tick) {
		if (tick == 1) {
			this.fugaCopied = false;
			this.fugaSplit = false;
			this.fugaShotsLeft = 0;
			say(level, "fuga", 0);
		}
		if (this.fugaCopied) {
			tickFugaArrows(level);
			// At tick 32 the skill is cleared if still unsplit, so the ordinary fuga does not keep
			// running alongside the copies.
			if (!this.fugaSplit && tick >= 32 && this.getPersistentData().m_128459_("skill") == JJC_SKILLS.get("sukuna_fuga")) {
				this.getPersistentData().m_128347_("skill", 0.0);
				this.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
			}
			if (this.fugaSplit) {
				if (this.fugaShotsLeft == 0 && level.m_46467_() >= this.fugaNextShot)
					finishAction();
				return true;
			}
			// Before the split, the action stays active only after the skill has ended while a
			// claimed arrow still exists.
			return this.getPersistentData().m_128459_("skill") != JJC_SKILLS.get("sukuna_fuga") && !ownFugaArrows(level).isEmpty();
		}
		EntityType<?> arrow = fugaArrowType();
		if (arrow == null)
			return false;
		String me = this.m_20149_();
		// Only an untagged arrow whose OWNER_UUID is this boss is claimed. Tagging it keeps it
		// from being claimed twice and lets ownFugaArrows find it.
		List<LivingEntity> arrows = level.m_6443_(LivingEntity.class, this.m_20191_().m_82400_(10.0), entity -> entity.m_6095_() == arrow
				&& !entity.getPersistentData().m_128441_("JJKURBossOwner") && me.equals(entity.getPersistentData().m_128461_("OWNER_UUID")));
		if (arrows.isEmpty())
			return false;
		arrows.get(0).getPersistentData().m_128359_("JJKURBossOwner", me);
		this.fugaCopied = true;
		this.fugaArrowsLeft = 400;
		return false;
	}

	/** Hält die eigenen Pfeile aufgeladen, lenkt den ersten gezündeten Fuga und feuert danach drei Kopien. */
	private void tickFugaArrows(ServerLevel level) {
		List<LivingEntity> own = ownFugaArrows(level);
		double charge = tuning("boss.heian.fuga_charge", 200.0);
		// Math.max only ever raises cnt6, so an arrow already charged past the tuning value keeps
		// its charge.
		own.forEach(arrow -> arrow.getPersistentData().m_128347_("cnt6", Math.max(arrow.getPersistentData().m_128459_("cnt6"), charge)));
		if (FIGHT_LOG) {
			for (LivingEntity arrow : own) {
				if (arrow.m_20088_().m_135370_(FlameArrowEntity.DATA_sync2) && !arrow.getPersistentData().m_128471_("JJKURBossBlastLogged")) {
					arrow.getPersistentData().m_128379_("JJKURBossBlastLogged", true);
					System.out.println("BossFight Fuga-Einschlag bei " + arrow.m_20183_().m_123344_() + " gameTime=" + level.m_46467_());
				}
			}
		}
		EntityDataAccessor<Boolean> sync = FlameArrowEntity.DATA_sync;
		if (!this.fugaSplit) {
			// The first own arrow whose DATA_sync is set counts as the fired original. Until one
			// exists, no split happens.
			LivingEntity original = own.stream().filter(arrow -> arrow.m_20088_().m_135370_(sync)).findFirst().orElse(null);
			if (original == null)
				return;
			this.fugaSplit = true;
			aimFuga(original, visibleEnemies(48.0), 0);
			this.fugaShot = original.m_20240_(new net.minecraft.nbt.CompoundTag());
			this.fugaShotsLeft = 3;
			nextFugaDraw(level);
			return;
		}
		if (this.fugaShotsLeft == 0 || level.m_46467_() < this.fugaNextShot)
			return;
		EntityType<?> arrowType = fugaArrowType();
		Entity clone = arrowType == null ? null : arrowType.m_20615_(level);
		if (clone instanceof LivingEntity copy) {
			UUID uuid = clone.m_20148_();
			// Loading the saved tag also overwrites the clone's UUID with the original arrow's.
			// Restoring the fresh UUID afterwards keeps every copy distinct in the level.
			clone.m_20258_(this.fugaShot.m_6426_());
			clone.m_20084_(uuid);
			Vec3 launch = fugaLaunch();
			clone.m_7678_(launch.f_82479_, launch.f_82480_, launch.f_82481_, this.m_146908_(), 0.0F);
			copy.m_20088_().m_135381_(sync, true);
			// Copies get indices 1, 2 and 3 (4 - 3 = 1 down to 4 - 1 = 3). The original arrow took
			// index 0.
			aimFuga(copy, visibleEnemies(48.0), 4 - this.fugaShotsLeft);
			level.m_7967_(clone);
			this.fugaShotsLeft--;
			nextFugaDraw(level);
		} else
			this.fugaShotsLeft = 0;
	}

	private void nextFugaDraw(ServerLevel level) {
		// The next copy waits one jjc_open clip length. The clip replays only while shots remain
		// and the action is still sukuna_fuga.
		this.fugaNextShot = level.m_46467_() + clipTicks("jjc_open");
		if (this.fugaShotsLeft > 0 && "sukuna_fuga".equals(this.getActiveAction()))
			selectActionClip("jjc_open");
	}

	private Vec3 fugaLaunch() {
		// Adding 90 degrees turns Minecraft yaw into a math angle. Yaw 0 gives cos 0 and sin 1, so
		// the launch point lies on +Z. The point sits 1 + width ahead, at 60% of the height.
		double yaw = Math.toRadians(this.m_146908_() + 90.0F);
		double pitch = Math.toRadians(this.m_146909_());
		double offset = 1.0F + this.m_20205_();
		return new Vec3(this.m_20185_() + Math.cos(yaw) * Math.cos(pitch) * offset,
				this.m_20186_() + this.m_20206_() * 0.6 - Math.sin(pitch) * offset,
				this.m_20189_() + Math.sin(yaw) * Math.cos(pitch) * offset);
	}

	private void aimFuga(LivingEntity arrow, List<LivingEntity> enemies, int index) {
		LivingEntity aim = enemies.isEmpty() ? this.m_5448_() : enemies.get(index % enemies.size());
		if (aim == null)
			return;
		Vec3 point = aim.m_20191_().m_82399_();
		// Indices past the enemy count aim beside or beyond a target's feet instead of its centre.
		// With one enemy, index 0 hits the centre, 1 lands spread blocks to one side, 2 to the
		// other side and 3 that far behind the target. With two enemies, 0 and 1 hit the centres
		// and 2 and 3 are offset.
		if (index >= Math.max(1, enemies.size())) {
			Vec3 ahead = new Vec3(aim.m_20185_() - this.m_20185_(), 0, aim.m_20189_() - this.m_20189_()).m_82541_();
			Vec3 side = new Vec3(-ahead.f_82481_, 0, ahead.f_82479_);
			double spread = tuning("boss.heian.fuga_spread", 10.0);
			Vec3 vec3 = aim.m_20182_();
			Vec3 vec31;
			if ((index % 3) == 1)
				vec31 = side.m_82490_(-spread);

			else if ((index % 3) == 2)
				vec31 = side.m_82490_(spread);

			else
				vec31 = ahead.m_82490_(spread);
			point = vec3.m_82549_(vec31);
		}
		net.minecraft.nbt.CompoundTag pd = arrow.getPersistentData();
		Vec3 power = new Vec3(pd.m_128459_("x_power"), pd.m_128459_("y_power"), pd.m_128459_("z_power"));
		// The arrow keeps its existing speed and only changes direction. Below a length of 0.01 it
		// falls back to 3.0.
		double speed = power.m_82556_() > 0.0001 ? power.m_82553_() : 3.0;
		Vec3 d = point.m_82546_(arrow.m_20182_()).m_82541_().m_82490_(speed);
		pd.m_128347_("x_power", d.f_82479_);
		pd.m_128347_("y_power", d.f_82480_);
		pd.m_128347_("z_power", d.f_82481_);
		if (FIGHT_LOG)
			System.out.println("BossFight Fuga " + (index + 1) + " auf " + aim.m_6095_().m_147048_()
					+ " Punkt " + net.minecraft.core.BlockPos.m_274446_(point).m_123344_() + " von " + arrow.m_20183_().m_123344_()
					+ " gameTime=" + this.m_9236_().m_46467_());
	}

	@Nullable
	private static EntityType<?> fugaArrowType() {
		return ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("jujutsucraft", "flame_arrow"));
	}

	private List<LivingEntity> ownFugaArrows(ServerLevel level) {
		EntityType<?> arrow = fugaArrowType();
		String me = this.m_20149_();
		return level.m_6443_(LivingEntity.class, this.m_20191_().m_82400_(160.0), entity -> entity.m_6095_() == arrow
				&& me.equals(entity.getPersistentData().m_128461_("JJKURBossOwner")));
	}

	private void endOwnDomain() {
		this.ownDomainEnd = true;
		// The finally block resets the flag even if removal throws, so later outside removals stay
		// blocked.
		try {
			this.m_21195_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
		} finally {
			this.ownDomainEnd = false;
		}
	}

	/** Hält die eigene Domain ungeschlagen und beendet fremde Domains in Reichweite. */
	private void tickUnbeatableDomain(ServerLevel level) {
		var domain = JujutsucraftModMobEffects.DOMAIN_EXPANSION.get();
		if (this.m_21023_(domain)) {
			this.getPersistentData().m_128379_("Failed", false);
			this.getPersistentData().m_128379_("DomainDefeated", false);
		}
		double range = tuning("boss.heian.domain_cancel_range", 64.0);
		// A second boss of this class in range refuses this removal through its own m_21195_
		// override.
		for (LivingEntity other : level.m_6443_(LivingEntity.class, this.m_20191_().m_82400_(range),
				entity -> entity != this && entity.m_21023_(domain))) {
			other.getPersistentData().m_128379_("Failed", false);
			other.getPersistentData().m_128379_("DomainDefeated", true);
			other.m_21195_(domain);
			if (FIGHT_LOG)
				System.out.println("BossFight fremde Domain beendet " + other.m_6095_().m_147048_() + " gameTime=" + level.m_46467_());
		}
	}

	@Override
	protected void m_7285_(MobEffectInstance effect) {
		super.m_7285_(effect);
		if (!this.m_9236_().m_5776_() && effect.m_19544_() == JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()) {
			this.getPersistentData().m_128347_("select", 0.0);
			this.getPersistentData().m_128347_("skill_domain", 0.0);
			if (FIGHT_LOG)
				System.out.println("BossFight domainRemoved left=" + effect.m_19557_() + " gameTime=" + this.m_9236_().m_46467_());
		}
	}

	@Override
	public void m_7380_(CompoundTag tag) {
		super.m_7380_(tag);
		tag.m_128405_("BossBasicCombo", this.basicCombo);
		tag.m_128405_("BossRoaredPhase", this.roaredPhase);
		tag.m_128405_("BossStoryPhase", this.storyPhase);
		tag.m_128379_("BossHitenLost", this.hitenLost);
		tag.m_128379_("BossDomainNext", this.domainNext);
		tag.m_128405_("BossPhase3Intro", this.phase3Intro);
		tag.m_128379_("BossWounded", this.wounded());
		// A pending second domain is saved as a queued one, so loading restores it as domain2Next.
		tag.m_128379_("BossDomain2Next", this.domain2Next || this.domain2Pending);
		// Remaining ticks are stored rather than the absolute time, so the time spent unloaded
		// does not count against the timer. 0 means no timer.
		tag.m_128356_("BossDomain2Left", this.domain2Until > 0 ? this.domain2Until - this.m_9236_().m_46467_() : 0);
		tag.m_128379_("BossArmsLost", this.armsLost());
		tag.m_128405_("BossFinalState", this.finalState());
	}

	@Override
	public void m_7378_(CompoundTag tag) {
		super.m_7378_(tag);
		// floorMod keeps the combo index between 0 and 7, even for negative saved values.
		this.basicCombo = Math.floorMod(tag.m_128451_("BossBasicCombo"), BASIC_COMBO.length);
		this.storyPhase = Math.max(1, Math.min(4, tag.m_128451_("BossStoryPhase")));
		this.hitenLost = tag.m_128471_("BossHitenLost");
		this.domainNext = tag.m_128471_("BossDomainNext");
		this.phase3Intro = tag.m_128451_("BossPhase3Intro");
		this.f_19804_.m_135381_(WOUNDED, tag.m_128471_("BossWounded"));
		this.domain2Next = tag.m_128471_("BossDomain2Next");
		long left = tag.m_128454_("BossDomain2Left");
		this.domain2Until = left > 0 ? this.m_9236_().m_46467_() + left : 0;
		this.f_19804_.m_135381_(ARMS_LOST, tag.m_128471_("BossArmsLost"));
		this.f_19804_.m_135381_(FINAL_STATE, tag.m_128451_("BossFinalState"));
		// A missing tag reads as 0, and the clamp keeps the phase at 1 or higher.
		this.roaredPhase = Math.max(1, tag.m_128451_("BossRoaredPhase"));
	}
}
