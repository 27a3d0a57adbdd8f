/*
 * Logs at most one warning per model id about spring-physics bones its model lacks, with names
 * sorted by TreeSet. The first call for a model id decides: if its missing list is empty, later
 * calls for that model never log. The set is concurrent, so calls from other threads cannot add
 * the same model twice.
 */
package com.fensafen.jujutsucraftaddon.client.physics;

import com.mojang.logging.LogUtils;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

public final class PhysicsBoneWarnings {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Set<String> INSPECTED_MODELS = ConcurrentHashMap.newKeySet();

    private PhysicsBoneWarnings() {
    }

    public static void warnOnce(String modelId, Collection<String> missingBones) {
        // A null or blank id, or a null list, is ignored without marking the model. Otherwise
        // add() marks it before the empty-list check.
        if (modelId == null || modelId.isBlank() || missingBones == null || !INSPECTED_MODELS.add(modelId)) return;
        if (missingBones.isEmpty()) return;
        LOGGER.warn("Spring-bone model '{}' is missing bones {}; affected chains are skipped",
                modelId, new TreeSet<>(missingBones));
    }
}
