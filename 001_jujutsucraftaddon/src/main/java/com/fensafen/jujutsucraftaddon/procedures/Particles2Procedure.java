/*
 * Spawns a random burst of slash-style particles around an entity, then conditionally calls
 * m_21195_ on it with the SHRINE_EFFECT mob effect. The single static execute method runs three
 * rounds. Each round draws Math.random() once and picks one of five probability bands, and each
 * band emits a fixed set of four or five particle types, with every emission drawing its own
 * position offsets. Particle calls happen only when the world is a ServerLevel, while the closing
 * check on the entity's "skill_domain" persistent value runs on any world. The class keeps no
 * state, so calls are independent of each other and need no particular order.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

/**
 * Has no fields or constructor logic. Callers use the static execute directly, and nothing carries
 * over from one call to the next.
 */
public class Particles2Procedure {
    /**
     * Takes the world to send particles into and the entity whose position centres the burst. Each
     * round fires four calls in bands one, two, three and five and five calls in band four, so one
     * execute sends between 12 and 15 particle calls. The exception is a roll landing exactly on a
     * band edge, which makes that round send none. All results are side effects on the world and
     * the entity; nothing is returned.
     */
    public static void execute(LevelAccessor world, Entity entity) {
        // A null entity returns before any roll, because every later step reads its coordinates or
        // persistent data. A null world is not checked here; it simply fails each ServerLevel
        // test, so no particles are sent, but the closing "skill_domain" check still runs.
        if (entity == null)
            return;
        // three independent rolls, each picking one set of slash particles scattered around the entity
        double roll = Math.random();
        // Band one: a roll below 0.01, about 1% of rounds. It emits HAITI_5, KAI_5, HAITI_9 and
        // HORIZONTAL_SLASH_2, the same set and order as band three, so this set appears in about
        // 21% of rounds overall (0.01 + 0.2).
        if (roll < 0.01) {
            // Each particle call repeats the ServerLevel test, so on any other world the whole
            // band is skipped without error. On each axis, the position is the entity's m_20185_,
            // m_20186_ or m_20189_ value plus an Mth.m_216263_ draw with bounds -1 and 1, times
            // 35. For example, an entity at x = 100 with a draw of 0.5 gives x = 117.5, and a draw
            // of -1 gives 65. The following 0, the three draws bounded by ±0.001 and the final 4
            // are the same in every call of this method.
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HAITI_5.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
            // KAI_5 draws its own three offsets instead of reusing those of the HAITI_5 call
            // above. The two particles therefore land at independent points that can differ by up
            // to 70 on one axis, for instance one at -35 and the other at +35 from the entity.
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.KAI_5.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
            // RandomSource.m_216327_() is called afresh for each of the six draws in a call. No
            // source object is stored between calls, and none of these draws affects the
            // Math.random() value that picked the band.
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HAITI_9.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
            // HORIZONTAL_SLASH_2 closes band one. Band three lists the same four types in the same
            // order as separate code, so editing one band leaves the other unchanged.
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HORIZONTAL_SLASH_2.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
        } else if (roll > 0.01 && roll < 0.1) {
            // Band two takes rolls strictly between 0.01 and 0.1, about 9% of rounds, and emits
            // HAITI_6, KAI_6, HAITI_7 and HORIZONTAL_SLASH. A roll of exactly 0.01 fails both this
            // strict test and band one's "below 0.01" test, so that value sends nothing this
            // round.
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HAITI_6.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
            // Band five emits these same four types with KAI_6 first. Together, bands two and five
            // send this set in about 59% of rounds (0.09 + 0.5), which makes it the most frequent
            // set.
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.KAI_6.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
            // HAITI_7 gets the same trailing 0, ±0.001 draws and 4 as every other call, so calls
            // differ only in particle type and in their freshly drawn position.
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HAITI_7.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
            // HORIZONTAL_SLASH ends band two. Order within a band only decides the order the calls
            // are sent in, since no call reads anything another call produced.
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HORIZONTAL_SLASH.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
        } else if (roll > 0.1 && roll < 0.3) {
            // Band three takes rolls strictly between 0.1 and 0.3, about 20% of rounds, and
            // repeats band one's four calls. A roll of exactly 0.1 matches neither this band nor
            // band two, so that round sends nothing.
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HAITI_5.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
            // This KAI_5 call has the same arguments as the one in band one. For an entity at y =
            // 64, a draw of -0.2 places it at 64 - 7 = 57, so particles can appear below the
            // entity as well as above.
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.KAI_5.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HAITI_9.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
            // HORIZONTAL_SLASH_2 closes band three. Its 4 particles per call are counted in the 12
            // to 15 total given above.
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HORIZONTAL_SLASH_2.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
        } else if (roll > 0.3 && roll < 0.5) {
            // Band four takes rolls strictly between 0.3 and 0.5, about 20% of rounds. It is the
            // only band with five calls, and the only band that uses HAITI_10, KAI_10, HAITI_8,
            // HORIZONTAL_SLASH_BLACK and HORIZONTAL_KAI. A roll of exactly 0.3 sends nothing.
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HAITI_10.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
            // KAI_10 is positioned like every other call. For an entity at z = -20, a draw of 0.9
            // gives -20 + 31.5 = 11.5, so the offset can cross zero into the opposite sign.
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.KAI_10.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
            // HAITI_8 appears nowhere outside band four, so it shows up only in rounds whose roll
            // lands in this 0.3 to 0.5 window.
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HAITI_8.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
            // HORIZONTAL_SLASH_BLACK is likewise unique to band four. Across three rounds, the
            // chance that at least one round reaches this band is 1 - 0.8^3 = 0.488.
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HORIZONTAL_SLASH_BLACK.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
            // HORIZONTAL_KAI is the fifth call that makes band four the largest. Expected calls
            // per round are 0.8 × 4 + 0.2 × 5 = 4.2, so one execute sends about 12.6 calls on
            // average.
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HORIZONTAL_KAI.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
        } else if (roll > 0.5 && roll < 1) {
            // Band five takes rolls strictly between 0.5 and 1, about 50% of rounds, and sends the
            // band-two set with KAI_6 first. Math.random() always returns less than 1, so the
            // upper test always holds here, and only a roll of exactly 0.5 is left outside every
            // band.
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.KAI_6.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HAITI_6.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HAITI_7.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
            // HORIZONTAL_SLASH ends band five and the first round. The second round follows
            // whether or not this round sent anything.
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HORIZONTAL_SLASH.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
        }
        // The second round overwrites roll with a new draw. The first round's value is no longer
        // read after its branch, so this round's band is chosen independently; all three rounds
        // landing in band one, for example, has a chance of 0.01^3, one in a million.
        roll = Math.random();
        // This round uses the same five thresholds and particle sets as the first, written out
        // again. Changing a threshold or type in one round leaves the other two rounds as they
        // were.
        if (roll < 0.01) {
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HAITI_5.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.KAI_5.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HAITI_9.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HORIZONTAL_SLASH_2.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
        } else if (roll > 0.01 && roll < 0.1) {
            // Band two of the second round matches the first round's band two call for call, so a
            // round landing here again adds the 59%-frequency set.
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HAITI_6.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.KAI_6.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HAITI_7.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HORIZONTAL_SLASH.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
        } else if (roll > 0.1 && roll < 0.3) {
            // Band three of the second round again repeats band one's types. This gives the same
            // 21% combined chance for that set as in the first round.
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HAITI_5.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.KAI_5.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HAITI_9.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HORIZONTAL_SLASH_2.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
        } else if (roll > 0.3 && roll < 0.5) {
            // Band four of the second round sends the five types found only in band four. An
            // execute where all three rounds land here sends the maximum of 15 calls.
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HAITI_10.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.KAI_10.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HAITI_8.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HORIZONTAL_SLASH_BLACK.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HORIZONTAL_KAI.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
        } else if (roll > 0.5 && roll < 1) {
            // Band five of the second round. Because Math.random() stays below 1, its upper bound
            // never excludes a roll.
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.KAI_6.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HAITI_6.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HAITI_7.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
            // The second round ends here with HORIZONTAL_SLASH. Any number of rounds, from zero to
            // all three, may have sent particles by this point, since only exact band-edge rolls
            // skip a round.
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HORIZONTAL_SLASH.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
        }
        // The third and final round draws a new roll and chooses a band the same way. Its result
        // does not depend on either earlier round.
        roll = Math.random();
        // Band one of the third round: a roll below 0.01 again sends the HAITI_5, KAI_5, HAITI_9
        // and HORIZONTAL_SLASH_2 set.
        if (roll < 0.01) {
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HAITI_5.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.KAI_5.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HAITI_9.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HORIZONTAL_SLASH_2.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
        } else if (roll > 0.01 && roll < 0.1) {
            // Band two of the third round, rolls strictly between 0.01 and 0.1. A roll of exactly
            // 0.01 still sends nothing.
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HAITI_6.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.KAI_6.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HAITI_7.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HORIZONTAL_SLASH.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
        } else if (roll > 0.1 && roll < 0.3) {
            // Band three of the third round, rolls strictly between 0.1 and 0.3, with the same
            // four calls as band one.
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HAITI_5.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.KAI_5.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HAITI_9.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HORIZONTAL_SLASH_2.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
        } else if (roll > 0.3 && roll < 0.5) {
            // Band four of the third round, rolls strictly between 0.3 and 0.5. With its five
            // calls, this is where the per-execute total can reach 15.
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HAITI_10.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.KAI_10.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HAITI_8.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HORIZONTAL_SLASH_BLACK.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HORIZONTAL_KAI.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
        } else if (roll > 0.5 && roll < 1) {
            // Band five of the third round, about half of all rolls. It sends the same four types
            // as band two.
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.KAI_6.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HAITI_6.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HAITI_7.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
            // HORIZONTAL_SLASH closes the last round. No more particles are sent after this,
            // whatever the three rolls were.
            if (world instanceof ServerLevel _serverLevel)
                _serverLevel.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HORIZONTAL_SLASH.get()), (entity.m_20185_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35,
                        (entity.m_20186_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, (entity.m_20189_() + 0) + (Mth.m_216263_(RandomSource.m_216327_(), -1d, 1d)) * 35, 0,
                        Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001), Mth.m_216263_(RandomSource.m_216327_(), (-0.001), 0.001),
                        4);
        }
        // Runs after all three rounds, whether or not any particle was sent and on any world type,
        // since it is outside every ServerLevel test. The step below proceeds only when m_128459_
        // on the entity's persistent data returns a value equal to 0 for the key "skill_domain".
        if (entity.getPersistentData().m_128459_("skill_domain") == 0) {
            // Entities that are not LivingEntity skip this step silently. For a LivingEntity,
            // m_21195_ is called with the value from SHRINE_EFFECT.get(), so this call is tied to
            // the "skill_domain" value and not to any of the particle rolls.
            if (entity instanceof LivingEntity _entity)
                _entity.m_21195_(JujutsucraftaddonModMobEffects.SHRINE_EFFECT.get());
        }
    }
}
