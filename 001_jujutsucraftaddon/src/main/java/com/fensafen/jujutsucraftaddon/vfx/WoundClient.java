/*
 * Keeps a client-side map from entity id to displayed wounds. state fills it from the server's
 * wound list, and each client tick eases every wound's shown severity toward its target by STEP.
 * The tick pass also drops wounds that have faded out and entities no longer in the level, and
 * spawns dust drips at body-part positions. Setup adds a RenderLayer to each living renderer whose
 * model is a HumanoidModel. That layer draws each visible wound as a textured, slightly enlarged
 * copy of the matching model part, with alpha taken from the shown severity. Drips and drawing
 * both depend on on(), but easing runs either way.
 */
package com.fensafen.jujutsucraftaddon.vfx;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector3f;

/** Draws wounds synced from the server on entities with a humanoid model. */
@Mod.EventBusSubscriber(modid = VfxJjkuAddon.MODID, value = Dist.CLIENT)
public final class WoundClient {

    /**
     * Indexed as TEX[kind][variant]. The kind and variant received from the server index it
     * directly, so both must lie in 0 to 2.
     */
    private static final ResourceLocation[][] TEX = new ResourceLocation[3][3];
    private static final String[] NAMES = {"cut", "stab", "scratch"};

    static {
        // Builds paths such as textures/vfx/wound/stab_1.png.
        for (int k = 0; k < 3; k++)
            for (int v = 0; v < 3; v++)
                TEX[k][v] = new ResourceLocation(VfxJjkuAddon.MODID,
                        "textures/vfx/wound/" + NAMES[k] + "_" + v + ".png");
    }

    private WoundClient() {}

    /** Visual wound state: eases toward the server severity, keeping its variant. */
    static final class Shown {
        /**
         * A wound is identified by kind and part; its variant is fixed when the entry is first
         * created.
         */
        final int kind, part, variant;
        float target, shown;
        Shown(int kind, int part, int variant) {
            this.kind = kind;
            this.part = part;
            this.variant = variant;
        }
    }

    // entity id -> displayed wounds
    private static final Map<Integer, List<Shown>> SHOWN = new HashMap<>();
    /**
     * At 0.04 per tick, easing from 0 to a full severity of 1 takes 25 ticks.
     */
    private static final float STEP = 0.04f;

    private static boolean on() {
        return VfxJjkuAddon.VFX_ENABLED.get() && VfxJjkuAddon.WOUND_VFX.get();
    }

    /**
     * Zeroing every target first makes wounds that are missing from the new list fade out instead
     * of vanishing at once. Matching is by kind and part, so a later variant never replaces the
     * one being shown. If the list holds duplicates, the last one sets the target.
     */
    static void state(int id, List<WoundServer.Wound> wounds) {
        var list = SHOWN.computeIfAbsent(id, x -> new ArrayList<>());
        for (var s : list) s.target = 0f;
        for (var w : wounds) {
            Shown found = null;
            for (var s : list) if (s.kind == w.kind() && s.part == w.part()) found = s;
            if (found == null) list.add(found = new Shown(w.kind(), w.part(), w.variant()));
            found.target = w.sev();
        }
    }

    /**
     * An entity with no entry gets an immutable empty list, so callers must not modify the result.
     */
    static List<Shown> wounds(int id) {
        return SHOWN.getOrDefault(id, List.of());
    }

    // 0 head, 1 chest, 2/3 arms, 4/5 legs: y (in blocks above the feet) and side mount of each
    // body part as fixed fractions of the actual height.
    static Vec3 partPos(Entity e, int part, float pt) {
        // Offsets are written for a height of 1.8 and scaled to the real height. Example: at h =
        // 0.9, an arm's side offset is 0.37 * 0.5 = 0.185 blocks and the head sits at 0.89 * 0.9 ≈
        // 0.80 blocks.
        double h = e.m_20206_();
        // Living entities interpolate between f_20884_ and f_20883_ by the partial tick; other
        // entities use m_146908_.
        double yaw = Math.toRadians(e instanceof LivingEntity l
                ? Mth.m_14189_(pt, l.f_20884_, l.f_20883_) : e.m_146908_());
        double side;
        switch (part) {
            case 2 -> side = -0.37;
            case 3 -> side = 0.37;
            case 4 -> side = -0.12;
            case 5 -> side = 0.12;
            default -> side = 0.0;
        }
        side = side * h / 1.8;
        double y;
        switch (part) {
            case 0 -> y = 0.89;
            case 1 -> y = 0.6;
            case 2, 3 -> y = 0.62;
            default -> y = 0.22;
        }
        y *= h;
        // The side offset lies along (cos yaw, sin yaw) in the horizontal plane, so at yaw 0 it
        // points along x.
        return e.m_20318_(pt).m_82520_(Math.cos(yaw) * side, y, Math.sin(yaw) * side);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // With no level loaded, every stored wound is discarded.
        if (mc.f_91073_ == null) { SHOWN.clear(); return; }
        // Returning early while paused freezes easing and removal.
        if (mc.m_91104_()) return;  // frozen while paused
        SHOWN.entrySet().removeIf(en -> {
            en.getValue().removeIf(s -> {
                // The step is clamped to the remaining difference, so shown lands exactly on the
                // target. Example: shown 0.5 with target 0 reaches 0.02 after 12 ticks and exactly
                // 0 on the 13th tick, when the wound is removed.
                s.shown += Mth.m_14036_(s.target - s.shown, -STEP, STEP);
                return s.target <= 0f && s.shown <= 0.01f;
            });
            Entity e = mc.f_91073_.m_6815_(en.getKey());
            // Once the entity is no longer in the level, its whole entry is dropped.
            if (e == null) return true;
            if (on() && !e.m_20145_()) {
                for (var s : en.getValue()) drip(mc, e, s);
            }
            // An entity's entry is removed as soon as its last wound has faded out.
            return en.getValue().isEmpty();
        });
    }

