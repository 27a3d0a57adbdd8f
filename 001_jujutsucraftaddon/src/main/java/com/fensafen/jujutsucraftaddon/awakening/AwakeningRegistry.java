/*
 * Holds the built-in awakenings, registered once in a static block and indexed both by id and by
 * required CT id. Both maps keep insertion order, so each per-CT list comes back in registration
 * order.
 */
package com.fensafen.jujutsucraftaddon.awakening;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Registry of implemented awakenings. */
public final class AwakeningRegistry {
	private static final Map<ResourceLocation, AwakeningDefinition> BY_ID = new LinkedHashMap<>();
	private static final Map<Integer, List<AwakeningDefinition>> BY_CT = new LinkedHashMap<>();

	static {
		register(new YujiFirstAwakening());
		register(new MakiAwakening());
		register(new YutaAwakening());
		register(new KashimoAwakening());
		register(new TsukumoAwakening());
		register(new NanamiAwakening());
	}

	private AwakeningRegistry() {
	}

	private static void register(AwakeningDefinition definition) {
		BY_ID.put(definition.id(), definition);
		// Several definitions can share one CT. A repeated id replaces the id entry but is still
		// appended to the CT list.
		BY_CT.computeIfAbsent(definition.requiredCtId(), ignored -> new ArrayList<>()).add(definition);
	}

	public static AwakeningDefinition get(ResourceLocation id) {
		return BY_ID.get(id);
	}

	public static AwakeningDefinition get(String id) {
		// A null or empty id means nothing is active, so it returns null without building a
		// ResourceLocation.
		return id == null || id.isEmpty() ? null : BY_ID.get(new ResourceLocation(id));
	}

	public static List<AwakeningDefinition> getForCt(int ctId) {
		return BY_CT.getOrDefault(ctId, List.of());
	}
}
