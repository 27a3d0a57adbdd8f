/*
 * Server-side hub for the awakening mechanic, built on the addon's per-player capability:
 * `awakening` holds the current state, and a set of flat Awakening* fields is kept as a legacy
 * copy. Event entry points (per-player tick, key press, combat hits, Blue casts, deaths, Red
 * projectile collisions) update that state. They hand timing and activation to AwakeningExecutor
 * and selection to AwakeningSelector. When something changed, they call syncLegacyMirror and then
 * syncPlayerVariables. Query methods read the active awakening, the damage multiplier and the
 * Sukuna kill stacks, and return neutral values when the entity has no capability.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.awakening.AwakeningChargeSource;
import com.fensafen.jujutsucraftaddon.awakening.AwakeningExecutor;
import com.fensafen.jujutsucraftaddon.awakening.AwakeningPresentation;
import com.fensafen.jujutsucraftaddon.awakening.AwakeningSelector;
import com.fensafen.jujutsucraftaddon.awakening.EndReason;
import com.fensafen.jujutsucraftaddon.awakening.GojoFirstAwakening;
import com.fensafen.jujutsucraftaddon.awakening.GojoSecondAwakening;
import com.fensafen.jujutsucraftaddon.awakening.SukunaFirstAwakening;
import com.fensafen.jujutsucraftaddon.awakening.SukunaSecondAwakening;
import com.fensafen.jujutsucraftaddon.awakening.SukunaThirdAwakening;
import com.fensafen.jujutsucraftaddon.entity.AwakeningBlueSphereEntity;
import com.fensafen.jujutsucraftaddon.entity.RedEntityEntity;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.Objects;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.registries.ForgeRegistries;

public final class AwakeningSystem {
    public static final ResourceLocation ROOT_ADVANCEMENT = new ResourceLocation("jujutsucraftaddon", "awakening");
    public static final ResourceLocation GOJO_UNLOCK_ADVANCEMENT = new ResourceLocation("jujutsucraftaddon", "gojo_awakening_unlock");
    /**
     * Integer codes stored in the legacy AwakeningType field and returned by getActiveType; 1 and
     * 2 correspond to the Gojo first and second awakening IDs.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_GOJO_RUSH_DOMAIN = 1;
    public static final int TYPE_GOJO_OVERDRIVE = 2;
    /**
     * Charge added per qualifying hit; charge is capped at 100, so twenty hits fill it from empty.
     */
    private static final double CHARGE_PER_HIT = 5.0D;

    private AwakeningSystem() {
    }

    /**
     * Migration, unlock refresh and Sphere expiry run before AwakeningExecutor.tick, so the
     * executor sees migrated, current values; one sync is sent only if some step reported a
     * change.
     */
    public static void tick(ServerPlayer player) {
        player.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(vars -> {
            // changed accumulates with |=, so every step still runs even after an earlier one
            // reported a change.
            boolean changed = migrateLegacy(vars);
            changed |= updateUnlockCache(player, vars);
            // Once the active window has passed, the stored Blue Sphere entity id is dropped to -1
            // so later lookups don't chase a stale entity; this step does not clear active itself.
            if (vars.awakening.active && vars.awakening.blueSphereEntityId >= 0 && vars.awakening.activeUntilGameTime <= player.m_9236_().m_46467_()) {
                vars.awakening.blueSphereEntityId = -1;
                changed = true;
            }
            changed |= AwakeningExecutor.tick(player, vars);
            // Legacy fields are refreshed before the sync so both copies agree on the client.
            if (changed) {
                syncLegacyMirror(vars);
                vars.syncPlayerVariables(player);
            }
        });
    }

    /**
     * Refreshes unlock state, then takes exactly one action: with the first check true it cycles
     * the selection, while active it requests the finisher, otherwise it tries to activate.
     * Non-server players are ignored.
     */
    public static void handleKeyPress(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(vars -> {
                boolean changed = updateUnlockCache(serverPlayer, vars);
                // Locked players get no action; only an unlock-state flip is synced, and no mirror
                // call is needed because updateUnlockCache already wrote it.
                if (!vars.awakening.unlockCache) {
                    if (changed) {
                        vars.syncPlayerVariables(serverPlayer);
                    }
                    return;
                }
                if (serverPlayer.m_6144_()) {
                    if (AwakeningSelector.cycle(serverPlayer, vars)) {
                        changed = true;
                    }
                } else if (vars.awakening.active) {
                    // Counted as a change unconditionally, since requestFinisher reports nothing
                    // back.
                    AwakeningExecutor.requestFinisher(vars);
                    changed = true;
                } else if (AwakeningExecutor.tryActivate(serverPlayer, vars)) {
                    changed = true;
                }
                if (changed) {
                    syncLegacyMirror(vars);
                    vars.syncPlayerVariables(serverPlayer);
                }
            });
        }
    }

    /**
     * Adds one hit's charge tagged as a Black Flash; see onCombatCharge.
     */
    public static void onBlackFlash(LevelAccessor world, Entity entity) {
        onCombatCharge(world, entity, AwakeningChargeSource.BLACK_FLASH);
    }

    /**
     * Adds one hit's charge tagged as a Kokousen; see onCombatCharge.
     */
    public static void onKokousen(LevelAccessor world, Entity entity) {
        onCombatCharge(world, entity, AwakeningChargeSource.KOKOUSEN);
    }

    /**
     * Charge builds only while unlocked, inactive and past cooldown (cooldownUntilGameTime <=
     * now); e.g. at 97 one hit gives min(100, 102) = 100. Otherwise only a changed unlock state is
     * synced.
     */
    public static void onCombatCharge(LevelAccessor world, Entity entity, AwakeningChargeSource source) {
        if (entity instanceof ServerPlayer player) {
            player.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(vars -> {
                boolean changed = updateUnlockCache(player, vars);
                long now = player.m_9236_().m_46467_();
                if (vars.awakening.unlockCache && !vars.awakening.active && vars.awakening.cooldownUntilGameTime <= now) {
                    vars.awakening.charge = Math.min(100.0D, vars.awakening.charge + CHARGE_PER_HIT);
                    // The hit time goes straight into the flat field; syncLegacyMirror does not
                    // write it.
                    vars.AwakeningLastBlackFlashTime = now;
                    syncLegacyMirror(vars);
                    vars.syncPlayerVariables(player);
                } else if (changed) {
                    vars.syncPlayerVariables(player);
                }
            });
        }
    }

    /**
     * While the Gojo second awakening is active, opens a 100-tick window after a Blue cast;
     * onLivingDeath only moves the Sphere for kills inside that window.
     */
    public static void onGojoBlueCast(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(vars -> {
                if (isActive(vars, GojoSecondAwakening.ID)) {
                    vars.awakening.lastBlueCastUntil = serverPlayer.m_9236_().m_46467_() + 100L;
                    vars.syncPlayerVariables(serverPlayer);
                }
            });
        }
    }

    /**
     * Credits kills to the server player behind the damage source. Under the Gojo second
     * awakening, an eligible kill inside the Blue window spawns or moves the Sphere to the
     * victim's mid-height (y plus half its height). Under any Sukuna awakening, each eligible kill
     * adds a stack up to the tier cap; once at the cap, further kills change nothing and send no
     * sync.
     */
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getSource().m_7639_() instanceof ServerPlayer player) {
            player.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(vars -> {
                boolean changed = false;
                if (isActive(vars, GojoSecondAwakening.ID)) {
                    long now = player.m_9236_().m_46467_();
                    if (vars.awakening.lastBlueCastUntil >= now && isEligibleBlueKill(event.getEntity())) {
                        AwakeningExecutor.spawnOrMoveSphere(player, vars, event.getEntity().m_20185_(), event.getEntity().m_20186_() + event.getEntity().m_20206_() * 0.5D, event.getEntity().m_20189_());
                        changed = true;
                    }
                }
                if (isSukunaAwakeningActive(vars) && isEligibleSukunaKill(event.getEntity(), player)) {
                    int cap = getSukunaKillStackCap(vars);
                    if (vars.awakening.sukunaKillStacks < cap) {
                        vars.awakening.sukunaKillStacks++;
                        changed = true;
                    }
                }
                if (changed) {
                    syncLegacyMirror(vars);
                    vars.syncPlayerVariables(player);
                }
            });
        }
    }

    /**
     * The owner is looked up from the OWNER_UUID string in the Red entity's persistent data; an
     * empty string, an offline owner or a non-server level gives false. It returns true only when
     * the owner is in the Gojo second awakening and their Sphere is close enough, in which case
     * the nuke fires.
     */
    public static boolean tryTriggerRedSphereCollision(RedEntityEntity redEntity) {
        if (redEntity.m_9236_() instanceof ServerLevel serverLevel) {
            String ownerRaw = redEntity.getPersistentData().m_128461_("OWNER_UUID");
            if (ownerRaw.isEmpty()) {
                return false;
            }
            UUID ownerUuid = UUID.fromString(ownerRaw);
            ServerPlayer owner = serverLevel.m_7654_().m_6846_().m_11259_(ownerUuid);
            if (owner == null) {
                return false;
            }
            // A player without the capability yields false through orElse.
            return owner.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null).map(vars -> {
                if (!isActive(vars, GojoSecondAwakening.ID)) {
                    return false;
                } else {
                    AwakeningBlueSphereEntity sphere = AwakeningExecutor.getOwnedSphere(owner, vars);
                    // The comparison is on squared distance, so 9.0 means 3 blocks, and exactly 3
                    // still triggers.
                    if (sphere != null && !(sphere.m_20280_(redEntity) > 9.0D)) {
                        triggerUnlimitedNuke(owner, vars, sphere);
                        // triggerUnlimitedNuke already refreshed the legacy mirror, so only the
                        // sync remains.
                        vars.syncPlayerVariables(owner);
                        return true;
                    } else {
                        return false;
                    }
                }
            }).orElse(false);
        } else {
            return false;
        }
    }

    /**
     * Returns 1.5 only while the Gojo first awakening is in one of its three flash phases;
     * anything else, including a null attacker or no capability, gives 1.0.
     */
    public static float getDamageMultiplier(LivingEntity attacker) {
        if (attacker == null) {
            return 1.0F;
        }
        return attacker.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null).map(
                vars -> isActive(vars, GojoFirstAwakening.ID)
                        && ("gojo_domain_flash_speed_i".equals(vars.awakening.phase)
                        || "gojo_domain_flash_speed_ii".equals(vars.awakening.phase)
                        || "gojo_domain_flash_damage".equals(vars.awakening.phase))
                        ? 1.5F
                        : 1.0F
        ).orElse(1.0F);
    }

    /**
     * Same test as isActive for the Gojo second awakening, plus the gojoMaximumOutput flag.
     */
    public static boolean isGojoMaximumOutputActive(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        return entity.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null)
                .map(vars -> vars.awakening.active
                        && vars.awakening.gojoMaximumOutput
                        && GojoSecondAwakening.ID.toString().equals(vars.awakening.activeAwakeningId))
                .orElse(false);
    }

    /**
     * Damage is dealt as a player attack from the attacker, so the attacker is recorded as its
     * source.
     */
    public static void applyAwakeningDamage(ServerPlayer attacker, LivingEntity target, float damage) {
        target.m_6469_(attacker.m_269291_().m_269075_(attacker), damage);
    }

    /**
     * Curse power lives in the base mod's capability and is clamped to its maximum; e.g. 950 + 100
     * with a max of 1000 gives 1000. If newCe does not exceed the current value (already at or
     * over the cap), nothing is written or synced.
     */
    public static void restoreCursePower(ServerPlayer player, double amount) {
        player.getCapability(Objects.requireNonNull(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(jjcVars -> {
            double newCe = Math.min(jjcVars.PlayerCursePower + amount, jjcVars.PlayerCursePowerMAX);
            if (newCe > jjcVars.PlayerCursePower) {
                jjcVars.PlayerCursePower = newCe;
                jjcVars.syncPlayerVariables(player);
            }
        });
    }

    /**
     * Removes the base mod's two cooldown effects from the entity.
     */
    public static void clearNativeCooldowns(LivingEntity entity) {
        entity.m_21195_(Objects.requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME.get()));
        entity.m_21195_(Objects.requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()));
    }

    /**
     * True exactly when getDamageMultiplier is above 1.0, which only the Gojo first awakening
     * flash phases produce.
     */
    public static boolean hasSecondAwakeningDamageBoost(LivingEntity entity) {
        return getDamageMultiplier(entity) > 1.0F;
    }

    /**
     * Negative stored values read as 0, as do a null entity and a missing capability.
     */
    public static int getSukunaKillStacks(LivingEntity entity) {
        if (entity == null) {
            return 0;
        }
        return entity.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null)
                .map(vars -> Math.max(0, vars.awakening.sukunaKillStacks))
                .orElse(0);
    }

    public static int getSukunaKillStacks(JujutsucraftaddonModVariables.PlayerVariables vars) {
        return vars == null ? 0 : Math.max(0, vars.awakening.sukunaKillStacks);
    }

    public static int getClientState(Player player) {
        return AwakeningPresentation.getClientState(player);
    }

    /**
     * Without a capability, a fresh default PlayerVariables is passed so the selector can still
     * produce a label.
     */
    public static String getClientModeLabel(Player player) {
        JujutsucraftaddonModVariables.PlayerVariables vars =
                player.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null)
                        .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        return AwakeningSelector.getSelectedLabel(player, vars);
    }

    /**
     * Maps the active awakening ID back to the legacy type codes; inactive state, Sukuna
     * awakenings and any other ID give TYPE_NONE.
     */
    public static int getActiveType(LivingEntity entity) {
        if (entity == null) {
            return TYPE_NONE;
        }
        return entity.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null).map(vars -> {
            if (!vars.awakening.active) {
                return TYPE_NONE;
            }
            if (GojoFirstAwakening.ID.toString().equals(vars.awakening.activeAwakeningId)) {
                return TYPE_GOJO_RUSH_DOMAIN;
            }
            if (GojoSecondAwakening.ID.toString().equals(vars.awakening.activeAwakeningId)) {
                return TYPE_GOJO_OVERDRIVE;
            }
            return TYPE_NONE;
        }).orElse(TYPE_NONE);
    }

    /**
     * Relies on getUnlockedForCurrentCt refreshing unlockCache as a side effect, since its return
     * value is ignored. It then mirrors the result and reports whether the unlock flag flipped.
     */
    private static boolean updateUnlockCache(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables vars) {
        boolean old = vars.awakening.unlockCache;
        AwakeningSelector.getUnlockedForCurrentCt(player, vars);
        syncLegacyMirror(vars);
        return old != vars.awakening.unlockCache;
    }

    // Imports the old flat awakening fields into the new state once, then clears them.
    private static boolean migrateLegacy(JujutsucraftaddonModVariables.PlayerVariables vars) {
        // Import runs only when the new state looks untouched (no charge, inactive, no cooldown)
        // and at least one legacy field holds data, so live new state is never overwritten.
        boolean shouldImport = vars.awakening.charge <= 0.0D && !vars.awakening.active && vars.awakening.cooldownUntilGameTime <= 0L
                && (vars.AwakeningUnlocked || vars.AwakeningGauge > 0.0D || vars.AwakeningActiveUntil > 0.0D || vars.AwakeningCooldownUntil > 0.0D || vars.AwakeningType > 0.0D);
        if (!shouldImport) {
            return false;
        }
        vars.awakening.unlockCache = vars.AwakeningUnlocked;
        vars.awakening.charge = vars.AwakeningGauge;
        vars.awakening.active = vars.AwakeningActiveUntil > 0.0D;
        vars.awakening.activeUntilGameTime = (long) vars.AwakeningActiveUntil;
        vars.awakening.cooldownUntilGameTime = (long) vars.AwakeningCooldownUntil;
        // Legacy mode is 1-based: mode 3 becomes index 2, and 0 or below clamps to index 0;
        // syncLegacyMirror adds the 1 back.
        vars.awakening.selectedIndex = Math.max(0, (int) vars.AwakeningMode - 1);
        // Type 2 maps to the Gojo second awakening ID, 1 to the first, and anything else to an
        // empty ID.
        vars.awakening.activeAwakeningId = (int) vars.AwakeningType == 2 ? GojoSecondAwakening.ID.toString() : (int) vars.AwakeningType == 1 ? GojoFirstAwakening.ID.toString() : "";
        vars.awakening.phaseStartedAt = (long) vars.AwakeningStartedAt;
        // The Sphere reference and pending finisher start cleared after import.
        vars.awakening.blueSphereEntityId = -1;
        vars.awakening.pendingFinisher = false;
        vars.AwakeningUnlocked = false;
        vars.AwakeningGauge = 0.0D;
        vars.AwakeningActiveUntil = 0.0D;
        vars.AwakeningCooldownUntil = 0.0D;
        vars.AwakeningType = TYPE_NONE;
        vars.AwakeningStartedAt = 0.0D;
        vars.AwakeningStoredTargetX = 0.0D;
        vars.AwakeningStoredTargetY = 0.0D;
        vars.AwakeningStoredTargetZ = 0.0D;
        vars.AwakeningStoredTargetUntil = 0.0D;
        return true;
    }

    private static boolean isSukunaAwakeningActive(JujutsucraftaddonModVariables.PlayerVariables vars) {
        return isActive(vars, SukunaFirstAwakening.ID)
                || isActive(vars, SukunaSecondAwakening.ID)
                || isActive(vars, SukunaThirdAwakening.ID);
    }

    /**
     * Stack cap by tier: third 15, second 12, otherwise 8; callers check isSukunaAwakeningActive
     * first, so 8 applies to the first Sukuna awakening.
     */
    private static int getSukunaKillStackCap(JujutsucraftaddonModVariables.PlayerVariables vars) {
        if (isActive(vars, SukunaThirdAwakening.ID)) {
            return 15;
        }
        if (isActive(vars, SukunaSecondAwakening.ID)) {
            return 12;
        }
        return 8;
    }

    private static boolean isEligibleSukunaKill(LivingEntity target, ServerPlayer player) {
        // Only kills of other entities with a max health of at least 10 count.
        return target != null && target != player && target.m_21233_() >= 10.0F;
    }

    // Mirrors the current awakening state back into the old flat fields.
    private static void syncLegacyMirror(JujutsucraftaddonModVariables.PlayerVariables vars) {
        vars.AwakeningUnlocked = vars.awakening.unlockCache;
        vars.AwakeningGauge = vars.awakening.charge;
        vars.AwakeningActiveUntil = vars.awakening.activeUntilGameTime;
        vars.AwakeningCooldownUntil = vars.awakening.cooldownUntilGameTime;
        // Stored 1-based, so index 0 is written as mode 1.
        vars.AwakeningMode = vars.awakening.selectedIndex + 1;
        vars.AwakeningType = GojoSecondAwakening.ID.toString().equals(vars.awakening.activeAwakeningId)
                ? TYPE_GOJO_OVERDRIVE
                : GojoFirstAwakening.ID.toString().equals(vars.awakening.activeAwakeningId)
                ? TYPE_GOJO_RUSH_DOMAIN
                : TYPE_NONE;
        vars.AwakeningStartedAt = vars.awakening.phaseStartedAt;
    }

    /**
     * IDs are compared as strings because activeAwakeningId is stored as text; an inactive state
     * never matches.
     */
    private static boolean isActive(JujutsucraftaddonModVariables.PlayerVariables vars, ResourceLocation id) {
        return vars.awakening.active && id.toString().equals(vars.awakening.activeAwakeningId);
    }

    /**
     * Players always qualify. Other mobs need a registry key containing grade_01 or a persistent
     * grade of 4 or more. Because && binds tighter than ||, a null key falls through to the grade
     * check.
     */
    private static boolean isEligibleBlueKill(LivingEntity victim) {
        if (victim instanceof Player) {
            return true;
        }
        ResourceLocation typeKey = ForgeRegistries.ENTITY_TYPES.getKey(victim.m_6095_());
        return typeKey != null && typeKey.toString().contains("grade_01") || victim.getPersistentData().m_128459_("grade") >= 4.0D;
    }

    /**
     * Detonates at the Sphere's position. The Sphere is removed and its id cleared before any
     * effects. Every living entity other than the owner inside a 50 x 24 x 50 box then takes
     * awakening damage, and the awakening ends with reason NUKE. Outside a server level nothing
     * happens.
     */
    private static void triggerUnlimitedNuke(ServerPlayer owner, JujutsucraftaddonModVariables.PlayerVariables vars, AwakeningBlueSphereEntity sphere) {
        if (owner.m_9236_() instanceof ServerLevel serverLevel) {
            double x = sphere.m_20185_();
            double y = sphere.m_20186_();
            double z = sphere.m_20189_();
            sphere.m_146870_();
            vars.awakening.blueSphereEntityId = -1;
            serverLevel.m_8767_(ParticleTypes.f_123747_, x, y, z, 18, 0.4D, 0.4D, 0.4D, 0.0D);
            serverLevel.m_8767_(ParticleTypes.f_123813_, x, y, z, 8, 0.6D, 0.6D, 0.6D, 0.0D);
            serverLevel.m_8767_(ParticleTypes.f_123799_, x, y, z, 240, 6.0D, 3.0D, 6.0D, 0.03D);
            serverLevel.m_8767_(ParticleTypes.f_123810_, x, y, z, 180, 4.0D, 2.0D, 4.0D, 0.08D);
            AwakeningPresentation.playSound(owner.m_9236_(), BlockPos.m_274561_(x, y, z), new ResourceLocation("jujutsucraftaddon", "purplefinal"), 1.4F, 0.8F);
            AwakeningPresentation.playSound(owner.m_9236_(), BlockPos.m_274561_(x, y, z), new ResourceLocation("jujutsucraftaddon", "strong"), 1.2F, 0.9F);
            AABB box = new AABB(x - 25.0D, y - 12.0D, z - 25.0D, x + 25.0D, y + 12.0D, z + 25.0D);
            for (LivingEntity target : serverLevel.m_45976_(LivingEntity.class, box)) {
                if (target != owner && target.m_6084_()) {
                    // Players and grade 4+ mobs take 120; everything else takes Float.MAX_VALUE.
                    float damage = target instanceof Player || target.getPersistentData().m_128459_("grade") >= 4.0D ? 120.0F : Float.MAX_VALUE;
                    applyAwakeningDamage(owner, target, damage);
                }
            }
            // The mirror refresh comes after end() so the legacy fields reflect the ended state.
            AwakeningExecutor.end(owner, vars, EndReason.NUKE);
            syncLegacyMirror(vars);
        }
    }
}
