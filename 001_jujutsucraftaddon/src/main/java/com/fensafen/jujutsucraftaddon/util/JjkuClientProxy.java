/*
 * Lets code on either side call client-only behaviour through Forge's DistExecutor. On a dedicated
 * server the client lambdas never run, so the value-returning wrappers give null (false for the
 * game-mode check) and the void ones do nothing. The nested client-only class does the real work.
 * It reads game mode from the player's tab-list entry, looks up animation layers by reflection,
 * and resolves skins and renderer textures. It also queues shader and screen changes onto the
 * client main thread.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.client.screens.GreatScreen;

import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.DistExecutor;

/**
 * Client-side utility proxy. All client-only code lives in the nested
 * ClientMethods class (annotated @OnlyIn(Dist.CLIENT)) so the class is
 * never loaded on a dedicated server.
 */
public class JjkuClientProxy {

    // ── Public API (safe to call from both sides) ─────────────────────────

    public static boolean checkGameMode(Entity entity, GameType gameType) {
        // A ServerPlayer exists only on the logical server, so its game mode is read straight from
        // the player. Any other entity falls through to the client lookup.
        if (entity instanceof ServerPlayer serverPlayer) {
            return serverPlayer.f_8941_.m_9290_() == gameType;
        }
        Boolean client = DistExecutor.unsafeCallWhenOn(Dist.CLIENT,
                () -> () -> ClientMethods.checkGameMode(entity, gameType));
        // The unboxing guard turns the null that DistExecutor returns off the client into false.
        return client != null && client;
    }

    public static boolean isCreativeMode(Entity entity) {
        return checkGameMode(entity, GameType.CREATIVE);
    }

    public static void playKosmxAnimation(Entity entity, String animationId) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientMethods.playKosmxAnimation(entity, animationId));
    }

    /**
     * Gives null when not running on the physical client, so callers must handle a null texture.
     */
    public static ResourceLocation getPlayerSkin(Entity entity) {
        return DistExecutor.unsafeCallWhenOn(Dist.CLIENT,
                () -> () -> ClientMethods.getPlayerSkin(entity));
    }

    public static Object getPlayerAnimLayer(Entity entity, ResourceLocation loc) {
        return DistExecutor.unsafeCallWhenOn(Dist.CLIENT,
                () -> () -> ClientMethods.getPlayerAnimLayer(entity, loc));
    }

    public static ResourceLocation getEntityTexture(Entity entity) {
        return DistExecutor.unsafeCallWhenOn(Dist.CLIENT,
                () -> () -> ClientMethods.getEntityTexture(entity));
    }

    public static void loadShader(ResourceLocation shader) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientMethods.loadShader(shader));
    }

    public static void shutdownShader() {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientMethods.shutdownShader());
    }

    public static void openMasteryScreen() {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientMethods.openMasteryScreen());
    }

    public static void closeScreen() {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientMethods.closeScreen());
    }

    // ── Client-only implementations ───────────────────────────────────────

    @OnlyIn(Dist.CLIENT)
    public static class ClientMethods {

        public static Object getPlayerAnimLayer(Entity entity, ResourceLocation loc) {
            if (entity instanceof AbstractClientPlayer player) {
                Object data = PlayerAnimationAccess.getPlayerAssociatedData(player);
                // The associated data is queried through a reflective get(ResourceLocation) call.
                // Any reflection or invocation failure returns null rather than throwing.
                try {
                    return data.getClass().getMethod("get",
                            ResourceLocation.class).invoke(data, loc);
                } catch (Exception e) { return null; }
            }
            return null;
        }

        public static boolean checkGameMode(Entity entity, GameType gameType) {
            if (entity instanceof Player player) {
                ClientPacketListener conn = Minecraft.m_91087_().m_91403_();
                // With no client connection, for example before joining a world, the game mode
                // cannot be known, so the check reports false.
                if (conn == null) return false;
                // The player is looked up by profile id. A player with no entry counts as not
                // matching any game mode.
                PlayerInfo pi = conn.m_104949_(player.m_36316_().getId());
                return pi != null && pi.m_105325_() == gameType;
            }
            return false;
        }

        public static boolean isCreativeMode(Entity entity) {
            return checkGameMode(entity, GameType.CREATIVE);
        }

        public static void playKosmxAnimation(Entity entity, String animationId) {
            if (entity instanceof AbstractClientPlayer player) {
                Object rawAnim = getPlayerAnimLayer(player,
                        new ResourceLocation("jujutsucraftaddon", "player_animation"));
                // Starts the keyframe animation only when the layer is idle, so a running
                // animation is never replaced. A result that is not a ModifierLayer is silently
                // ignored.
                if (rawAnim instanceof ModifierLayer<?> anim && !anim.isActive()) {
                    anim.setAnimation(new KeyframeAnimationPlayer(
                            PlayerAnimationRegistry.getAnimation(
                                    new ResourceLocation("jujutsucraftaddon", animationId))));
                }
            }
        }

        public static ResourceLocation getPlayerSkin(Entity entity) {
            if (entity instanceof AbstractClientPlayer player) {
                return player.m_108560_();
            }
            // An entity that is not a client player gets the default skin chosen from its UUID.
            return DefaultPlayerSkin.m_118627_(entity.m_20148_());
        }

        public static ResourceLocation getEntityTexture(Entity entity) {
            // A null entity gets the fixed default player texture instead of a renderer lookup.
            if (entity == null) {
                return new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png");
            }
            EntityRenderDispatcher entityRenderDispatcher =
                    Minecraft.m_91087_().m_91290_();
            EntityRenderer<? super Entity> entityRenderer =
                    entityRenderDispatcher.m_114382_(entity);
            return entityRenderer.m_5478_(entity);
        }

        public static void loadShader(ResourceLocation shader) {
            // The change is queued onto the client thread with execute. The shader is loaded only
            // when the check finds none active, so an active effect is not overwritten.
            Minecraft.m_91087_().execute(() -> {
                if (Minecraft.m_91087_().f_91063_.m_109149_() == null) {
                    Minecraft.m_91087_().f_91063_.m_109128_(shader);
                }
            });
        }

        public static void shutdownShader() {
            Minecraft.m_91087_().execute(() -> {
                // Shuts the effect down only when one is active, so calling this twice is
                // harmless.
                if (Minecraft.m_91087_().f_91063_.m_109149_() != null) {
                    Minecraft.m_91087_().f_91063_.m_109086_();
                }
            });
        }

        public static void openMasteryScreen() {
            Minecraft.m_91087_().execute(() -> {
                // Opens the screen only when no screen is currently shown, so an open GUI is never
                // replaced.
                if (Minecraft.m_91087_().f_91080_ == null) {
                    Minecraft.m_91087_().m_91152_(
                            new GreatScreen());
                }
            });
        }

        public static void closeScreen() {
            Minecraft.m_91087_().execute(() -> {
                // Setting the screen to null closes it, and this runs only when one is open.
                if (Minecraft.m_91087_().f_91080_ != null) {
                    Minecraft.m_91087_().m_91152_(null);
                }
            });
        }
    }
}
