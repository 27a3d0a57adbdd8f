package com.fensafen.jujutsucraftaddon.ct.gilgamesh;

import com.fensafen.jujutsucraftaddon.entity.GilgameshGateEntity;
import com.fensafen.jujutsucraftaddon.entity.GilgameshWeaponProjectileEntity;
import com.fensafen.jujutsucraftaddon.entity.TechniqueBossCasterBridge;
import com.fensafen.jujutsucraftaddon.entity.TechniqueBossCasterPlayer;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class GilgameshPortalSkillSystem {

    /**
     * Each constant needs a case in impactSoundFor, because its switch expression has no default.
     */
    private enum WeaponArchetype {
        SWORD,
        SPEAR,
        AXE,
        HEAVY_BLADE
    }

    private static void addIfPresent(List<ItemStack> pool, String id) {
        try {
            ResourceLocation rl = new ResourceLocation(id);
            Item item = ForgeRegistries.ITEMS.getValue(rl);
            // Ids that do not resolve, or that resolve to this Items entry, add nothing.
            if (item != null && item != Items.f_41852_) {
                pool.add(new ItemStack(item));
            }
        } catch (Exception ignored) {
            // Invalid item ids are ignored.
        }
    }

    /**
     * Each axis is uniform in [-amount, amount).
     */
    private static Vec3 randomSpread(double amount) {
        return new Vec3(
                ((Math.random() * 2.0D) - 1.0D) * amount,
                ((Math.random() * 2.0D) - 1.0D) * amount,
                ((Math.random() * 2.0D) - 1.0D) * amount
        );
    }

    private static SoundEvent impactSoundFor(WeaponArchetype archetype) {
        return switch (archetype) {
            case SPEAR -> SoundEvents.f_12514_;
            case AXE -> SoundEvents.f_12314_;
            case HEAVY_BLADE -> SoundEvents.f_12057_;
            case SWORD -> SoundEvents.f_12313_;
        };
    }

    public static Vec3[] portalPositions(ServerPlayer caster, int pattern, GilgameshSkill skill, int portalCount, boolean frontPortals) {
        Vec3 eye = caster.m_20182_().m_82520_(0.0D, caster.m_20192_(), 0.0D);
        Vec3 look = caster.m_20154_();
        Vec3 flatLook = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        // Looking straight up or down leaves no horizontal part, so +Z is used to avoid
        // normalising a zero vector.
        if (flatLook.m_82556_() < 0.0001D) {
            flatLook = new Vec3(0.0D, 0.0D, 1.0D);
        }
        flatLook = flatLook.m_82541_();
        // This is the horizontal perpendicular (-z, 0, x) of flatLook.
        Vec3 right = new Vec3(-flatLook.f_82481_, 0.0D, flatLook.f_82479_).m_82541_();
        // With frontPortals the forward axis is flipped, and since the layouts below subtract
        // placementForward times a distance, portals land ahead of the eye instead of behind it.
        Vec3 placementForward = frontPortals ? flatLook.m_82490_(-1.0D) : flatLook;
        // A portalCount of 0 returns an empty array, and a negative count makes the allocation
        // throw.
        Vec3[] portals = new Vec3[portalCount];
        // This layout ignores pattern and frontPortals and always arcs 4.2 ahead and 4.8 above the
        // eye.
        if (skill == GilgameshSkill.RAIN_OF_TREASURES) {
            Vec3 center = eye.m_82549_(flatLook.m_82490_(4.2D)).m_82520_(0.0D, 4.8D, 0.0D);
            for (int i = 0; i < portalCount; i++) {
                double t = portalCount == 1 ? 0.0D : ((double) i / (portalCount - 1)) * 2.0D - 1.0D;
                // When t is 0 the angle is pi, putting the middle portal 2.8 along -right and
                // highest at y 2.0. The end portals sit at y 0.55.
                double angle = Math.PI + t * 1.2D;
                Vec3 around = right.m_82490_(Math.cos(angle) * 2.8D)
                        .m_82549_(flatLook.m_82490_(Math.sin(angle) * 1.7D));
                double y = 0.55D + 1.45D * (1.0D - Math.abs(t));
                portals[i] = center.m_82549_(around).m_82520_(0.0D, y, 0.0D);
            }
            return portals;
        }
        if (skill == GilgameshSkill.GATE_SHOT) {
            // Pattern 2 mirrors the column to the other shoulder.
            double shoulderSide = pattern == 2 ? -1.05D : 1.05D;
            for (int i = 0; i < portalCount; i++) {
                double t = portalCount <= 1 ? 0.0D : (double) i / (portalCount - 1);
                double back = 1.22D + 0.36D * t;
                double y = 0.2D + 1.14D * t;
                double side = shoulderSide + 0.08D * Math.sin((i + 1) * 1.25D);
                if (pattern == 1) {
                    back += 0.12D * (1.0D - t);
                    y += 0.1D * (1.0D - Math.abs((t * 2.0D) - 1.0D));
                }
                portals[i] = eye.m_82546_(placementForward.m_82490_(back))
                        .m_82549_(right.m_82490_(side))
                        .m_82520_(0.0D, y, 0.0D);
            }
            return portals;
        }
        if (skill == GilgameshSkill.TREASURY_VOLLEY) {
            int cols = 15;
            // A partial last row keeps full-row spacing. For example, 40 portals make 3 rows, and
            // row 2 fills only columns 0 to 9.
            int rows = (int) Math.ceil((double) portalCount / cols);
            Vec3 center = eye.m_82546_(placementForward.m_82490_(2.8D)).m_82520_(0.0D, 1.2D, 0.0D);
            for (int i = 0; i < portalCount; i++) {
                int row = i / cols;
                int col = i % cols;
                double tx = cols <= 1 ? 0.0D : ((double) col / (cols - 1)) * 2.0D - 1.0D;
                double ty = rows <= 1 ? 0.0D : (double) row / (rows - 1);
                int depthLayer = row % 3;
                double side = tx * (8.0D + depthLayer * 0.4D);
                // Rows cycle through three depth layers, and every three rows step back 0.7. Row 4
                // is layer 1, so back is 2.2+0.7+0.6 = 3.5.
                double back = 2.2D + (row / 3) * 0.7D + depthLayer * 0.6D;
                double y = 0.85D + ty * 10.0D + ((col % 2) == 0 ? 0.08D : -0.05D);
                portals[i] = center.m_82546_(placementForward.m_82490_(back))
                        .m_82549_(right.m_82490_(side))
                        .m_82520_(0.0D, y, 0.0D);
            }
            return portals;
        }
        if (skill == GilgameshSkill.GATE_BARRAGE) {
            // Even indices form the lower row and odd indices the upper one, so 5 portals use 3
            // columns.
            int cols = Math.max(1, (portalCount + 1) / 2);
            for (int i = 0; i < portalCount; i++) {
                int row = i % 2;
                int col = i / 2;
                double t = cols <= 1 ? 0.0D : ((double) col / (cols - 1)) * 2.0D - 1.0D;
                double side = t * (2.05D + row * 0.52D);
                double back = 1.55D + row * 0.40D + Math.abs(t) * 0.14D;
                double y = 0.22D + row * 0.58D;
                if (pattern == 1) {
                    y += 0.12D * (1.0D - Math.abs(t));
                } else if (pattern == 2) {
                    side += 0.22D * Math.sin((col + 1) * 1.2D);
                }
                portals[i] = eye.m_82546_(placementForward.m_82490_(back))
                        .m_82549_(right.m_82490_(side))
                        .m_82520_(0.0D, y, 0.0D);
            }
            return portals;
        }
        if (skill == GilgameshSkill.CHAIN_VOLLEY) {
            for (int i = 0; i < portalCount; i++) {
                // A single portal uses t 0.5, which centres it with side 0.
                double t = portalCount <= 1 ? 0.5D : (double) i / (portalCount - 1);
                if (pattern == 1) {
                    t = 1.0D - t;
                }
                double side = (t * 2.0D - 1.0D) * 1.85D;
                double back = 1.1D + t * 1.05D;
                double y = 1.12D - t * 1.08D + 0.1D * Math.sin(i * 0.95D);
                if (pattern == 2) {
                    back += (i % 2 == 0) ? 0.22D : -0.06D;
                    y += (i % 2 == 0) ? 0.12D : -0.03D;
                }
                portals[i] = eye.m_82546_(placementForward.m_82490_(back))
                        .m_82549_(right.m_82490_(side))
                        .m_82520_(0.0D, y, 0.0D);
            }
            return portals;
        }
        if (skill == GilgameshSkill.KINGS_ARSENAL) {
            for (int i = 0; i < portalCount; i++) {
                double t = portalCount == 1 ? 0.0D : ((double) i / (portalCount - 1)) * 2.0D - 1.0D;
                // layer repeats every three portals and sets the height step, while ring grows
                // every three and widens and pushes the fan back.
                int layer = i % 3;
                int ring = i / 3;
                double side = t * (2.25D + ring * 0.28D);
                double back = 1.7D + Math.abs(t) * 0.3D + ring * 0.16D;
                double y = 0.35D + layer * 0.42D + ring * 0.10D;
                if (pattern == 1) {
                    y += 0.18D * (1.0D - Math.abs(t));
                } else if (pattern == 2) {
                    side += 0.20D * Math.sin((i + 1) * 0.90D);
                }
                portals[i] = eye.m_82546_(placementForward.m_82490_(back))
                        .m_82549_(right.m_82490_(side))
                        .m_82520_(0.0D, y, 0.0D);
            }
            return portals;
        }
        for (int i = 0; i < portalCount; i++) {
            double t = portalCount == 1 ? 0.0D : ((double) i / (portalCount - 1)) * 2.0D - 1.0D;
            double back = 1.8D;
            double side;
            double y;
            if (pattern == 1) {
                side = t * 1.55D;
                y = 0.08D + 0.65D * (1.0D - Math.abs(t));
            } else if (pattern == 2) {
                // Pattern 2 places a shallow arc and assigns the position itself, so continue
                // skips the shared assignment below.
                double angle = Math.PI + t * 0.85D;
                Vec3 around = right.m_82490_(Math.cos(angle) * 1.45D)
                        .m_82549_(placementForward.m_82490_(Math.sin(angle) * 0.6D));
                portals[i] = eye.m_82546_(placementForward.m_82490_(1.55D))
                        .m_82549_(around)
                        .m_82520_(0.0D, 0.5D, 0.0D);
                continue;
            } else {
                side = t * 1.35D;
                y = 0.12D + ((i % 2) == 0 ? 0.0D : 0.42D);
            }
            portals[i] = eye.m_82546_(placementForward.m_82490_(back))
                    .m_82549_(right.m_82490_(side))
                    .m_82520_(0.0D, y, 0.0D);
        }
        return portals;
    }

    /**
     * This is a 62-tick animation in which a gate opens above the caster, an Ea item floats into
     * the hand, and the weapon is then granted once.
     */
    private static final class ActiveEaManifest {
        private final ServerLevel level;
        private final UUID casterId;
        private final GilgameshGateEntity gate;
        private final GilgameshWeaponProjectileEntity visual;
        private int tick;
        private boolean granted;
        private boolean finished;

        private ActiveEaManifest(ServerLevel level, UUID casterId, GilgameshGateEntity gate, GilgameshWeaponProjectileEntity visual) {
            this.level = level;
            this.casterId = casterId;
            this.gate = gate;
            this.visual = visual;
        }

        /**
         * Returns null when the level or caster is null. The gate starts almost closed, at scale
         * 0.01 with no aperture.
         */
        private static ActiveEaManifest create(ServerLevel level, ServerPlayer caster) {
            if (level == null || caster == null) {
                return null;
            }
            Vec3 portalPos = portalPosition(caster);
            GilgameshGateEntity gate = new GilgameshGateEntity(JujutsucraftaddonModEntities.GILGAMESH_GATE.get(), level);
            gate.m_6034_(portalPos.f_82479_, portalPos.f_82480_, portalPos.f_82481_);
            gate.setPortalStyle(7);
            gate.setPortalScale(0.01F);
            gate.setPortalIntensity(0.22F);
            gate.setPortalAperture(0.0F);
            gate.setPortalOpenProgress(0.0F);
            gate.setPortalIrisOpen(0.0F);
            gate.setPortalFirePulse(0.0F);
            gate.setPortalDepth(0.0F);
            gate.setPortalAnimState(1);
            gate.m_20242_(true);
            gate.m_20256_(Vec3.f_82478_);
            gate.getPersistentData().m_128405_("jjkuTemporaryDuration", 600);
            level.m_7967_(gate);

            GilgameshWeaponProjectileEntity visual = new GilgameshWeaponProjectileEntity(JujutsucraftaddonModEntities.GILGAMESH_WEAPON_PROJECTILE.get(), level);
            visual.m_6034_(portalPos.f_82479_, portalPos.f_82480_ + 0.95D, portalPos.f_82481_);
            visual.setVisualItem(new ItemStack(JujutsucraftaddonModItems.EA_ENUMA_ELISH.get()));
            visual.setProjectileScale(2.2F);
            visual.setTrailIntensity(0.12F);
            visual.setFlashPulse(0.18F);
            visual.setProjectileStyle(6);
            visual.setProjectileRoll(-8.0F);
            visual.m_20242_(true);
            visual.m_20331_(true);
            visual.m_20256_(Vec3.f_82478_);
            visual.getPersistentData().m_128405_("jjkuTemporaryDuration", 600);
            level.m_7967_(visual);

            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11858_, SoundSource.PLAYERS, 0.64F, 0.78F);
            return new ActiveEaManifest(level, caster.m_20148_(), gate, visual);
        }

        private void tick() {
            if (finished) {
                return;
            }

            tick++;
            ServerPlayer caster = TechniqueBossCasterBridge.resolveCaster(level, casterId);
            // If the caster is gone, dead, in another level or fails isGilgameshUser, both
            // entities are removed and nothing is granted.
            if (caster == null || !caster.m_6084_() || caster.m_9236_() != level || !isGilgameshUser(caster)) {
                discard();
                finished = true;
                return;
            }

            Vec3 portalPos = portalPosition(caster);
            Vec3 look = horizontalLook(caster);
            float yaw = yawFrom(look);
            // progressLinear stays 0 until tick 6 and reaches 1 at tick 62; for example, tick 34
            // gives 28/56 = 0.5.
            double progressLinear = Mth.m_14008_((tick - 6.0D) / 56.0D, 0.0D, 1.0D);
            // This smoothstep eases both ends: tick 20 gives linear 0.25 and eased 0.25*0.25*2.5 =
            // 0.156, and tick 34 stays at 0.5.
            double progress = progressLinear * progressLinear * (3.0D - 2.0D * progressLinear);
            Vec3 handTarget = caster.m_146892_().m_82549_(look.m_82490_(0.52D)).m_82520_(0.0D, -0.64D, 0.0D);
            Vec3 start = portalPos.m_82520_(0.0D, 0.95D, 0.0D);
            // The sine lift is 0 at both ends and peaks at 0.18 when progress is 0.5, so the item
            // arcs up on its way to the hand.
            Vec3 visualPos = start.m_82549_(handTarget.m_82546_(start).m_82490_(progress))
                    .m_82520_(0.0D, Math.sin((1.0D - progress) * Math.PI) * 0.18D, 0.0D);

            if (gate.m_6084_()) {
                // The gate opens fully over the first 10 ticks. From tick 55 it closes again, so
                // tick 58 gives (62-58)/8 = 0.5 and tick 62 gives 0.
                float open = Mth.m_14036_(tick / 10.0F, 0.0F, 1.0F);
                if (tick > 54) {
                    open *= Mth.m_14036_((62 - tick) / 8.0F, 0.0F, 1.0F);
                }
                gate.m_6034_(portalPos.f_82479_, portalPos.f_82480_, portalPos.f_82481_);
                gate.m_146922_(yaw);
                gate.m_146926_(89.5F);
                gate.setPortalStyle(7);
                gate.setPortalScale(0.82F + open * 0.48F);
                gate.setPortalIntensity(0.74F + open * 0.52F);
                gate.setPortalAperture(Mth.m_14036_(0.12F + open * 1.08F, 0.0F, 1.4F));
                gate.setPortalOpenProgress(open);
                gate.setPortalIrisOpen(open * 0.92F);
                gate.setPortalFirePulse(0.20F + open * 0.66F);
                gate.setPortalDepth(0.42F + open * 0.54F);
                gate.setPortalAnimState(open > 0.70F ? 4 : 2);
            }

            if (visual.m_6084_()) {
                visual.m_6034_(visualPos.f_82479_, visualPos.f_82480_, visualPos.f_82481_);
                visual.m_146922_(yaw + 180.0F);
                visual.m_146926_(90.0F);
                visual.f_19859_ = visual.m_146908_();
                visual.f_19860_ = visual.m_146909_();
                visual.setProjectileRoll((float) (-8.0D + tick * (9.0D + progress * 15.0D)));
                visual.setProjectileScale((float) (2.15D - progress * 0.40D));
                visual.setTrailIntensity((float) (0.24D + (1.0D - progress) * 0.40D));
                visual.setFlashPulse((float) (0.18D + progress * 0.82D));
                if (tick >= 6 && tick <= 62) {
                    spawnDescendingRedRays(visualPos, look, progressLinear);
                }
            }

            // Sparkle particles spawn every other tick.
            if (tick % 2 == 0) {
                level.m_8767_(ParticleTypes.f_123810_, visualPos.f_82479_, visualPos.f_82480_, visualPos.f_82481_, 4, 0.08D, 0.1D, 0.08D, 0.01D);
                level.m_8767_(new DustParticleOptions(new Vector3f(1.0F, 0.84F, 0.14F), 1.1F), visualPos.f_82479_, visualPos.f_82480_, visualPos.f_82481_, 3, 0.05D, 0.05D, 0.05D, 0.0D);
            }

            // Math.max(18, 31) is 31, so this sound plays once, at tick 31.
            if (tick == Math.max(18, 31)) {
                level.m_5594_(null, caster.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 0.45F, 0.7F);
            }

            // Tick 62 is where the eased progress hits 1. After the grant, finished makes every
            // later tick() return at once.
            if (tick >= 62) {
                grantWeapon(caster);
                discard();
                finished = true;
            }
        }

        private void spawnDescendingRedRays(Vec3 origin, Vec3 look, double progressLinear) {
            if (origin == null || look == null) {
                return;
            }

            RandomSource random = level.f_46441_;
            // A fourth ray appears once progressLinear passes 0.65, which is from tick 43 on.
            int rayCount = 3 + (progressLinear > 0.65D ? 1 : 0);
            float glowSize = (float) (0.85D + progressLinear * 0.55D);
            DustParticleOptions redDust = new DustParticleOptions(new Vector3f(1.0F, 0.10F, 0.10F), glowSize);

            for (int i = 0; i < rayCount; i++) {
                // Game time turns the fan 0.31 rad per tick, and the rays are spread evenly around
                // the circle with up to 0.35 rad of jitter.
                double angle = (level.m_46467_() * 0.31D) + (i * (Math.PI * 2.0D / rayCount)) + (random.m_188500_() * 0.35D);
                Vec3 side = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
                Vec3 rawDir = side.m_82490_(0.35D + random.m_188500_() * 0.40D)
                        .m_82549_(look.m_82490_(0.24D))
                        .m_82520_(0.0D, -0.44D - random.m_188500_() * 0.22D, 0.0D);
                Vec3 dir = rawDir.m_82556_() < 0.0001D ? new Vec3(0.0D, -1.0D, 0.0D) : rawDir.m_82541_();
                double length = 0.9D + random.m_188500_() * 1.1D;

                // Each ray is drawn as five dust points at 0, 0.25, 0.5, 0.75 and 1 of its 0.9 to
                // 2.0 length.
                for (int step = 0; step <= 4; step++) {
                    double t = step / 4.0D;
                    Vec3 p = origin.m_82549_(dir.m_82490_(length * t));
                    level.m_8767_(redDust, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
                }

                Vec3 tip = origin.m_82549_(dir.m_82490_(length));
                level.m_8767_(ParticleTypes.f_175830_, tip.f_82479_, tip.f_82480_, tip.f_82481_, 1, 0.01D, 0.01D, 0.01D, 0.01D);
            }
        }

        private void grantWeapon(ServerPlayer caster) {
            if (granted || caster == null) {
                return;
            }
            // granted is set before the inventory check, so a caster who already holds Ea gets
            // only the message and is never rewarded later.
            granted = true;
            if (hasEaItem(caster)) {
                caster.m_5661_(Component.m_237113_("Ea já está no inventário."), true);
                return;
            }

            ItemStack reward = new ItemStack(JujutsucraftaddonModItems.EA_ENUMA_ELISH.get());
            // For this caster type the reward goes straight into the main hand, replacing whatever
            // was held there.
            if (caster instanceof TechniqueBossCasterPlayer) {
                caster.m_21008_(InteractionHand.MAIN_HAND, reward);
                level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11739_, SoundSource.PLAYERS, 0.55F, 0.62F);
                caster.m_5661_(Component.m_237113_("Ea manifestada."), true);
                return;
            }

            // If the inventory cannot take the stack, it is dropped at the caster, and the drop is
            // given the caster's UUID.
            if (!caster.m_150109_().m_36054_(reward)) {
                ItemEntity drop = caster.m_36176_(reward, false);
                if (drop != null) {
                    drop.m_32061_();
                    drop.m_266426_(caster.m_20148_());
                }
            }
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11739_, SoundSource.PLAYERS, 0.55F, 0.62F);
            caster.m_5661_(Component.m_237113_("Ea manifestada."), true);
        }

        /**
         * Only entities that are still alive are removed, so repeat calls are harmless.
         */
        private void discard() {
            if (gate.m_6084_()) {
                gate.m_146870_();
            }
            if (visual.m_6084_()) {
                visual.m_146870_();
            }
        }

        private boolean isFinished() {
            return finished;
        }

        private boolean belongsTo(UUID playerId) {
            return casterId.equals(playerId);
        }

        private static Vec3 portalPosition(ServerPlayer caster) {
            Vec3 look = horizontalLook(caster);
            Vec3 eye = caster.m_20182_().m_82520_(0.0D, caster.m_20192_(), 0.0D);
            return eye.m_82549_(look.m_82490_(1.85D)).m_82520_(0.0D, 0.92D, 0.0D);
        }

        private static Vec3 horizontalLook(ServerPlayer caster) {
            Vec3 look = caster.m_20154_();
            Vec3 flat = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
            if (flat.m_82556_() < 0.0001D) {
                flat = new Vec3(0.0D, 0.0D, 1.0D);
            }
            return flat.m_82541_();
        }

        /**
         * Converts a horizontal direction to a yaw in degrees, offset by -90.
         */
        private static float yawFrom(Vec3 dir) {
            return (float) (Mth.m_14136_(dir.f_82481_, dir.f_82479_) * (180.0D / Math.PI)) - 90.0F;
        }
    }

}
