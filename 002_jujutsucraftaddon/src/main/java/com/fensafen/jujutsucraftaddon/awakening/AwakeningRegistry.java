/*
 * Builds a fixed catalogue of awakening definitions once, at class load, and looks them up by id
 * or by required technique id. Both maps keep registration order, so the per-technique lists come
 * back in the order of the register calls.
 */
package com.fensafen.jujutsucraftaddon.awakening;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class AwakeningRegistry {

	private static final Map<ResourceLocation, AwakeningDefinition> BY_ID = new LinkedHashMap<>();
	/**
	 * The per-technique lists are mutable and shared with callers of getForCt.
	 */
	private static final Map<Integer, List<AwakeningDefinition>> BY_CT = new LinkedHashMap<>();

	static {
		register(new GojoFirstAwakening());
		register(new GojoSecondAwakening());
		register(new SukunaFirstAwakening());
		register(new SukunaSecondAwakening());
		register(new SukunaThirdAwakening());
		register(new YujiFirstAwakening());
		register(new MakiAwakening());
		register(new YutaAwakening());
		register(new KashimoAwakening());
		register(new TsukumoAwakening());
		register(new NanamiAwakening());
	}

	private AwakeningRegistry() {
	}

	/**
	 * A repeated id replaces the BY_ID entry, but the technique list would keep both definitions.
	 */
	private static void register(AwakeningDefinition definition) {
		BY_ID.put(definition.id(), definition);
		BY_CT.computeIfAbsent(definition.requiredCtId(), ignored -> new ArrayList<>()).add(definition);
	}

	public static AwakeningDefinition get(ResourceLocation id) {
		return BY_ID.get(id);
	}

	/**
	 * Null or empty strings return null without parsing.
	 */
	public static AwakeningDefinition get(String id) {
		return id == null || id.isEmpty() ? null : BY_ID.get(new ResourceLocation(id));
	}

	/**
	 * An unknown technique id gives an empty immutable list.
	 */
	public static List<AwakeningDefinition> getForCt(int ctId) {
		return BY_CT.getOrDefault(ctId, List.of());
	}
}
