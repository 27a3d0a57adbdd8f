/*
 * Hits every living entity around a point with a curse burst, skipping the caster and animals the
 * caster has tamed. Targets come from a cube scan sorted nearest first. Each one gets stacked
 * weakness and three status effects from the base mod, an explosion at its position credited to
 * the caster, and a coin-flip removal of its cursed technique effect. Effects are added on either
 * side, but explosions only run on the server.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class WukongWrath {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        {
            // Inflating a zero-size box by 50 gives a cube reaching 50 blocks along each axis, so
            // its corners lie further than 50 blocks away in straight distance; the sort key is
            // squared distance from the centre.
            Vec3 _center = Objects.requireNonNull(new Vec3(x, y, z));
            // Collect all entities within 50 blocks, nearest first
            List<Entity> _entfound = world
                    .m_6443_(Entity.class, Objects.requireNonNull(new AABB(_center, _center).m_82400_(50.0)), e -> true)
                    .stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center))).toList();
            // The list is fixed before any explosion, so entities hurt or killed by an earlier
            // target's blast are still visited.
            for (Entity entityiterator : _entfound) {
                // Filter 1: Don't affect the caster
                if (!(entityiterator == entity)) {
                    // Filter 2: Only affect LivingEntities
                    if (entityiterator instanceof LivingEntity) {
                        // Filter 3: Don't affect entities tamed by the caster
                        if (!(entityiterator instanceof TamableAnimal
                                && entity instanceof LivingEntity _livEnt7 && ((TamableAnimal) (entityiterator))
                                        .m_21830_(_livEnt7))) {
                            
                            // --- Start Siphon Logic ---
                            // Target is confirmed: Living, Not Caster, Not Tamed by Caster
                            
                            LivingEntity _entity = (LivingEntity) entityiterator;
                            
                            // 1. Stack Weakness one level higher (resets to 0 once it reaches 50)
                            MobEffectInstance currentEffect = _entity.m_21124_(Objects.requireNonNull(MobEffects.f_19613_));
                            int currentAmplifier = 0;
                            // With no weakness the level starts at 0; at 49 it becomes 50, and at
                            // 50 it falls back to 0, so the cycle has 51 steps.
                            if (currentEffect != null && currentEffect.m_19564_() < 50) {
                                currentAmplifier = currentEffect.m_19564_() + 1;
                            }
                            // Apply Weakness: 60 seconds (1200 ticks)
                            _entity.m_7292_(new MobEffectInstance(Objects.requireNonNull(MobEffects.f_19613_), 1200, currentAmplifier));
                            
                            // 2. Cooldown Time (3 sec -> 60 ticks). Level 0.
                            _entity.m_7292_(new MobEffectInstance(Objects.requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME.get()), 60, 0));

                            // 3. Unstable (3 sec -> 60 ticks). Level 0.
                            _entity.m_7292_(new MobEffectInstance(Objects.requireNonNull(JujutsucraftModMobEffects.UNSTABLE.get()), 60, 0));

                            // 4. Fatigue (1 min -> 1200 ticks). Level 0.
                            _entity.m_7292_(new MobEffectInstance(Objects.requireNonNull(JujutsucraftModMobEffects.FATIGUE.get()), 1200, 0));
                            
                            // 5. Explosion (Power 4.0, with fire, breaks blocks)
                            if (world instanceof Level _level) {
                                if (!_level.m_5776_()) {
                                    // The blast is centred on the target, names the caster as its
                                    // source, sets fires and breaks blocks as TNT does; with many
                                    // targets close together the blasts overlap.
                                    _level.m_255391_(entity, _entity.m_20185_(), _entity.m_20186_(), _entity.m_20189_(), 4.0f, true,
                                            Level.ExplosionInteraction.TNT);
                                }
                            }
                            
                            // 6. Chance to remove Cursed Technique (50% = 0.5)
                            if (Math.random() < 0.5) {
                                // Each target rolls on its own, so about half of a group loses the
                                // effect; a target without the effect is left unchanged.
                                _entity.m_21195_(Objects.requireNonNull(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()));
                            }
                            
                            // --- End Siphon Logic ---
                        }
                    }
                }
            }
        }
    }
}
