/*
 * Keeps one receiver list per cue type and delivers each due cue, in list order, to its type's
 * receivers in registration order. It logs any throw and tells the caller whether all receivers
 * succeeded. The lists are copy-on-write, so a receiver may register or unregister receivers
 * during dispatch while the running loop keeps the list it started with.
 */
package com.fensafen.jujutsucraftaddon.client.cutscene;

import com.fensafen.jujutsucraftaddon.common.cutscene.CutsceneTimeline;
import com.mojang.logging.LogUtils;

import java.util.EnumMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.slf4j.Logger;

/**
 * Client-side fan-out of timeline cues to the receivers registered for each cue type.
 *
 * <p>A failing receiver is logged and does not prevent the remaining cues or receivers from
 * running.</p>
 */
@OnlyIn(Dist.CLIENT)
final class CutsceneCueDispatcher {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Filled for every CueType in the constructor, so a lookup for a real type always finds a
     * list.
     */
    private final EnumMap<CutsceneTimeline.CueType, CopyOnWriteArrayList<Consumer<CutsceneTimeline.Cue>>> receivers =
            new EnumMap<>(CutsceneTimeline.CueType.class);

    CutsceneCueDispatcher() {
        for (CutsceneTimeline.CueType type : CutsceneTimeline.CueType.values()) {
            receivers.put(type, new CopyOnWriteArrayList<>());
        }
    }

    /**
     * Returns false when the receiver is already listed for that type, so one receiver is never
     * delivered the same cue twice.
     */
    boolean register(CutsceneTimeline.CueType type, Consumer<CutsceneTimeline.Cue> receiver) {
        return receivers.get(Objects.requireNonNull(type, "type")).addIfAbsent(Objects.requireNonNull(receiver, "receiver"));
    }

    boolean unregister(CutsceneTimeline.CueType type, Consumer<CutsceneTimeline.Cue> receiver) {
        return receivers.get(Objects.requireNonNull(type, "type")).remove(Objects.requireNonNull(receiver, "receiver"));
    }

    /** @return false when at least one receiver threw */
    boolean dispatch(List<CutsceneTimeline.Cue> due) {
        boolean successful = true;
        for (CutsceneTimeline.Cue cue : due) {
            List<Consumer<CutsceneTimeline.Cue>> cueReceivers = receivers.get(cue.type());
            // Only a cue whose type is null gets here, because EnumMap.get returns null for a null
            // key and every real type has a list.
            if (cueReceivers == null) {
                LOGGER.error("Cutscene cue '{}' at {}s has no registered cue type", cue.id(), cue.time());
                continue;
            }
            for (Consumer<CutsceneTimeline.Cue> receiver : cueReceivers) {
                try {
                    receiver.accept(cue);
                } catch (Throwable failure) {
                    successful = false;
                    LOGGER.error("Cutscene cue '{}' ({}) at {}s failed in receiver {}",
                            cue.id(), cue.type(), cue.time(), receiver.getClass().getName(), failure);
                }
            }
        }
        return successful;
    }
}
