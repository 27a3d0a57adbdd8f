package com.fensafen.jujutsucraftaddon.client.screens;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The guide board: lists of cards read from guide/board.json on every
 * client resource reload. Card covers under covers/ map to textures in
 * textures/gui/guide/board/, each with an optional _large variant. When
 * the file is missing or broken, a warning is logged and no board is
 * available, so the old Guide tab stays.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class GuideBoardData {
    /**
     * Looked up through the resource manager on every client reload, so each reload picks up the
     * current file.
     */
    public static final ResourceLocation BOARD_JSON = new ResourceLocation("jujutsucraftaddon", "guide/board.json");

    /** Cover paths in board.json start with this prefix. */
    private static final String COVER_PREFIX = "covers/";
    private static final String TEXTURE_DIR = "textures/gui/guide/board/";

    /**
     * Replaced as a whole on each reload and read from other threads via get(); volatile makes the
     * new board visible without locking.
     */
    @Nullable
    private static volatile Board current;

    private GuideBoardData() {}

    /** The loaded board, or null when board.json is missing/broken (caller keeps the old Guide tab). */
    @Nullable
    public static Board get() {
        return current;
    }

    @SubscribeEvent
    public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        // Each client resource reload rebuilds the board from scratch; the first override loads
        // and the second publishes the result.
        event.registerReloadListener(new SimplePreparableReloadListener<Board>() {
            @Override
            protected Board m_5944_(ResourceManager rm, ProfilerFiller profiler) {
                return load(rm);
            }

            @Override
            protected void m_5787_(Board result, ResourceManager rm, ProfilerFiller profiler) {
                // A failed load stores null here too, so a broken file also drops a board that
                // loaded earlier.
                current = result;
            }
        });
    }

    /** Read the board from the resource manager; null on any read or parse error. */
    @Nullable
    private static Board load(ResourceManager rm) {
        // A missing file (IOException) or any missing or mistyped required key (a RuntimeException
        // from Gson or a null) ends in the catch, so one bad entry drops the whole board.
        // Required: labels, lists, and key, name and cards on each list.
        try (InputStream in = rm.m_215595_(BOARD_JSON);
             InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            Map<String, String> labelColors = new HashMap<>();
            for (JsonElement e : root.getAsJsonArray("labels")) {
                JsonObject o = e.getAsJsonObject();
                // A repeated label name keeps the colour of its last entry.
                labelColors.put(o.get("name").getAsString(), o.get("color").getAsString());
            }
            List<BoardList> lists = new ArrayList<>();
            for (JsonElement le : root.getAsJsonArray("lists")) {
                JsonObject l = le.getAsJsonObject();
                List<Card> cards = new ArrayList<>();
                for (JsonElement ce : l.getAsJsonArray("cards")) {
                    cards.add(card(rm, ce.getAsJsonObject()));
                }
                lists.add(new BoardList(l.get("key").getAsString(), l.get("name").getAsString(), List.copyOf(cards)));
            }
            ResourceLocation background = null;
            // Null when absent, but a "board" value that is not an object throws and fails the
            // whole load.
            JsonObject board = root.getAsJsonObject("board"); // the board block is optional
            if (board != null && board.has("background")) {
                // The background follows the same covers/…png rule as card covers; a bad or
                // missing image only leaves it null.
                background = texture(rm, board.getAsJsonObject("background").get("image").getAsString(), "");
            }
            JujutsucraftaddonMod.LOGGER.info("JJKUR: Guide board loaded ({} lists)", lists.size());
            return new Board(List.copyOf(lists), Map.copyOf(labelColors), background);
        } catch (IOException | RuntimeException e) {
            JujutsucraftaddonMod.LOGGER.warn("JJKUR: Guide board {} not loaded, old Guide tab stays: {}", BOARD_JSON, e.toString());
            return null;
        }
    }

    /**
     * Only key and name are required; labels, cover and desc fall back to empty, null or false.
     */
    private static Card card(ResourceManager rm, JsonObject c) {
        List<String> labels = new ArrayList<>();
        if (c.has("labels") && c.get("labels").isJsonArray()) {
            c.getAsJsonArray("labels").forEach(e -> labels.add(e.getAsString()));
        }
        ResourceLocation image = null;
        ResourceLocation large = null;
        String color = null;
        boolean full = false; // true only when the cover's size is "full"
        if (c.has("cover") && c.get("cover").isJsonObject()) {
            JsonObject cover = c.getAsJsonObject("cover");
            if (cover.has("image")) {
                String path = cover.get("image").getAsString();
                image = texture(rm, path, "");        // the regular cover image
                // Checked on its own, so a card can have the regular image but a null large one;
                // each unresolved variant logs its own warning.
                large = texture(rm, path, "_large");  // the large variant of the same image
            }
            if (cover.has("color")) {
                color = cover.get("color").getAsString();
            }
            full = cover.has("size") && "full".equals(cover.get("size").getAsString());
        }
        // A missing or JSON null desc becomes "", so the text parser never sees null.
        String desc = c.has("desc") && !c.get("desc").isJsonNull() ? c.get("desc").getAsString() : "";
        return new Card(c.get("key").getAsString(), c.get("name").getAsString(), desc,
                List.copyOf(labels), image, large, color, full);
    }

    /** The cover path as a mod texture; null (with a warning) when unsupported or missing. */
    @Nullable
    private static ResourceLocation texture(ResourceManager rm, String coverPath, String suffix) {
        // Example: "covers/domain.png" with suffix "_large" gives
        // "textures/gui/guide/board/domain_large.png". Any other prefix or extension is rejected.
        if (coverPath.startsWith(COVER_PREFIX) && coverPath.endsWith(".png")) {
            // Drops the prefix and the 4 characters of ".png".
            String name = coverPath.substring(COVER_PREFIX.length(), coverPath.length() - 4);
            ResourceLocation rl = new ResourceLocation("jujutsucraftaddon", TEXTURE_DIR + name + suffix + ".png");
            // The file must exist now; a missing one gives null instead of a location that points
            // nowhere.
            if (rm.m_213713_(rl).isEmpty()) {
                JujutsucraftaddonMod.LOGGER.warn("JJKUR: Guide board image missing: {}", rl);
                return null;
            }
            return rl;
        }
        JujutsucraftaddonMod.LOGGER.warn("JJKUR: Guide board image path not supported: {}", coverPath);
        return null;
    }

    /** The finished board. */
    public record Board(List<BoardList> lists, Map<String, String> labelColors, @Nullable ResourceLocation background) {}

    /** One list column with its cards in file order. */
    public record BoardList(String key, String name, List<Card> cards) {}

    /**
     * One card. The cover may have an image (with its large variant), a
     * colour, and the {@code coverFull} flag for a "full" size cover.
     */
    public record Card(String key, String name, String desc, List<String> labels,
                       @Nullable ResourceLocation coverImage, @Nullable ResourceLocation coverLarge,
                       @Nullable String coverColor, boolean coverFull) {}
}
