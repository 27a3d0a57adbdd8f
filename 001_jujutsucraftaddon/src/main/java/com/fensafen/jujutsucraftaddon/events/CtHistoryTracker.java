package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.util.CtHistoryStorage;
import com.fensafen.jujutsucraftaddon.util.CtNames;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Records each player's cursed technique into the persistent {@link CtHistoryStorage}.
 *
 * <p>HOW: every CHECK_INTERVAL ticks, for each online player, read their live {@code PlayerCurseTechnique}.
 * If it differs from the last value we recorded, push it to {@link CtHistoryStorage}. On login the
 * live CT is always recorded; on logout the player's name is written to the known-players map.
 *
 * <p>NAME SOURCE: GameProfile.getName(), stored as the display name.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public final class CtHistoryTracker {
    private CtHistoryTracker() {}

    private static final String LAST_CT_NBT = "jjkur_last_tracked_ct";
    private static final int CHECK_INTERVAL = 20; // ~1s

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer sp)) return;
        // Runs once per CHECK_INTERVAL ticks, about once a second.
        if (sp.f_19797_ % CHECK_INTERVAL != 0) return;
        Level level = sp.m_9236_();
        if (!(level instanceof ServerLevel)) return;
        // The store is always taken from the overworld, so players in every dimension share one
        // history.
        ServerLevel overworld = sp.f_8924_.m_129783_();
        if (overworld == null) return;

        // The technique is stored as a double and is rounded to an int before comparing or
        // recording.
        int current = (int) Math.round(sp.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique);
        // A missing key becomes Integer.MIN_VALUE, so the first check for a player always records.
        int lastTracked = sp.getPersistentData().m_128441_(LAST_CT_NBT)
                ? sp.getPersistentData().m_128451_(LAST_CT_NBT) : Integer.MIN_VALUE;
        // An unchanged technique writes nothing, which keeps the history to actual changes.
        if (current == lastTracked) return;

        CtHistoryStorage store = CtHistoryStorage.get(overworld);
        store.onCtChange(sp.m_20148_(), sp.m_36316_().getName(), current, CtNames.nameOf(current));
        sp.getPersistentData().m_128405_(LAST_CT_NBT, current);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        ServerLevel overworld = sp.f_8924_.m_129783_();
        if (overworld == null) return;
        int current = (int) Math.round(sp.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique);
        CtHistoryStorage store = CtHistoryStorage.get(overworld);
        // Login records unconditionally, even if the technique equals the last tracked value.
        store.onCtChange(sp.m_20148_(), sp.m_36316_().getName(), current, CtNames.nameOf(current));
        sp.getPersistentData().m_128405_(LAST_CT_NBT, current);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        ServerLevel overworld = sp.f_8924_.m_129783_();
        if (overworld == null) return;
        // Keep the name for this UUID in the known-players map.
        CtHistoryStorage store = CtHistoryStorage.get(overworld);
        // Stores the name the player has at logout, overwriting any earlier name for this UUID.
        store.knownPlayers().put(sp.m_20148_(), sp.m_36316_().getName());
    }
}