    private static void drip(Minecraft mc, Entity e, Shown s) {
        // Only wounds shown at 0.25 or more drip. Comparing f_19797_ % 9 with the part index makes
        // parts 0 to 5 drip on different ticks, each once every 9 ticks.
        if (s.shown < 0.25f || e.f_19797_ % 9 != s.part) return;
        Vec3 p = partPos(e, s.part, 1f);
        // Kind 2, the scratch textures, never drips. The dust is given a downward velocity of
        // 0.08.
        if (s.kind != 2)
            mc.f_91073_.m_7106_(new DustParticleOptions(new Vector3f(0.45f, 0.03f, 0.05f), 0.6f),
                    p.f_82479_, p.f_82480_, p.f_82481_, 0, -0.08, 0);
    }

    /**
     * Part 5 and any value outside 0 to 4 map to the last field.
     */
    private static ModelPart part(HumanoidModel<?> m, int part) {
        return switch (part) {
            case 0 -> m.f_102808_;
            case 1 -> m.f_102810_;
            case 2 -> m.f_102811_;
            case 3 -> m.f_102812_;
            case 4 -> m.f_102813_;
            default -> m.f_102814_;
        };
    }

    static final class Layer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {
        Layer(RenderLayerParent<T, M> parent) { super(parent); }

        @Override
        public void m_6494_(PoseStack ps, MultiBufferSource buf, int light, T e, float swing,
                            float amount, float pt, float age, float yaw, float pitch) {
            if (!on() || e.m_20145_()) return;
            for (var s : wounds(e.m_19879_())) {
                if (s.shown <= 0.01f) continue;
                // The cast holds because Setup.add only attaches this layer to renderers whose
                // model is a HumanoidModel.
                ModelPart p = part((HumanoidModel<?>) m_117386_(), s.part);
                // the part is redrawn slightly enlarged so the overlay sits over the skin
                float x = p.f_233553_, y = p.f_233554_, z = p.f_233555_;
                // The ModelPart belongs to the renderer and is shared by every entity it draws, so
                // the original scale is restored after drawing; otherwise it would grow on every
                // frame.
                p.f_233553_ = x * 1.08f; p.f_233554_ = y * 1.03f; p.f_233555_ = z * 1.08f;
                // Alpha is shown * 1.6, capped at 1, so shown 0.5 gives 0.8 and full opacity
                // starts at 0.625.
                p.m_104306_(ps, buf.m_6299_(RenderType.m_110473_(TEX[s.kind][s.variant])), light,
                        OverlayTexture.f_118083_, 1f, 1f, 1f, Math.min(1f, s.shown * 1.6f));
                p.f_233553_ = x; p.f_233554_ = y; p.f_233555_ = z;
            }
        }
    }

    @Mod.EventBusSubscriber(modid = VfxJjkuAddon.MODID, value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void layers(EntityRenderersEvent.AddLayers event) {
            // Player skins are handled separately from the entity-type renderers.
            for (String skin : event.getSkins()) add(event.getSkin(skin));
            // every registered renderer; those that fail the cast are skipped
            for (EntityType<?> type : ForgeRegistries.ENTITY_TYPES.getValues()) {
                try { add(event.getRenderer(type)); } catch (ClassCastException ignored) { }
            }
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private static void add(Object renderer) {
            // Raw types are used because the renderer's entity and model type parameters are
            // unknown here.
            if (renderer instanceof LivingEntityRenderer r
                    && r.m_7200_() instanceof HumanoidModel) {
                r.m_115326_(new Layer<>(r));
            }
        }
    }
}
