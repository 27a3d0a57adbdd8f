/*
 * Reads one JSON resource per boss id when the class initializes and keeps the parsed objects in
 * an immutable map. A missing or unreadable file throws IllegalStateException at that point.
 * "clips" maps each clip name to a length that is converted to ticks, and "tracks" holds per-tick
 * frames mapping bone names to x, y, z triples.
 */
package com.fensafen.jujutsucraftaddon.entity.boss;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.phys.Vec3;

public final class BossAnimationData {
	private static final Map<String, JsonObject> DATA = Map.of(
		"void_devourer_boss", load("void_devourer_boss"),
		"sukuna_heian_boss", load("sukuna_heian_boss"));

	private BossAnimationData() {}

	private static JsonObject load(String id) {
		String path = "/assets/jujutsucraftaddon/boss/" + id + ".contacts.json";
		try (InputStream stream = BossAnimationData.class.getResourceAsStream(path)) {
			if (stream == null) throw new IllegalStateException("Missing accepted boss data: " + path);
			return JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (IOException exception) {
			throw new IllegalStateException("Cannot read accepted boss data: " + path, exception);
		}
	}

	public static Set<String> clips(String id) {return DATA.get(id).getAsJsonObject("clips").keySet();}

	public static int ticks(String id, String clip) {
		// The length is multiplied by 20 and rounded up, so 1.23 becomes 24.6 and then 25.
		return (int) Math.ceil(DATA.get(id).getAsJsonObject("clips").get(clip).getAsDouble() * 20.0);
	}

	public static Vec3 point(String id, String clip, String bone, int tick) {
		JsonArray frames = DATA.get(id).getAsJsonObject("tracks").getAsJsonArray(clip);
		// The tick is clamped to the first and last frame, so -3 reads frame 0 and any tick past
		// the end reads the final frame.
		JsonArray p = frames.get(Math.max(0, Math.min(tick, frames.size() - 1)))
			.getAsJsonObject().getAsJsonArray(bone);
		return new Vec3(p.get(0).getAsDouble(), p.get(1).getAsDouble(), p.get(2).getAsDouble());
	}
}
