/*
 * Loads a JSON set of per-group scale keyframes during a client resource reload and exposes it as
 * an immutable Animation that renderers sample by time. The reload listener calls load, which
 * checks every field, builds the tracks and publishes the result into the volatile current field.
 * Until that happens, current() returns an empty, unloaded placeholder that is one second long.
 * Callers check Animation.loaded, pick a time within lengthSeconds and ask each Track for its
 * Scale at that time.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

public final class KamutokeAnimationData {

    public record Scale(float x, float y, float z) {
        private boolean isFinite() {
            return Float.isFinite(x) && Float.isFinite(y) && Float.isFinite(z);
        }

        public float largestAbsoluteComponent() {
            return Math.max(Math.abs(x), Math.max(Math.abs(y), Math.abs(z)));
        }

        private static Scale lerp(Scale from, Scale to, float alpha) {
            return new Scale(
                    from.x() + (to.x() - from.x()) * alpha,
                    from.y() + (to.y() - from.y()) * alpha,
                    from.z() + (to.z() - from.z()) * alpha);
        }
    }

    /**
     * The linear flag covers the segment that starts at this keyframe: true blends toward the next
     * keyframe, and false holds this scale until the next one.
     */
    public record Keyframe(float seconds, Scale scale, boolean linear) {
    }

    public record Track(String groupName, List<Keyframe> keyframes) {
        /**
         * This relies on load's guarantee that the list is non-empty and its times strictly
         * increase. A time at or before the first keyframe returns the first scale.
         */
        public Scale scaleAt(float time) {
            if (keyframes.size() == 1 || time <= keyframes.get(0).seconds()) {
                return keyframes.get(0).scale();
            }

            // Binary search for the last keyframe at or before the given time
            int after = 0;
            int before = keyframes.size() - 1;
            while (after <= before) {
                int middle = (after + before) >>> 1;
                if (keyframes.get(middle).seconds() <= time) {
                    after = middle + 1;
                } else {
                    before = middle - 1;
                }
            }

            // After the loop, before indexes the last keyframe at or below time. The early return
            // already handles times before the first keyframe, so the clamp only guards that
            // index. Example: with keyframes at 0, 0.5 and 1.0 and a time of 0.75, the index is 1.
            int keyframeIndex = Math.max(0, before);
            Keyframe previous = keyframes.get(keyframeIndex);
            // Past the last keyframe, or on a step keyframe, the scale is held unchanged.
            if (keyframeIndex == keyframes.size() - 1 || !previous.linear()) {
                return previous.scale();
            }

            Keyframe next = keyframes.get(keyframeIndex + 1);
            // Strictly increasing times keep the divisor above zero. In the example, (0.75 - 0.5)
            // / (1.0 - 0.5) gives an alpha of 0.5, halfway between the two scales.
            float alpha = (time - previous.seconds()) / (next.seconds() - previous.seconds());
            return Scale.lerp(previous.scale(), next.scale(), alpha);
        }
    }

    public record Animation(float lengthSeconds, List<Track> tracks, boolean loaded) {
        /**
         * This placeholder is returned before the first successful reload; it has no tracks and
         * loaded is false.
         */
        private static final Animation EMPTY = new Animation(1.0F, List.of(), false);
    }

    private final ResourceLocation animationLocation;
    /**
     * The field is volatile so that an Animation swapped in by the reload listener is seen by
     * readers on other threads without locking.
     */
    private volatile Animation current = Animation.EMPTY;

    public KamutokeAnimationData(ResourceLocation animationLocation) {
        this.animationLocation = animationLocation;
    }

    public Animation current() {
        return current;
    }

    /**
     * Each rule is checked through require. Its IllegalArgumentException, any Gson error from a
     * missing or mistyped field, and any read failure are all wrapped in one IllegalStateException
     * that names the resource, so no partial Animation is ever returned.
     */
    private Animation load(ResourceManager resourceManager) {
        try (InputStream input = resourceManager.m_215595_(animationLocation);
                InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            float length = root.get("length_seconds").getAsFloat();
            require(Float.isFinite(length) && length > 0.0F, "ungueltige Animationslaenge");
            JsonObject tracksJson = root.getAsJsonObject("tracks");
            require(tracksJson != null && !tracksJson.entrySet().isEmpty(), "Animation hat keine Spuren");

            List<Track> tracks = new ArrayList<>(tracksJson.size());
            for (Map.Entry<String, JsonElement> trackEntry : tracksJson.entrySet()) {
                String groupName = trackEntry.getKey();
                require(!groupName.isEmpty(), "Animation enthaelt einen leeren Gruppennamen");
                JsonArray keyframesJson = trackEntry.getValue().getAsJsonArray();
                require(keyframesJson.size() > 0, "leere Animationsspur " + groupName);

                List<Keyframe> keyframes = new ArrayList<>(keyframesJson.size());
                // Starting below zero lets the first keyframe sit at time 0. Each later keyframe
                // must come strictly after the one before it and no later than the animation
                // length.
                float previousTime = -1.0F;
                for (JsonElement element : keyframesJson) {
                    JsonObject keyframeJson = element.getAsJsonObject();
                    float time = keyframeJson.get("t").getAsFloat();
                    require(Float.isFinite(time) && time >= 0.0F && time <= length && time > previousTime,
                            "ungueltige Keyframe-Zeit in " + groupName);
                    JsonArray scaleJson = keyframeJson.getAsJsonArray("s");
                    require(scaleJson != null && scaleJson.size() == 3, "ungueltige Skalierung in " + groupName);
                    Scale scale = new Scale(
                            scaleJson.get(0).getAsFloat(),
                            scaleJson.get(1).getAsFloat(),
                            scaleJson.get(2).getAsFloat());
                    require(scale.isFinite(), "nicht-endliche Skalierung in " + groupName);
                    String interpolation = keyframeJson.get("i").getAsString();
                    require(interpolation.equals("step") || interpolation.equals("linear"),
                            "ungueltige Interpolation in " + groupName);
                    keyframes.add(new Keyframe(time, scale, interpolation.equals("linear")));
                    previousTime = time;
                }
                // Keyframe and track lists are copied into unmodifiable lists, so a published
                // Animation can't change after load.
                tracks.add(new Track(groupName, List.copyOf(keyframes)));
            }
            return new Animation(length, List.copyOf(tracks), true);
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Kamutoke-Animation konnte nicht geladen werden: "
                    + animationLocation, e);
        }
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }

    /**
     * load's result reaches current only through m_5787_, so a load that throws never puts a
     * partial Animation in place of the previous one.
     */
    private final class ReloadListener extends SimplePreparableReloadListener<Animation> {
        @Override
        protected Animation m_5944_(ResourceManager resourceManager, ProfilerFiller profiler) {
            return KamutokeAnimationData.this.load(resourceManager);
        }

        @Override
        protected void m_5787_(Animation animation, ResourceManager resourceManager, ProfilerFiller profiler) {
            current = animation;
            JujutsucraftaddonMod.LOGGER.info("JJKUR: Kamutoke lightning animation loaded");
        }
    }

    /**
     * Each call returns a new listener, but every one of them writes into this instance's current
     * field.
     */
    public SimplePreparableReloadListener<Animation> listener() {
        return new ReloadListener();
    }
}
