/*
 * Sends error reports to the mod logger at error level. logBlockProblem fills the action, position
 * and block id into a template and prints "<unknown>" when the id is null. The throwable is passed
 * after those three values.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public final class ErrorReportUtil {

    private ErrorReportUtil() {
    }

    public static void log(String context, Throwable throwable) {
        JujutsucraftaddonMod.LOGGER.error(context, throwable);
    }

    public static void logBlockProblem(String action, BlockPos pos, ResourceLocation blockId, Throwable throwable) {
        String blockText = blockId == null ? "<unknown>" : blockId.toString();
        JujutsucraftaddonMod.LOGGER.error("{} at {} for block {}", action, pos, blockText, throwable);
    }
}
