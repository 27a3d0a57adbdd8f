package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.AirAnimLayer;
import com.fensafen.jujutsucraftaddon.client.AirComboClient;
import com.fensafen.jujutsucraftaddon.util.AirFollowCombat;
import com.fensafen.jujutsucraftaddon.util.SafeGameAccess;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import com.fensafen.jujutsucraftaddon.vfx.ClientShake;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Replicates extension-ability animation play to clients.
 *
 * This packet carries a plain animation registry name plus the id of the player entity
 * that should play it, so that the player animation layer on the receiving clients
 * replays the same clip. Names without a namespace resolve under "jujutsucraftaddon".
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class ExtensionAnimPlayPacket {
    private final String animationName;
    private final int entityId;

    public ExtensionAnimPlayPacket(String animationName, int entityId) {
        this.animationName = animationName;
        this.entityId = entityId;
    }

    /**
     * Reads must mirror buffer(): the name first, then the int, with the same limit of 64 on both
     * sides, or every later field is read out of place.
     */
    public ExtensionAnimPlayPacket(FriendlyByteBuf buffer) {
        this.animationName = buffer.m_130136_(64);
        this.entityId = buffer.readInt();
    }

    public static void buffer(ExtensionAnimPlayPacket msg, FriendlyByteBuf buffer) {
        buffer.m_130072_(msg.animationName, 64);
        buffer.writeInt(msg.entityId);
    }

    /** Sentinel animationName meaning "stop the currently playing client animation". */
    public static final String CANCEL = "jujutsucraft:cancel";

    // ---- AIR_COMBO one-shots (played on the air layer) ----
    public static final String AIR_PREFIX = "air_";
    public static final String AIR_CANCEL = "air_cancel"; // stop any air one-shot
    public static final String AIR_HIT = "air_hit"; // camera shake for the local player
    public static final String AIR_VARIANT_PREFIX = "air_variant_"; // + slot int
    // Enter/leave air mode on the owner's own client.
    public static final String AIR_MODE_ON = "air_mode_on";
    public static final String AIR_MODE_OFF = "air_mode_off";
    // On/off for the client's AirFollowCombat rule flag. air_rule_on -> on, air_rule_off -> off.
    public static final String AIR_RULE_ON = "air_rule_on";
    public static final String AIR_RULE_OFF = "air_rule_off";

    /**
     * Send to all players tracking {@code tracked} AND {@code tracked} itself.
     */
    public static void sendToTrackers(ServerPlayer tracked, String animationName) {
        // The packet goes to tracking clients and to the player itself, and each one plays the
        // clip on the player's own entity id.
        JujutsucraftaddonMod.PACKET_HANDLER.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> tracked),
                new ExtensionAnimPlayPacket(animationName, tracked.m_19879_())
        );
    }

    /**
     * Send to tracking clients only (excluding {@code tracked} itself).
     */
    public static void sendToOthers(ServerPlayer tracked, String animationName) {
        JujutsucraftaddonMod.PACKET_HANDLER.send(
                PacketDistributor.TRACKING_ENTITY.with(() -> tracked),
                new ExtensionAnimPlayPacket(animationName, tracked.m_19879_())
        );
    }

    /**
     * Send directly to a single player, playing the clip on {@code trackedTarget}.
     */
    public static void sendTo(ServerPlayer target, ServerPlayer trackedTarget, String animationName) {
        // Only target's client receives this, but the clip plays on trackedTarget there.
        JujutsucraftaddonMod.PACKET_HANDLER.send(
                PacketDistributor.PLAYER.with(() -> target),
                new ExtensionAnimPlayPacket(animationName, trackedTarget.m_19879_())
        );
    }

    /**
     * Per-clip lockout. Holds the server-tick timestamp until which a given clip is considered
     * "already playing" on this player, so callers can skip resending it.
     */
    private static final Map<ServerPlayer, Map<String, Long>> ANIM_STATE =
            new WeakHashMap<>();

    /**
     * A clip with no entry reads as 0, which counts as unlocked for any non-negative tick.
     */
    public static long animState(ServerPlayer sp, String clip) {
        Map<String, Long> m = ANIM_STATE.get(sp);
        Long v = m == null ? null : m.get(clip);
        return v == null ? 0L : v.longValue();
    }

    /**
     * The value is overwritten even if it is earlier, so a shorter lockout can end a longer one
     * early.
     */
    public static void setAnimState(ServerPlayer sp, String clip, long until) {
        ANIM_STATE.computeIfAbsent(sp, k -> new HashMap<>()).put(clip, until);
    }

    /**
     * This drops every clip lockout for the player at once.
     */
    public static void clearAnimState(ServerPlayer sp) {
        ANIM_STATE.remove(sp);
    }

    public static long now(ServerPlayer sp) {
        return sp.f_8924_.m_129921_();
    }

    /** Convenience: true if {@code clip} is still within its lockout window for {@code sp}. */
    public static boolean isClipLocked(ServerPlayer sp, String clip) {
        return now(sp) < animState(sp, clip);
    }

    /**
     * Mirror the clip to OTHER tracking players only and lock it for {@code clipTicks}.
     * If locked, does nothing.
     */
    public static void sendToOthersIfIdle(ServerPlayer sp, String clip, int clipTicks) {
        long t = now(sp);
        // The lockout only holds while now is strictly below the stored tick. With now at 1000 and
        // clipTicks at 20 the clip stays locked until 1020, and at tick 1020 it sends again.
        if (t < animState(sp, clip)) return;
        setAnimState(sp, clip, t + clipTicks);
        // This goes to the other tracking players only, so the lockout never covers the sender's
        // own client.
        sendToOthers(sp, clip);
    }

    public static void handler(ExtensionAnimPlayPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // The work runs on the client main thread. On a dedicated server the client branch does
        // nothing.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            handleClient(msg);
        }));
        ctx.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(ExtensionAnimPlayPacket msg) {
        // AIR_COMBO rule toggle carries no entity to play on -> handle before entity resolution.
        if (AIR_RULE_ON.equals(msg.animationName) || AIR_RULE_OFF.equals(msg.animationName)) {
            AirFollowCombat.setClientRule(AIR_RULE_ON.equals(msg.animationName));
            AirAnimLayer.trace("rule " + msg.animationName);
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        if (msg.animationName == null || msg.animationName.isEmpty()) return;

        Entity target = level.m_6815_(msg.entityId);
        // Unknown ids and non-player entities are dropped. The same happens when sendTo targets a
        // client that has not loaded trackedTarget.
        if (!(target instanceof AbstractClientPlayer aplayer)) return;

        // AIR_CANCEL begins with AIR_PREFIX, so it clears the air layer and not the general one.
        // The hit, variant and mode names share the prefix too, but they return before the layer
        // is chosen.
        boolean air = msg.animationName.startsWith(AIR_PREFIX);

        // HIT: camera shake for the local player, strength from the game-change value.
        if (AIR_HIT.equals(msg.animationName)) {
            float before = (float) GameChangeManager.getValue("air_pvp.camera.shake", 1.5);
            boolean mine = (aplayer == mc.f_91074_);
            // kick = spike straight to target, add = small extra amount.
            if (mine && before > 0f) { ClientShake.kick(before); ClientShake.add(before / 12f); }
            AirAnimLayer.trace("shake id=" + msg.entityId + " local=" + mine + " deg=" + before);
            return; // no animation for hits
        }

        // Variant slot: only the local owner's combo client takes it.
        if (msg.animationName.startsWith(AIR_VARIANT_PREFIX)) {
            int id;
            // "air_variant_3" gives slot 3 and a negative suffix parses as well. A suffix that is
            // not a number drops the packet without a trace.
            try { id = Integer.parseInt(msg.animationName.substring(AIR_VARIANT_PREFIX.length())); }
            catch (NumberFormatException e) { return; }
            boolean mine = (aplayer == mc.f_91074_);
            if (mine) AirComboClient.onVariant(id);
            AirAnimLayer.trace("variant " + msg.animationName + " id=" + msg.entityId + " local=" + mine);
            return;
        }

        // Mode on/off for the owner's own client.
        if (AIR_MODE_ON.equals(msg.animationName) || AIR_MODE_OFF.equals(msg.animationName)) {
            boolean mine = (aplayer == mc.f_91074_);
            if (mine) AirComboClient.onAirMode(AIR_MODE_ON.equals(msg.animationName));
            AirAnimLayer.trace("mode " + msg.animationName + " id=" + msg.entityId + " local=" + mine);
            return;
        }

        ModifierLayer<IAnimation> airLayer = AirAnimLayer.get(aplayer);
        ModifierLayer<IAnimation> layer = air ? airLayer : SafeGameAccess.getPlayerAnimationLayer(aplayer);

        // A general cancel also clears the air layer.
        if (CANCEL.equals(msg.animationName) && airLayer != null) {
            airLayer.setAnimation(null);
        }
        if (layer == null) {
            // No animation layer for this player: nothing to play on.
            return;
        }

        // Cancel: clear whatever one-shot the layer holds.
        if (CANCEL.equals(msg.animationName) || AIR_CANCEL.equals(msg.animationName)) {
            layer.setAnimation(null);
            if (air) AirAnimLayer.trace("cancel id=" + msg.entityId);
            return;
        }

        // Try candidates in order; the first registered animation plays.
        for (String candidate : getFallbacks(msg.animationName)) {
            try {
                if (candidate == null || candidate.isEmpty()) continue;
                // A colon means the namespace is already given, so "jujutsucraft:fly" is used as
                // is, while "kickair2" becomes jujutsucraftaddon:kickair2. An invalid id throws,
                // and the catch moves on to the next candidate.
                ResourceLocation id = (candidate.indexOf(':') >= 0)
                        ? new ResourceLocation(candidate)
                        : new ResourceLocation("jujutsucraftaddon", candidate);
                KeyframeAnimation anim = PlayerAnimationRegistry.getAnimation(id);
                if (anim == null) continue;
                // This replaces whatever the layer was playing, so a new clip cuts off the one
                // before it.
                layer.setAnimation(new KeyframeAnimationPlayer(anim));
                if (air) AirAnimLayer.trace("clip " + msg.animationName + " -> " + id + " layer=3000 id=" + msg.entityId);
                return;
            } catch (Exception ignored) {
                // try next candidate
            }
        }

        // No candidate resolved — log it once per name.
        if (UNRESOLVED_ANIMATIONS.add(msg.animationName)) {
            JujutsucraftaddonMod.LOGGER.warn(
                    "[JJKUR] ExtensionAnimPlayPacket: no candidate resolved for '{}' (tried: {}). Nothing will play.",
                    msg.animationName, String.join(", ", getFallbacks(msg.animationName)));
        }
    }

    /** Animations we've already warned about, so a missing clip logs once, not every cast. */
    private static final Set<String> UNRESOLVED_ANIMATIONS =
            ConcurrentHashMap.newKeySet();

    /**
     * Given the animation name that was sent, returns an ordered list of animation ids to try,
     * the specific clip first and generic clips as fallbacks.
     */
    private static String[] getFallbacks(String name) {
        // Order matters, because the first registered id wins. Names that are not listed try
        // themselves and then "ab1player".
        return switch (name) {
            // ── Nanami ──
            case "nanami_dodge"      -> new String[]{"nanami_dodge",      "ab1player"};
            case "nanami_ratio"      -> new String[]{"nanami_ratio",      "ab2player"};

            // ── Yuki ──
            case "yuki_null"         -> new String[]{"yuki_null",         "ab1player"};
            case "yuki_mass"         -> new String[]{"yuki_mass",         "ab2player"};
            case "mass_punch"        -> new String[]{"mass_punch",        "ab2player"};

            // ── Perfect Guard ──
            case "perfect_guard"     -> new String[]{"perfect_guard",     "ab1player"};

            // ── Megumi ──
            case "shadow_jutsu"      -> new String[]{"shadow_jutsu",      "ab1player"};
            case "megumi_shadow_stalk_enter" -> new String[]{"megumi_shadow_stalk_enter", "ab1player"};
            case "megumi_shadow_loop"        -> new String[]{"megumi_shadow_loop",        "ab1player"};
            case "megumi_shadow_stalk_exit"  -> new String[]{"megumi_shadow_stalk_exit",  "ab2player"};
            // The old single name now plays the enter clip.
            case "megumi_shadow_stalk"       -> new String[]{"megumi_shadow_stalk_enter", "ab1player"}; // legacy id -> enter

            // ── Sukuna ──
            case "sukuna_close_dismantle" -> new String[]{"sukuna_close_dismantle", "sukuna1", "ab1player"};
            case "sukuna_net_cast"        -> new String[]{"sukuna_net_cast",        "sukuna2", "ab1player"};
            case "sukuna_cleave_rush"     -> new String[]{"sukuna_cleave_rush",     "sukuna3", "ab1player"};

            // ── Mahito ──
            case "mahito_clone_gun"       -> new String[]{"mahito_clone_gun",       "fire1",      "ab1player"};
            case "mahito_instant_giant"   -> new String[]{"mahito_instant_giant",   "awakening",  "ab1player"};
            case "mahito_tiny_form"       -> new String[]{"mahito_tiny_form",       "backstep",   "ab1player"};
            case "mahito_restore_size"    -> new String[]{"mahito_restore_size",    "awakening",  "ab1player"};

            // ── Tsukumo ──
            case "tsukumo_garuda_strike"  -> new String[]{"tsukumo_garuda_strike",  "mass_punch","barragepunch1","kick4","ab2player"};
            case "tsukumo_mass_punch"     -> new String[]{"tsukumo_mass_punch",     "mass_punch","barragepunch2","barragekick","ab2player"};
            case "tsukumo_ground_breaker" -> new String[]{"tsukumo_ground_breaker", "kickfinish1","kickfinish","kick7","ab1player"};
            case "tsukumo_dash_charge"    -> new String[]{"tsukumo_dash_charge",    "ab1player"};
            case "tsukumo_dash"           -> new String[]{"tsukumo_dash",           "ab1player"};
            case "tsukumo_dash_punch"     -> new String[]{"tsukumo_dash_punch",     "ab1player"};
            case "tsukumo_dash_recover"   -> new String[]{"tsukumo_dash_recover",   "ab1player"};
            case "tsukumo_infinite_mass"  -> new String[]{"tsukumo_infinite_mass",  "kickfinish2","kickair2","kick7","ab2player"};
			// "tsukumo_infinite_mass" here is looked up as a clip id. Its own fallback list is not
			// expanded.
			case "tsukumo_ims_charge"     -> new String[]{"tsukumo_ims_charge",     "tsukumo_infinite_mass","ab1player"};
			case "tsukumo_ims_slam"       -> new String[]{"tsukumo_ims_slam",       "tsukumo_infinite_mass","kickfinish2","ab2player"};
			case "tsukumo_ims_land"       -> new String[]{"tsukumo_ims_land",       "kickfinish1","ab1player"};
            case "tsukumo_gravitational"  -> new String[]{"tsukumo_gravitational",  "awakening","kicksimple","ab1player"};
            case "tsukumo_garuda_cannonball" -> new String[]{"tsukumo_garuda_cannonball","barragekick","barragecombokick","kick5","ab2player"};

            // ── Shared ──
            case "jujutsucraft:cancel" -> new String[]{"jujutsucraft:cancel"};

            // ── AIR_COMBO one-shots: the clip of the same name, or a jujutsucraft clip. ──
            case "air_chase"    -> new String[]{"air_chase",    "jujutsucraft:fly"};
            // These have no fallback, so if the clip is not registered nothing plays and a warning
            // is logged.
            case "air_rise", "air_up_punch", "air_uppercut", "air_finish_up" -> new String[]{name};
            case "air_kick"     -> new String[]{"air_kick", "kickair2"};
            // These names never try an addon clip of their own name, only the jujutsucraft clip.
            case "air_down_slam"   -> new String[]{"jujutsucraft:punch_overhead"};
            case "air_down_finish" -> new String[]{"jujutsucraft:punch_overhead2"};

            // ── Unknown names: try as-is first, then fallback ──
            default -> new String[]{name, "ab1player"};
        };
    }

    @SubscribeEvent
    public static void registerMessage(FMLCommonSetupEvent event) {
        // The encoder, the decoder and the handler are registered together, and the field order
        // they use must match.
        JujutsucraftaddonMod.addNetworkMessage(ExtensionAnimPlayPacket.class,
                ExtensionAnimPlayPacket::buffer,
                ExtensionAnimPlayPacket::new,
                ExtensionAnimPlayPacket::handler);
    }
}
