/*
 * Fetches the local player's profile properties from Mojang's session server when the player's
 * game profile still has no "textures" entry shortly after login. It then writes them into the
 * client-side profiles and asks the skin manager to register the skin. The login event starts a
 * daemon worker that sleeps, checks the profile, and does the blocking HTTP request and JSON parse
 * off the main thread. It hands the parsed array to the client thread through mc.execute, where
 * all profile changes and skin registration happen. The static ATTEMPTED set is the only shared
 * state and limits each UUID to one attempt per run.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.authlib.properties.Property;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Workaround for login edge cases where the local player's Mojang textures
 * are not loaded by vanilla.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class JjkuSkinFix {

    private JjkuSkinFix() {}

    private static final Logger LOG = LogManager.getLogger("JJKU-SkinFix");

    // Players for whom a manual fetch was already attempted this session
    private static final Set<UUID> ATTEMPTED = ConcurrentHashMap.newKeySet();

    // Mojang session server endpoint
    private static final String MOJANG_PROFILE_URL =
            "https://sessionserver.mojang.com/session/minecraft/profile/";

    // ─── Login hook ─────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        // Runs on a daemon thread; the worker waits ~1.5 s before checking the player
        Thread t = new Thread(JjkuSkinFix::tryFixLocalPlayer, "JJKU-SkinFix");
        // Daemon status keeps a sleeping or blocked worker from holding the JVM open at exit; a
        // new thread starts on every LoggingIn event, and ATTEMPTED keeps repeats from doing work.
        t.setDaemon(true);
        t.start();
    }

    // ─── Core logic ─────────────────────────────────────────────────────────

    private static void tryFixLocalPlayer() {
        // An interruption is swallowed, so the check runs early rather than being abandoned.
        try { Thread.sleep(1500); } catch (InterruptedException ignored) {}

        Minecraft mc = Minecraft.m_91087_();
        // If the player is gone after the wait, the UUID is never added to ATTEMPTED, so a later
        // login can still try.
        if (mc.f_91074_ == null) return;

        GameProfile profile = mc.f_91074_.m_36316_();
        UUID uuid = profile.getId();
        if (uuid == null) return;

        // add returns false for a UUID already present, so a second login in the same run stops
        // here; the UUID is recorded before the textures check, so a player whose textures did
        // load is never rechecked either.
        if (!ATTEMPTED.add(uuid)) return;

        Collection<Property> texProps = profile.getProperties().get("textures");
        // An existing textures entry means vanilla succeeded, and no request is made.
        if (!texProps.isEmpty()) return;

        LOG.info("[SkinFix] Vanilla didn't load textures for {}, attempting manual fetch", profile.getName());

        // The 36-character UUID text loses its four dashes and becomes the 32 hex characters used
        // in the request path.
        String uuidStripped = uuid.toString().replace("-", "");
        String urlStr = MOJANG_PROFILE_URL + uuidStripped + "?unsigned=true";

        String body;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setRequestMethod("GET");
            // The two five-second timeouts bound how long the worker can block; a timeout surfaces
            // as an exception caught below.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("User-Agent", "Minecraft Java/1.20.1 JJKUR-SkinFix");
            conn.setRequestProperty("Accept", "application/json");

            int code = conn.getResponseCode();
            // Only HTTP 200 continues; any other status is logged at debug level and leaves the
            // profile as vanilla left it.
            if (code != 200) {
                LOG.debug("[SkinFix] Mojang sessionserver HTTP {} for {} — falling back to vanilla cache",
                        code, profile.getName());
                return;
            }

            try (InputStream in = conn.getInputStream()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            LOG.warn("[SkinFix] HTTP fetch failed for {}: {}", profile.getName(), e.getMessage());
            return;
        }

        JsonArray props;
        try {
            // Throws if the body is not a JSON object or "properties" is not an array, which the
            // catch turns into a warning; an absent key gives null and is handled by the check
            // below.
            JsonObject obj = JsonParser.parseString(body).getAsJsonObject();
            props = obj.getAsJsonArray("properties");
            if (props == null || props.isEmpty()) {
                LOG.warn("[SkinFix] No properties in Mojang response for {}", profile.getName());
                return;
            }
        } catch (Exception e) {
            LOG.warn("[SkinFix] Could not parse Mojang response: {}", e.getMessage());
            return;
        }

        // props is assigned exactly once inside the try, so the lambda can capture it; all profile
        // mutation runs on the client thread.
        mc.execute(() -> applyProperties(props));
    }

    /**
     * Re-reads f_91074_ on the client thread because the player may have gone since the worker
     * looked, then copies every property into the player's profile and the PlayerInfo profile,
     * registers the skin and posts a chat notice.
     */
    private static void applyProperties(JsonArray props) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        GameProfile profile = mc.f_91074_.m_36316_();

        for (JsonElement el : props) {
            // Each entry is parsed on its own; one with a missing name or value or a non-string
            // field throws and is skipped without stopping the rest.
            try {
                JsonObject p     = el.getAsJsonObject();
                String     name  = p.get("name").getAsString();
                String     value = p.get("value").getAsString();
                // An entry without "signature" produces a Property whose signature is null.
                String     sig   = p.has("signature") ? p.get("signature").getAsString() : null;
                profile.getProperties().put(name, new Property(name, value, sig));
            } catch (Exception ignored) {}
        }

        if (mc.m_91403_() != null) {
            // Looks up the connection's entry by the profile's UUID; when there is none, only the
            // player's own profile receives the properties.
            PlayerInfo info = mc.m_91403_().m_104949_(profile.getId());
            if (info != null) {
                GameProfile infoProfile = info.m_105312_();
                // The same per-entry parse is repeated so the info entry's profile gets the same
                // name, value and signature triples.
                for (JsonElement el : props) {
                    try {
                        JsonObject p     = el.getAsJsonObject();
                        String     name  = p.get("name").getAsString();
                        String     value = p.get("value").getAsString();
                        String     sig   = p.has("signature") ? p.get("signature").getAsString() : null;
                        infoProfile.getProperties().put(name, new Property(name, value, sig));
                    } catch (Exception ignored) {}
                }
            }
        }

        SkinManager skinManager = mc.m_91109_();
        try {
            // The callback logs only SKIN textures and ignores other types; any exception thrown
            // by the call itself is caught and logged as a warning.
            skinManager.m_118817_(profile, (type, location, texture) -> {
                if (type == MinecraftProfileTexture.Type.SKIN) {
                    LOG.info("[SkinFix] Skin loaded for {}: {}", profile.getName(), location);
                }
            }, false);
        } catch (Exception e) {
            LOG.warn("[SkinFix] SkinManager.registerSkins failed: {}", e.getMessage());
        }

        // The notice is sent once registration has been requested, without waiting for the
        // callback.
        if (mc.f_91074_ != null) {
            mc.f_91074_.m_5661_(
                    Component.m_237113_("§a§l[JJKU-SkinFix] §rSkin loaded manually"), false);
        }
    }

    @SuppressWarnings("unused")
    private static void resetPendingTextures(PlayerInfo info) {
        // Sets the boolean field found as pendingTextures or f_105302_ to false; when neither name
        // resolves nothing happens, and a failed write is logged at debug level.
        Field f = findField(PlayerInfo.class, "pendingTextures", "f_105302_");
        if (f == null) return;
        try { f.set(info, false); } catch (Exception e) {
            LOG.debug("[SkinFix] Could not reset pendingTextures: {}", e.getMessage());
        }
    }

    @SuppressWarnings("unused")
    private static void clearTextureLocations(PlayerInfo info) {
        Field f = findField(PlayerInfo.class, "textureLocations", "f_105299_");
        if (f == null) return;
        try {
            Object map = f.get(info);
            // Only a Map value is cleared; null or any other type is left as it is.
            if (map instanceof Map<?, ?> m) m.clear();
        } catch (Exception e) {
            LOG.debug("[SkinFix] Could not clear textureLocations: {}", e.getMessage());
        }
    }

    /**
     * Tries the plain name first and srgName second, making the found field accessible; returns
     * null when neither is declared directly on cls, since getDeclaredField does not search
     * superclasses.
     */
    private static Field findField(Class<?> cls, String officialName, String srgName) {
        try { Field f = cls.getDeclaredField(officialName); f.setAccessible(true); return f; } catch (NoSuchFieldException ignored) {}
        try { Field f = cls.getDeclaredField(srgName);      f.setAccessible(true); return f; } catch (NoSuchFieldException ignored) {}
        return null;
    }

    @SuppressWarnings("unused")
    private static void showFailHint() {
        Minecraft mc = Minecraft.m_91087_();
        // Both chat lines are queued onto the client thread and dropped if no player exists when
        // the task runs.
        mc.execute(() -> {
            if (mc.f_91074_ != null) {
                mc.f_91074_.m_5661_(
                        Component.m_237113_("§c§l[JJKU-SkinFix] §cSkin could not be loaded — Mojang Auth Server unreachable."),
                        false);
                mc.f_91074_.m_5661_(
                        Component.m_237113_("§7§oTip: Restart the launcher or re-login your MS account."),
                        false);
            }
        });
    }

    // Extracts the skin URL from a base64 "textures" property value; null if absent or malformed.
    public static String decodeTexturesUrl(String encodedValue) {
        try {
            // Uses the standard Base64 alphabet; invalid input throws IllegalArgumentException,
            // which the catch turns into null.
            byte[] decoded = Base64.getDecoder().decode(encodedValue);
            String json    = new String(decoded, StandardCharsets.UTF_8);
            JsonObject obj = JsonParser.parseString(json).getAsJsonObject();

            JsonObject textures = obj.getAsJsonObject("textures");
            if (textures == null) return null;

            JsonObject skinEntry = textures.getAsJsonObject("SKIN");
            if (skinEntry == null) return null;

            // A SKIN object without "url" makes get return null, and the resulting
            // NullPointerException also ends in null.
            return skinEntry.get("url").getAsString();
        } catch (Exception e) {
            return null;
        }
    }

    // Returns the given location unchanged.
    public static ResourceLocation noop(ResourceLocation rl) { return rl; }
}
