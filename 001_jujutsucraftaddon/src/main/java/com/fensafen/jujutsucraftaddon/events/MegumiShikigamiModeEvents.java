/*
 * While Shikigami Mode is on for a player whose technique slot holds 6.0, each fifth server tick
 * collects that player's shikigami within 32 blocks and keeps the three nearest. Each kept
 * shikigami is stamped and runs a routine picked by substrings of its entity type path. Most
 * routines refresh short effects every 20 ticks; the nue, elephant and toad routines call helpers
 * for a lightning zap, a knockback blast and a push, and the deer heals the owner.
 * isOwnedShikigamiFast decides ownership in every scan. While shikigami are found, upkeep spends 2
 * cursed energy every 20 ticks and turns the mode off once the pool is 2 or less.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.procedures.MegumiShikigamiModeToggleProcedure;
import com.fensafen.jujutsucraftaddon.util.JJKURCEMath;
import com.fensafen.jujutsucraftaddon.util.MahoragaPerformance;

import java.util.Comparator;
import java.util.List;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Megumi Shikigami Mode Events — while the mode is active, buffs the nearest
 * owned shikigami, triggers their periodic special attacks and drains CE for upkeep.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class MegumiShikigamiModeEvents {

    /**
     * At most this many shikigami, nearest first, are enhanced per pass; any beyond that count
     * only receive a short effect.
     */
    private static final int MAX_SHIKIGAMI = 3;

    /**
     * This persistent-data flag is written on each processed shikigami and is never cleared
     * anywhere in this class.
     */
    private static final String ENHANCED_TAG = "jjku_shikigami_enhanced";

    /**
     * This entity-type tag comes from the jujutsucraft namespace; membership in it is the first
     * gate in isOwnedShikigamiFast.
     */
    private static final net.minecraft.tags.TagKey<net.minecraft.world.entity.EntityType<?>> TEN_SHADOWS_TAG =
            net.minecraft.tags.TagKey.m_203882_(net.minecraft.core.registries.Registries.f_256939_,
                    new net.minecraft.resources.ResourceLocation("jujutsucraft", "ten_shadows_technique"));

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Timing starts only for a non-null server-side player; otherwise 0L is still passed to
        // the report in the finally block.
        final long perfStart = event.player != null && !event.player.m_9236_().m_5776_() ? MahoragaPerformance.start() : 0L;

        try {
            if (event.phase != TickEvent.Phase.END)
                return;
            Player player = event.player;
            if (player.m_9236_().m_5776_())
                return;
            // Binding the ServerLevel here gives the scans and particle calls below a server world
            // to work on.
            if (!(player.m_9236_() instanceof ServerLevel level))
                return;

            // Only run while mode is active
            if (!MegumiShikigamiModeToggleProcedure.isActive(player))
                return;
            // isMegumi accepts the player only when either technique slot holds exactly 6.0.
            if (!isMegumi(player))
                return;

            // Only run every 5 ticks
            if (player.f_19797_ % 5 != 0)
                return;

            // Owner identity is read once per pass and handed to every scan and helper, so all of
            // them agree on which entities count as owned shikigami.
            String ownerUUID = player.m_20149_();
            // A missing friend_num key reads as 0.0, which isOwnedShikigamiFast treats as "no
            // fallback match".
            double ownerFriendNum = player.getPersistentData().m_128459_("friend_num");

            // ── Scan for all owned shikigami ─────────────────────────────────────
            Vec3 center = player.m_20182_();
            // A zero-size box at the player's position, grown by 32 in every direction, gives a
            // 64-block cube.
            List<Entity> ownedShikigami = MahoragaPerformance.scan("MegumiShikigamiModeEvents",
                    level.m_6443_(Entity.class,
                    new AABB(center, center).m_82400_(32.0),
                    e -> isOwnedShikigamiFast(e, ownerUUID, ownerFriendNum)));

            // ── Cap at MAX_SHIKIGAMI — only the nearest are enhanced ──────────
            if (ownedShikigami.size() > MAX_SHIKIGAMI) {
                // Squared distance gives the same ordering as true distance without square roots.
                // With five shikigami found, indices 3 and 4 fall outside the processed list.
                ownedShikigami.sort(Comparator.comparingDouble(e -> e.m_20238_(center)));
                for (int i = MAX_SHIKIGAMI; i < ownedShikigami.size(); i++) {
                    Entity excess = ownedShikigami.get(i);
                    // Extras are not removed, only given a brief glow
                    if (excess instanceof LivingEntity living) {
                        // The 40-tick effect is reapplied every 5-tick pass for as long as the
                        // shikigami stays beyond the nearest three.
                        living.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 40, 0, false, false));
                    }
                }
                // Only process first MAX_SHIKIGAMI
                ownedShikigami = ownedShikigami.subList(0, Math.min(MAX_SHIKIGAMI, ownedShikigami.size()));
            }

            int tickCount = player.f_19797_;

            // ── Apply enhancement to every owned shikigami each tick-group ────────
            for (Entity shikigami : ownedShikigami) {
                // Entities that are not a LivingEntity get neither the stamp nor any routine.
                if (!(shikigami instanceof LivingEntity living))
                    continue;

                // Each branch ends in continue, so the first matching substring wins. A path
                // holding both "tiger" and "agito" takes the tiger branch. An empty path from an
                // unregistered type matches nothing and only gets the stamp and the particles.
                String entityTypeName = getEntityTypeName(shikigami);

                // Always re-stamp so we know this one is enhanced
                shikigami.getPersistentData().m_128379_(ENHANCED_TAG, true);

                // ── Enhancement particles
                if (tickCount % 20 == 0) {
                    level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123809_,
                            shikigami.m_20185_(), shikigami.m_20186_() + 1.0, shikigami.m_20189_(),
                            3, 0.3, 0.3, 0.3, 0.05);
                }

                // ── Divine Dog Totality: strength + speed buff, particle ──────────
                if (entityTypeName.contains("divine_dog") || entityTypeName.contains("totality")) {
                    if (tickCount % 20 == 0) {
                        // A 25-tick effect refreshed every 20 ticks overlaps by 5 ticks, so the
                        // buff does not lapse while the mode keeps running. The same timing is
                        // used throughout.
                        living.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 25, 1, false, false));
                        living.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 25, 1, false, false));
                    }
                    // The pass gate already guarantees tickCount % 5 == 0, so this particle
                    // appears on every pass.
                    if (tickCount % 5 == 0) {
                        level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123746_,
                                shikigami.m_20185_(), shikigami.m_20186_() + 0.3, shikigami.m_20189_(),
                                1, 0.1, 0.05, 0.1, 0.01);
                    }
                    continue;
                }

                // ── Nue Enhanced: lightning zap every 60 ticks ────────────────────
                if (entityTypeName.contains("nue") && !entityTypeName.contains("totality")) {
                    if (tickCount % 60 == 0) {
                        // Every 60 ticks is every twelfth pass.
                        nueEnhancedLightning(level, shikigami, player, ownerUUID, ownerFriendNum);
                    }

                    // Extra speed via effect, refreshed
                    if (tickCount % 20 == 0) {
                        living.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 25, 2, false, false));
                    }
                    continue;
                }

                // ── Max Elephant: periodic AoE blast ─────────────────────────────
                if (entityTypeName.contains("max_elephant") || entityTypeName.contains("elephant")) {
                    if (tickCount % 100 == 0) {
                        // At once per 100 ticks, this is the slowest of the periodic attacks.
                        elephantEnhancedBlast(level, shikigami, player, ownerUUID, ownerFriendNum);
                    }

                    // Extra resistance, refreshed
                    if (tickCount % 20 == 0) {
                        living.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 25, 0, false, false));
                    }
                    continue;
                }

                // ── Rabbit Escape: speed buff ─────────────────────────────────────
                if (entityTypeName.contains("rabbit")) {
                    if (tickCount % 20 == 0) {
                        living.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 25, 2, false, false));
                    }
                    continue;
                }

                // ── Orochi: resistance for itself and a nearby owner ─────────────
                if (entityTypeName.contains("serpent") || entityTypeName.contains("orochi")) {
                    if (tickCount % 20 == 0) {
                        living.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 25, 1, false, false));
                    }
                    // If near Megumi — give resistance
                    if (tickCount % 20 == 0) {
                        // This checks straight-line distance to the owner against 10 blocks. The
                        // owner gets a level-0 effect while the serpent itself gets amplifier 1.
                        if (shikigami.m_20270_(player) < 10) {
                            player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 25, 0, false, false));
                        }
                    }
                    if (tickCount % 15 == 0) {
                        level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123765_,
                                shikigami.m_20185_(), shikigami.m_20186_() + 0.5,
                                shikigami.m_20189_(), 2, 0.3, 0.2, 0.3, 0.01);
                    }
                    continue;
                }

                // ── Toad: AoE push every 80 ticks ─────────────────────────────────
                if (entityTypeName.contains("toad")) {
                    if (tickCount % 80 == 0) {
                        toadEnhancedPush(level, shikigami, player, ownerUUID, ownerFriendNum);
                    }

                    // Extra resistance, refreshed
                    if (tickCount % 20 == 0) {
                        living.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 25, 0, false, false));
                    }
                    continue;
                }

                // ── Round Deer: healing aura every 60 ticks ───────────────────────
                if (entityTypeName.contains("round_deer") || entityTypeName.contains("deer")) {
                    // Every 60 ticks, a deer within 12 blocks heals the owner by 4 health points;
                    // a farther deer does nothing on that pass.
                    if (tickCount % 60 == 0) {
                        // If near Megumi — heal her owner
                        if (shikigami.m_20270_(player) < 12) {
                            player.m_5634_(4.0f);
                            level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123750_,
                                    player.m_20185_(),
                                    player.m_20186_() + 1.5,
                                    player.m_20189_(),
                                    3, 0.3, 0.3, 0.3, 0.02);
                        }
                    }
                    continue;
                }

                // ── Piercing Ox: strength & slowness ──────────────────────────────
                if (entityTypeName.contains("piercing_ox") || entityTypeName.contains("ox")) {
                    if (tickCount % 20 == 0) {
                        living.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 25, 1, false, false));
                        living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 25, 0, false, false));
                    }
                    continue;
                }

                // ── Tiger Agito: strong combat buffs ─────────────────────────────
                if (entityTypeName.contains("tiger")) {
                    // This is checked before agito, so a path containing both words gets only
                    // these two effects.
                    if (tickCount % 20 == 0) {
                        living.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 25, 1, false, false));
                        living.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 25, 0, false, false));
                    }
                    continue;
                }

                // ── Mahoraga: power buffs ─────────────────────────────────────────
                if (entityTypeName.contains("mahoraga")) {
                    if (tickCount % 20 == 0) {
                        living.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 25, 2, false, false));
                        living.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 25, 1, false, false));
                        living.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 25, 0, false, false));
                    }
                    continue;
                }

                // ── Agito: combat buffs ──────────────────────────────────────────
                if (entityTypeName.contains("agito")) {
                    if (tickCount % 20 == 0) {
                        living.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 25, 1, false, false));
                        living.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 25, 1, false, false));
                        living.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 25, 0, false, false));
                    }
                }
            }

            // ── Drain CE cost — 2 CE every 20 ticks for upkeep ───────────────────
            if (tickCount % 20 == 0 && !ownedShikigami.isEmpty()) {
                player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .ifPresent(cap -> {
                            // The test is strictly greater than 2, so a pool of exactly 2 takes
                            // the deactivation branch instead of being spent down to zero.
                            if (cap.PlayerCursePower > 2) {
                                cap.PlayerCursePower = JJKURCEMath.spend(cap.PlayerCursePower, 2);
                                cap.syncPlayerVariables(player);
                            } else {
                                // Out of CE — disable mode
                                player.getPersistentData().m_128347_("jjku_shikigami_mode", 0.0);
                                player.m_5661_(net.minecraft.network.chat.Component.m_237113_(
                                        "§cShikigami Mode deactivated — not enough CE!"), false);
                                level.m_5594_(null, player.m_20183_(),
                                        net.minecraft.sounds.SoundEvents.f_11738_,
                                        net.minecraft.sounds.SoundSource.PLAYERS, 0.5f, 1.0f);
                            }
                        });
            }

            // ── Ambient particles above Megumi while the mode is on (every 30 ticks)
            if (tickCount % 30 == 0) {
                // This is emitted every 30 ticks even when no shikigami were found, unlike the
                // upkeep drain.
                level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123809_,
                        player.m_20185_(), player.m_20186_() + 2.0, player.m_20189_(),
                        2, 0.2, 0.1, 0.2, 0.05);
            }
        } finally {
            // This runs after every early return too, so each server-side tick is reported against
            // its start time.
            MahoragaPerformance.event("MegumiShikigamiModeEvents", perfStart);
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Nue Enhanced — single lightning zap on the nearest target
    // ══════════════════════════════════════════════════════════════════════════

    private static void nueEnhancedLightning(ServerLevel level, Entity nue,
                                              Player owner, String ownerUUID, double ownerFriendNum) {
        // Targets are living entities within 8 blocks of the nue that are still alive. The owner,
        // the nue itself and the owner's other shikigami are excluded.
        List<LivingEntity> targets = MahoragaPerformance.scan("MegumiShikigamiModeEvents",
                level.m_6443_(LivingEntity.class, new AABB(nue.m_20182_(), nue.m_20182_()).m_82400_(8.0), e -> e != owner && e != nue && !isOwnedShikigamiFast(e, ownerUUID, ownerFriendNum) && e.m_6084_()));

        if (targets.isEmpty())
            return;
        // Sorting by squared distance to the nue puts the closest at index 0. With nobody in
        // range, the method has already returned before any effect or sound.
        targets.sort(Comparator.comparingDouble(e -> e.m_20280_(nue)));
        LivingEntity target = targets.get(0);

        // Lightning particles on the target, then damage
        level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_175830_, target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), 20, 0.3, 0.5, 0.3, 0.1);
        level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123747_, target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
        float _nue_enh_dmg = 6.0f;
        // This deals a fixed 6.0 damage through a source built from the owner's damage sources,
        // with the nue and the owner as its two entities.
        target.m_6469_(owner.m_269291_().m_269104_(nue, owner), _nue_enh_dmg);

        // Brief stun
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 3, false, false));
        target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 40, 0, false, false));

        level.m_5594_(null, target.m_20183_(), net.minecraft.sounds.SoundEvents.f_12090_,
                net.minecraft.sounds.SoundSource.HOSTILE, 0.3f, 1.5f);
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Max Elephant Enhanced — AoE blast pushing all nearby entities away
    // ══════════════════════════════════════════════════════════════════════════

    private static void elephantEnhancedBlast(ServerLevel level, Entity elephant,
                                               Player owner, String ownerUUID, double ownerFriendNum) {
        // The 6-block box is centred on the elephant, and the same exclusions as the nue scan
        // apply.
        List<LivingEntity> targets = MahoragaPerformance.scan("MegumiShikigamiModeEvents",
                level.m_6443_(LivingEntity.class,
                new AABB(elephant.m_20182_(), elephant.m_20182_()).m_82400_(6.0),
                e -> e != owner && e != elephant
                        && !isOwnedShikigamiFast(e, ownerUUID, ownerFriendNum)
                        && e.m_6084_()));

        for (LivingEntity target : targets) {
            // This is the unit vector from elephant to target. A target 3 blocks east yields (1,
            // 0, 0) and a push of (1.5, 0.4, 0). A target exactly at the elephant's position gets
            // a zero vector from normalize, so it receives only the 0.4 lift.
            Vec3 knockDir = target.m_20182_()
                    .m_82546_(elephant.m_20182_())
                    .m_82541_();
            target.m_5997_(
                    knockDir.f_82479_ * 1.5, 0.4,
                    knockDir.f_82481_ * 1.5);
            // Setting this flag makes the server send the changed velocity to clients.
            target.f_19864_ = true;
            float _elephant_dmg = 4.0f;
            // Damage follows the push in the same loop, at 4.0 per target.
            target.m_6469_(owner.m_269291_().m_269104_(elephant, owner), _elephant_dmg);
        }

        // Large radial burst particles
        level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123769_,
                elephant.m_20185_(), elephant.m_20186_() + 1.0,
                elephant.m_20189_(), 40, 3.0, 0.5, 3.0, 0.1);
        level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123795_,
                elephant.m_20185_(), elephant.m_20186_() + 0.5,
                elephant.m_20189_(), 20, 2.0, 0.3, 2.0, 0.05);
        level.m_5594_(null, elephant.m_20183_(),
                net.minecraft.sounds.SoundEvents.f_11917_,
                net.minecraft.sounds.SoundSource.HOSTILE, 1.0f, 0.7f);
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Toad Enhanced — AoE tongue push away from owner
    // ══════════════════════════════════════════════════════════════════════════

    private static void toadEnhancedPush(ServerLevel level, Entity toad,
                                          Player owner, String ownerUUID, double ownerFriendNum) {
        // Unlike the elephant, the 8-block box and the push direction are centred on the owner.
        // Enemies are shoved away from the player wherever the toad stands, and no damage is
        // dealt.
        List<LivingEntity> targets = MahoragaPerformance.scan("MegumiShikigamiModeEvents",
                level.m_6443_(LivingEntity.class,
                new AABB(owner.m_20182_(), owner.m_20182_()).m_82400_(8.0),
                e -> e != owner && e != toad
                        && !isOwnedShikigamiFast(e, ownerUUID, ownerFriendNum)
                        && e.m_6084_()));

        for (LivingEntity target : targets) {
            Vec3 pushDir = target.m_20182_()
                    .m_82546_(owner.m_20182_())
                    .m_82541_();
            // The horizontal push is twice the unit direction, with a fixed 0.5 lift. A target 4
            // blocks toward -z from the owner has direction (0, 0, -1) and gets (0, 0.5, -2).
            target.m_5997_(
                    pushDir.f_82479_ * 2.0, 0.5,
                    pushDir.f_82481_ * 2.0);
            target.f_19864_ = true;

            level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123753_,
                    target.m_20185_(), target.m_20186_() + 0.5, target.m_20189_(),
                    5, 0.2, 0.2, 0.2, 0.02);
        }

        // The sound plays only when at least one target was pushed.
        if (!targets.isEmpty()) {
            level.m_5594_(null, toad.m_20183_(),
                    net.minecraft.sounds.SoundEvents.f_12384_,
                    net.minecraft.sounds.SoundSource.HOSTILE, 0.8f, 0.6f);
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Helpers
    // ══════════════════════════════════════════════════════════════════════════

    private static boolean isOwnedShikigamiFast(Entity entity, String ownerUUID, double ownerFriendNum) {
        // Entity types outside the ten-shadows tag are rejected before any persistent data is
        // read.
        if (!entity.m_6095_().m_204039_(TEN_SHADOWS_TAG))
            return false;
        String storedOwner = entity.getPersistentData().m_128461_("OWNER_UUID");
        // A non-empty stored OWNER_UUID decides the match outright, by string equality with the
        // owner's UUID string.
        if (!storedOwner.isEmpty()) {
            return storedOwner.equals(ownerUUID);
        }
        // Without an OWNER_UUID, the fallback compares friend_num. An owner value of 0 rejects,
        // because entities lacking the key also read as 0 and would otherwise all match.
        if (ownerFriendNum == 0)
            return false;
        double entityFriend = entity.getPersistentData().m_128459_("friend_num");
        return ownerFriendNum == entityFriend;
    }

    private static String getEntityTypeName(Entity entity) {
        // Only the registry key's path is used, lowercased; the namespace is dropped before the
        // substring tests.
        net.minecraft.resources.ResourceLocation rl = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return rl != null ? rl.m_135815_().toLowerCase() : "";
    }

    private static boolean isMegumi(Player player) {
        JujutsucraftModVariables.PlayerVariables vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
        // Either technique slot holding exactly 6.0 qualifies. When the capability is absent, the
        // default instance from orElse is checked instead.
        return vars.PlayerCurseTechnique == 6.0 || vars.PlayerCurseTechnique2 == 6.0;
    }
}
