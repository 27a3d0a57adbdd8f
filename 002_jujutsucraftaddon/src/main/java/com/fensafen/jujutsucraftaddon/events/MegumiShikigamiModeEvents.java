package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.procedures.MegumiShikigamiModeToggleProcedure;

import java.util.Comparator;
import java.util.List;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Passive bonuses each tick while Megumi Shikigami Mode is active.
 *
 * Only affects Ten Shadows shikigami owned by the player:
 *   - Ownership is read from the {@code OWNER_UUID} persistent data entry
 *   - Falls back to comparing ForgeData {@code friend_num} when no owner UUID is stored
 *
 * Only the nearest MAX_SHIKIGAMI shikigami get bonuses; the rest are marked with an effect.
 * While any owned shikigami is nearby the mode costs 2 CE per second.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class MegumiShikigamiModeEvents {

    private static final int MAX_SHIKIGAMI = 3;

    /** Persistent data flag set on each shikigami that receives the mode's bonuses */
    private static final String ENHANCED_TAG = "jjku_shikigami_enhanced";

    /** Cached tag key for Ten Shadows shikigami */
    private static final TagKey<EntityType<?>> TEN_SHADOWS_TAG =
            TagKey.m_203882_(Registries.f_256939_,
                    new ResourceLocation("jujutsucraft", "ten_shadows_technique"));

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs only in the END phase, so the body executes once per player tick rather than twice.
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        if (player.m_9236_().m_5776_()) return;
        // Bails out on the client; the pattern also yields the ServerLevel needed for particles
        // and sounds.
        if (!(player.m_9236_() instanceof ServerLevel level)) return;

        // EXIT EARLY: only tick if shikigami mode is actively toggled on
        if (!MegumiShikigamiModeToggleProcedure.isActive(player)) return;

        // Only Megumi can use this
        if (!isMegumi(player)) return;

        // Cache player UUID and FriendNum for fast comparison
        String playerUUID = player.m_20149_();
        // Serialises the whole player into a fresh tag every tick, only to read
        // ForgeData.friend_num. A missing key reads as 0.0, which turns off the friend_num
        // fallback in isOwnedShikigamiFast.
        CompoundTag playerData = new CompoundTag();
        player.m_20240_(playerData);
        double playerFriendNum = playerData.m_128469_("ForgeData").m_128459_("friend_num");

        // Find all OWNED Ten Shadows shikigami within 64 blocks of player ONCE
        // This list is reused for the remaining of the method
        Vec3 playerPos = player.m_20182_();
        // The box is grown by 64 on every axis. That makes it a 128-block cube, not a sphere, so
        // corner shikigami up to about 110 blocks away are included.
        List<Entity> allOwnedShikigami = level.m_6443_(Entity.class,
                new AABB(playerPos, playerPos).m_82400_(64.0),
                e -> isOwnedShikigamiFast(e, playerUUID, playerFriendNum));

        // Mark shikigami beyond the cap (farthest first) with an effect
        if (allOwnedShikigami.size() > MAX_SHIKIGAMI) {
            // Sorts by squared distance, which gives the same order as true distance. Nearest
            // comes first, so indexes from MAX_SHIKIGAMI on are the excess.
            allOwnedShikigami.sort(Comparator.comparingDouble(e -> e.m_20238_(playerPos)));
            for (int i = MAX_SHIKIGAMI; i < allOwnedShikigami.size(); i++) {
                Entity excess = allOwnedShikigami.get(i);
                if (excess instanceof LivingEntity living) {
                    // Reapplied every tick for 40 ticks, so the mark stays while the cap is
                    // exceeded and fades within 2 seconds after.
                    living.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 40, 0, false, false));
                }
            }
            // Trim list to only nearest MAX_SHIKIGAMI for effect processing
            allOwnedShikigami = allOwnedShikigami.subList(0, Math.min(MAX_SHIKIGAMI, allOwnedShikigami.size()));
        }

        // Apply passive ability effects to all active (non-excess) shikigami
        int tick = player.f_19797_;
        // All timing below uses the player's tick count, so every shikigami fires its periodic
        // passive on the same tick.
        for (Entity shikigami : allOwnedShikigami) {
            if (!(shikigami instanceof LivingEntity living)) continue;

            // Registry path of the entity type, used to pick the passive below
            String typeName = getEntityTypeName(shikigami);
            // Enhancement flag
            shikigami.getPersistentData().m_128379_(ENHANCED_TAG, true);

            // Enhancement particles every 20 ticks
            if (tick % 20 == 0) {
                level.m_8767_(ParticleTypes.f_123809_,
                        shikigami.m_20185_(), shikigami.m_20186_() + 1.0, shikigami.m_20189_(),
                        3, 0.3, 0.3, 0.3, 0.05);
            }

            // The first matching substring wins. "totality" is caught here before the Nue branch,
            // and broad keys such as "elephant", "deer" and "ox" only catch types not matched
            // above. Reordering branches changes which passive a type gets. An empty type name
            // matches nothing and gets only the flag and particles.
            if (typeName.contains("divine_dog") || typeName.contains("totality")) {
                // Divine Dogs: Speed II + Strength II periodic
                if (tick % 20 == 0) {
                    // 25-tick effects refreshed every 20 ticks overlap by 5 ticks, so the buff
                    // never lapses between refreshes. The same pattern is used in every branch.
                    living.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 25, 1, false, false));
                    living.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 25, 1, false, false));
                }
                if (tick % 5 == 0) {
                    level.m_8767_(ParticleTypes.f_123746_, shikigami.m_20185_(), shikigami.m_20186_() + 0.3, shikigami.m_20189_(), 1, 0.1, 0.05, 0.1, 0.01);
                }
            } else if (typeName.contains("nue") && !typeName.contains("totality")) {
                // Nue: enhanced lightning — call every 60 ticks for 6-damage bolt on nearest enemy
                if (tick % 60 == 0) nueEnhancedLightning(level, shikigami, player, playerUUID, playerFriendNum);
                if (tick % 20 == 0) living.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 25, 2, false, false));
            } else if (typeName.contains("max_elephant") || typeName.contains("elephant")) {
                // Elephant: enhanced slam every 100 ticks; resist I passive
                if (tick % 100 == 0) elephantEnhancedBlast(level, shikigami, player, playerUUID, playerFriendNum);
                if (tick % 20 == 0) living.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 25, 0, false, false));
            } else if (typeName.contains("rabbit")) {
                // Rabbit: Speed III
                if (tick % 20 == 0) living.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 25, 2, false, false));
            } else if (typeName.contains("serpent") || typeName.contains("orochi")) {
                // Serpent / Orochi: Resistance II on itself
                if (tick % 20 == 0) {
                    living.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 25, 1, false, false));
                }
                // Resistance I on the player while within 10 blocks
                if (tick % 20 == 0 && shikigami.m_20270_(player) < 10.0) {
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 25, 0, false, false));
                }
                // Passive particle
                if (tick % 15 == 0) {
                    level.m_8767_(ParticleTypes.f_123765_,
                            shikigami.m_20185_(), shikigami.m_20186_() + 0.5, shikigami.m_20189_(),
                            2, 0.3, 0.2, 0.3, 0.01);
                }
            } else if (typeName.contains("toad")) {
                // Toad: enhanced push every 80 ticks; resist I passive
                if (tick % 80 == 0) toadEnhancedPush(level, shikigami, player, playerUUID, playerFriendNum);
                if (tick % 20 == 0) living.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 25, 0, false, false));
            } else if (typeName.contains("round_deer") || typeName.contains("deer")) {
                // Round Deer: healing aura near player every 60 ticks if close
                if (tick % 60 == 0 && shikigami.m_20270_(player) < 12.0) {
                    // Each Round Deer within 12 blocks heals 4 health every 60 ticks. Two such
                    // deer give 8 per 3 seconds.
                    player.m_5634_(4.0f);
                    level.m_8767_(ParticleTypes.f_123750_,
                            player.m_20185_(), player.m_20186_() + 1.5, player.m_20189_(),
                            3, 0.3, 0.3, 0.3, 0.02);
                }
            } else if (typeName.contains("piercing_ox") || typeName.contains("ox")) {
                // Piercing Ox: Strength II + Slowness I on itself
                if (tick % 20 == 0) {
                    living.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 25, 1, false, false));
                    living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 25, 0, false, false));
                }
            } else if (typeName.contains("tiger")) {
                // Tiger: Speed II + Strength I on itself
                if (tick % 20 == 0) {
                    living.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 25, 1, false, false));
                    living.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 25, 0, false, false));
                }
            } else if (typeName.contains("mahoraga")) {
                if (tick % 20 == 0) {
                    living.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 25, 2, false, false));
                    living.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 25, 1, false, false));
                    living.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 25, 0, false, false));
                }
            } else if (typeName.contains("agito")) {
                if (tick % 20 == 0) {
                    living.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 25, 1, false, false));
                    living.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 25, 1, false, false));
                    living.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 25, 0, false, false));
                }
            }
        }

        // Maintenance cost: 2 CE/s
        if (tick % 20 == 0 && !allOwnedShikigami.isEmpty()) {
            // The charge is 2 CE every 20 ticks while at least one owned shikigami is kept.
            // Bonuses were already applied this tick even if CE runs out here.
            player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(v -> {
                // Exactly 2 CE is not enough; the mode switches off instead of draining to 0.
                if (v.PlayerCursePower > 2) {
                    v.PlayerCursePower -= 2;
                    v.syncPlayerVariables(player);
                } else {
                    // Out of CE — auto-disable
                    player.getPersistentData().m_128347_("jjku_shikigami_mode", 0);
                    player.m_5661_(Component.m_237113_(
                            "§cShikigami Mode deactivated — not enough CE!"), false);
                    level.m_5594_(null, player.m_20183_(),
                            SoundEvents.f_11738_, SoundSource.PLAYERS, 0.5f, 1.0f);
                }
            });
        }

        if (tick % 30 == 0) {
            level.m_8767_(ParticleTypes.f_123809_,
                    player.m_20185_(), player.m_20186_() + 2.0, player.m_20189_(), 2, 0.2, 0.1, 0.2, 0.05);
        }
    }

    /** Fires enhanced Nue lightning at the nearest entity near the shikigami (6 base dmg, 2s Slowness IV) */
    private static void nueEnhancedLightning(ServerLevel level, Entity nue, Player player, String playerUUID, double playerFriendNum) {
        // Searches an 8-block cube around the Nue. It skips the player, the Nue itself, the
        // player's own shikigami and dead entities; any other living entity can be hit.
        List<LivingEntity> nearby = level.m_6443_(
                LivingEntity.class, new AABB(nue.m_20182_(), nue.m_20182_()).m_82400_(8.0),
                e -> e != player && e != nue && !isOwnedShikigamiFast(e, playerUUID, playerFriendNum) && e.m_6084_());
        if (nearby.isEmpty()) return;
        // Sorting by squared distance puts the nearest target first.
        nearby.sort(Comparator.comparingDouble(e -> e.m_20280_(nue)));
        LivingEntity target = nearby.get(0);
        level.m_8767_(ParticleTypes.f_175830_,
                target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), 20, 0.3, 0.5, 0.3, 0.1);
        level.m_8767_(ParticleTypes.f_123747_,
                target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), 1, 0, 0, 0, 0);
        float _nue_enh_dmg = 6.0f;
        double _nue_enh_mult = ServerConfigRegistry.getDouble("Damage Multipliers.megumi_shadows");
        // The multiplier applies only when it is positive and not 1. For example, 1.5 gives 9.0
        // damage, while 0 or a negative value keeps the base 6.
        if (_nue_enh_mult > 0 && _nue_enh_mult != 1.0) _nue_enh_dmg = (float) (_nue_enh_dmg * _nue_enh_mult);
        // The hit comes from the Nue with the player as the causing entity.
        target.m_6469_(player.m_269291_().m_269104_(nue, player), _nue_enh_dmg);
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 3, false, false));
        target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 40, 0, false, false));
        level.m_5594_(null, target.m_20183_(),
                SoundEvents.f_12090_, SoundSource.HOSTILE, 0.3f, 1.5f);
    }

    /** Enhanced elephant slam — 4 base dmg AoE + strong knockback to nearby entities */
    private static void elephantEnhancedBlast(ServerLevel level, Entity elephant, Player player, String playerUUID, double playerFriendNum) {
        // Searches a 6-block cube around the elephant with the same exclusions as the Nue strike.
        List<LivingEntity> nearby = level.m_6443_(
                LivingEntity.class, new AABB(elephant.m_20182_(), elephant.m_20182_()).m_82400_(6.0),
                e -> e != player && e != elephant && !isOwnedShikigamiFast(e, playerUUID, playerFriendNum) && e.m_6084_());
        for (LivingEntity e : nearby) {
            // Points horizontally away from the elephant. An entity at the exact same position
            // gets a zero vector and is only lifted by 0.4.
            Vec3 dir = e.m_20182_().m_82546_(elephant.m_20182_()).m_82541_();
            e.m_5997_(dir.f_82479_ * 1.5, 0.4, dir.f_82481_ * 1.5);
            // Marks the entity so the changed velocity is sent to clients.
            e.f_19864_ = true;
            float _elephant_dmg = 4.0f;
            double _elephant_mult = ServerConfigRegistry.getDouble("Damage Multipliers.megumi_shadows");
            // The config value is read once per hit entity. The same rule applies: a multiplier of
            // 2.0 turns 4 into 8, and values of 0 or below leave 4.
            if (_elephant_mult > 0 && _elephant_mult != 1.0) _elephant_dmg = (float) (_elephant_dmg * _elephant_mult);
            e.m_6469_(player.m_269291_().m_269104_(elephant, player), _elephant_dmg);
        }
        level.m_8767_(ParticleTypes.f_123769_,
                elephant.m_20185_(), elephant.m_20186_() + 1.0, elephant.m_20189_(), 40, 3.0, 0.5, 3.0, 0.1);
        level.m_8767_(ParticleTypes.f_123795_,
                elephant.m_20185_(), elephant.m_20186_() + 0.5, elephant.m_20189_(), 20, 2.0, 0.3, 2.0, 0.05);
        level.m_5594_(null, elephant.m_20183_(),
                SoundEvents.f_11917_, SoundSource.HOSTILE, 1.0f, 0.7f);
    }

    /** Enhanced Toad area push — pushes nearby entities away from the player with stronger force */
    private static void toadEnhancedPush(ServerLevel level, Entity toad, Player player, String playerUUID, double playerFriendNum) {
        // Centred on the player, not the toad, so the toad's own position does not matter for
        // range.
        List<LivingEntity> nearby = level.m_6443_(
                LivingEntity.class, new AABB(player.m_20182_(), player.m_20182_()).m_82400_(8.0),
                e -> e != player && e != toad && !isOwnedShikigamiFast(e, playerUUID, playerFriendNum) && e.m_6084_());
        for (LivingEntity e : nearby) {
            // Pushes away from the player at twice the horizontal strength, with a 0.5 lift.
            Vec3 dir = e.m_20182_().m_82546_(player.m_20182_()).m_82541_();
            e.m_5997_(dir.f_82479_ * 2.0, 0.5, dir.f_82481_ * 2.0);
            e.f_19864_ = true;
            level.m_8767_(ParticleTypes.f_123753_,
                    e.m_20185_(), e.m_20186_() + 0.5, e.m_20189_(), 5, 0.2, 0.2, 0.2, 0.02);
        }
        // Sound only when something was pushed
        if (!nearby.isEmpty()) {
            level.m_5594_(null, toad.m_20183_(),
                    SoundEvents.f_12384_, SoundSource.HOSTILE, 0.8f, 0.6f);
        }
    }

    /**
     * Fast shikigami check using tag + owner UUID instead of full NBT load.
     */
    private static boolean isOwnedShikigamiFast(Entity entity, String playerUUID, double playerFriendNum) {
        // First check: is this entity in the ten_shadows_technique tag?
        if (!entity.m_6095_().m_204039_(TEN_SHADOWS_TAG)) return false;
        // Second check: does it have a matching owner UUID in persistent data?
        String ownerUUID = entity.getPersistentData().m_128461_("OWNER_UUID");
        // A stored owner that differs from the player rejects the entity outright; friend_num is
        // consulted only when no owner string is stored.
        if (!ownerUUID.isEmpty()) {
            return ownerUUID.equals(playerUUID);
        }
        // Fallback: check friend_num (slower) — only if owner NBT not set
        if (playerFriendNum == 0.0) return false;
        CompoundTag entityData = new CompoundTag();
        entity.m_20240_(entityData);
        double entityFriendNum = entityData.m_128469_("ForgeData").m_128459_("friend_num");
        // Exact double equality; friend_num values must match precisely.
        return playerFriendNum == entityFriendNum;
    }

    private static String getEntityTypeName(Entity entity) {
        ResourceLocation rl =
                ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        // Returns only the path, without the namespace, so the branch checks match on names from
        // any mod.
        return rl != null ? rl.m_135815_().toLowerCase() : "";
    }

    private static boolean isMegumi(Player player) {
        // If the capability is absent, a default-constructed variables object is used instead of
        // failing.
        JujutsucraftModVariables.PlayerVariables v = player
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
        // Either technique slot equal to 6 qualifies.
        return v.PlayerCurseTechnique == 6.0 || v.PlayerCurseTechnique2 == 6.0;
    }
}
