/*
 * Runs one server-wide event at a time (boss, culling games, clan war or treasure hunt), either at
 * once or after a countdown that reminds every online player. All state lives in static fields, so
 * the scheduling calls, the Forge event handlers and the per-tick monitor read and change the same
 * values. scheduleEvent either starts the event directly or arms the pending fields, and
 * onServerTick later turns a finished countdown into a start. Running events are ended by
 * endEvent, which onServerTick calls when the timer runs out and the pickup handler calls when the
 * treasure is taken. endEvent announces results and calls resetState.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Event manager. Supports four event types. Only one event can be active at a time.
 *
 * <ul>
 *   <li><b>BOSS</b> — player friendly-fire disabled; mobs still hurt players.</li>
 *   <li><b>CULLING_GAMES</b> — free-for-all; killer of most players wins at end of timer.</li>
 *   <li><b>CLAN_WAR</b> — between clans; same-clan friendly fire disabled.</li>
 *   <li><b>TREASURE_HUNT</b> — random JJC item dropped somewhere in the overworld
 *       within 1500 blocks of spawn; player damage off; first player to grab it wins.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class JjkuEventManager {

    /**
     * NONE means no event is running, and as pendingType it means no countdown is pending.
     */
    public enum EventType { NONE, BOSS, CULLING_GAMES, CLAN_WAR, TREASURE_HUNT }

    /**
     * Read by every handler: the damage gate, kill counter and pickup check act only while it
     * holds their event type.
     */
    private static EventType current = EventType.NONE;
    private static long startTick = 0L;
    /**
     * Only startCullingGames sets a non-zero end, so it is the only event that stops on its own.
     * The others run until endEvent is called.
     */
    private static long endTick = 0L; // 0 = no timer
    /**
     * Kill counts per killer UUID for culling games. A player appears here only after their first
     * kill.
     */
    private static final Map<UUID, Integer> scores = new HashMap<>();

    // Treasure Hunt state
    private static UUID treasureEntityId = null;
    /**
     * Kept so endEvent can look the drop up by UUID and remove it if nobody took it.
     */
    private static ServerLevel treasureLevel = null;
    /**
     * Display name shown in the win message. The pickup handler falls back to "the treasure" when
     * it is null.
     */
    private static String treasureItemName = null;

    // Owner of the current event (player who started it)
    private static UUID owner = null;

    /**
     * Countdown state. A non-NONE pendingType means a countdown is running, and it must be NONE
     * whenever an event is active.
     */
    private static EventType pendingType = EventType.NONE;
    private static long countdownEnd = 0L;
    /**
     * Passed to the start method when the countdown ends, so that player becomes the owner.
     */
    private static Player pendingCaller = null;
    /**
     * Last minute value shown as a title. It starts at the scheduled delay so the first reminder
     * is not repeated straight away.
     */
    private static int lastAnnouncedMinute = -1;

    public static EventType current() {
        return current;
    }

    public static boolean isActive() {
        return current != EventType.NONE;
    }

    /**
     * Counts as busy for scheduling just like a running event, so a countdown and an event can
     * never overlap through scheduleEvent.
     */
    public static boolean isCountdownActive() {
        return pendingType != EventType.NONE;
    }

    /**
     * Schedule an event to start after {@code delayMinutes} minutes. Triggers an
     * announcement and per-minute reminders. If the delay is 0 or less, starts immediately.
     */
    public static boolean scheduleEvent(MinecraftServer server, Player caller, EventType type, int delayMinutes) {
        // Returns false without any change when something is already running or pending.
        if (isActive() || isCountdownActive()) return false;
        if (type == EventType.NONE) return false;
        // A delay of zero or less skips the countdown and returns whatever the start method
        // returns.
        if (delayMinutes <= 0) {
            return startEventNow(server, caller, type);
        }

        pendingType = type;
        pendingCaller = caller;
        // 20 ticks per second times 60 seconds. For example, a delay of 5 gives an end 6000 ticks
        // after the current m_46467_ value.
        countdownEnd = server.m_129783_().m_46467_() + 20L * 60L * delayMinutes;
        lastAnnouncedMinute = delayMinutes;

        String label = eventLabel(type);
        broadcast(server, ChatFormatting.YELLOW,
                "⏱ " + label + " starts in " + delayMinutes + " minute" + (delayMinutes == 1 ? "" : "s") + "!");
        sendTitleToAll(server,
                Component.m_237113_(label).m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD),
                Component.m_237113_("Starts in " + delayMinutes + " minute" + (delayMinutes == 1 ? "" : "s"))
                        .m_130940_(ChatFormatting.YELLOW),
                10, 60, 10);
        return true;
    }

    /**
     * Returns false for NONE, which onServerTick can pass only if the pending fields were cleared
     * elsewhere.
     */
    private static boolean startEventNow(MinecraftServer server, Player caller, EventType type) {
        return switch (type) {
            case BOSS -> startBoss(server, caller);
            case CULLING_GAMES -> startCullingGames(server, caller);
            case CLAN_WAR -> startClanWar(server, caller);
            case TREASURE_HUNT -> startTreasureHunt(server, caller);
            default -> false;
        };
    }

    public static boolean startBoss(MinecraftServer server, Player caller) {
        if (isActive()) return false;
        resetState();
        // resetState runs first, so a pending countdown is dropped when an event is started
        // directly.
        current = EventType.BOSS;
        startTick = server.m_129783_().m_46467_();
        owner = caller != null ? caller.m_20148_() : null;
        broadcast(server, ChatFormatting.GOLD,
                "⚔ BOSS EVENT STARTED — player friendly-fire is DISABLED. Mobs still hurt!");
        sendEventStartTitle(server, "Boss Event");
        return true;
    }

    public static boolean startCullingGames(MinecraftServer server, Player caller) {
        if (isActive()) return false;
        resetState();
        current = EventType.CULLING_GAMES;
        startTick = server.m_129783_().m_46467_();
        // 20 × 60 × 30 = 36000 ticks after the start.
        endTick = startTick + 20L * 60L * 30L; // 30 min
        owner = caller != null ? caller.m_20148_() : null;
        broadcast(server, ChatFormatting.RED,
                "☠ CULLING GAMES STARTED — Free-for-all! Most player kills in 30 minutes wins.");
        sendEventStartTitle(server, "Culling Games");
        return true;
    }

    public static boolean startClanWar(MinecraftServer server, Player caller) {
        if (isActive()) return false;
        resetState();
        current = EventType.CLAN_WAR;
        startTick = server.m_129783_().m_46467_();
        owner = caller != null ? caller.m_20148_() : null;
        broadcast(server, ChatFormatting.DARK_PURPLE,
                "⚔ CLAN WAR STARTED — Same-clan friendly fire is OFF. Fight rival clans!");
        sendEventStartTitle(server, "Clan War");
        return true;
    }

    /**
     * Spawns the prize item at a random surface spot and remembers its entity UUID, so the pickup
     * handler can tell it apart from other drops.
     */
    public static boolean startTreasureHunt(MinecraftServer server, Player caller) {
        if (isActive()) return false;
        resetState();
        current = EventType.TREASURE_HUNT;
        startTick = server.m_129783_().m_46467_();
        owner = caller != null ? caller.m_20148_() : null;

        ServerLevel overworld = server.m_129783_();
        BlockPos spawn = overworld.m_220360_();
        Random rng = new Random();

        // Surface height from the heightmap; the item is dropped one block above it.
        int dx = rng.nextInt(3001) - 1500;
        int dz = rng.nextInt(3001) - 1500;
        int x = spawn.m_123341_() + dx;
        int z = spawn.m_123343_() + dz;
        int y = overworld.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z);
        // Keeps the drop height at least one above the m_141937_ value when the heightmap gives
        // nothing usable.
        if (y < overworld.m_141937_() + 1) y = overworld.m_141937_() + 1;

        ItemStack prize = pickRandomJjcItem(rng);
        String prizeName = prize.m_41786_().getString();

        // The +0.5 offsets put the drop in the middle of the block column. The stack is copied
        // from prize, whose name was already read.
        ItemEntity drop = new ItemEntity(overworld, x + 0.5, y + 1.0, z + 0.5, prize.m_41777_());
        // The Forge lifespan is set to the maximum, so the treasure does not despawn during the
        // hunt.
        drop.lifespan = Integer.MAX_VALUE;
        drop.m_20331_(true);
        drop.m_146915_(true);
        overworld.m_7967_(drop);

        treasureEntityId = drop.m_20148_();
        treasureLevel = overworld;
        treasureItemName = prizeName;

        broadcast(server, ChatFormatting.AQUA,
                "✨ TREASURE HUNT STARTED — A random JJC item has been dropped somewhere in the overworld. " +
                        "First to grab it wins! Player damage is OFF.");
        broadcast(server, ChatFormatting.GOLD, "Treasure: " + prizeName);
        broadcast(server, ChatFormatting.GRAY,
                "Hint: within 1500 blocks of world spawn (" + spawn.m_123341_() + ", " + spawn.m_123343_() + ").");
        sendEventStartTitle(server, "Treasure Hunt");
        return true;
    }

    /**
     * Builds the pool anew on each call from the item registry. Every entry in the pool has the
     * same chance.
     */
    private static ItemStack pickRandomJjcItem(Random rng) {
        List<Item> pool = new ArrayList<>();
        for (Map.Entry<ResourceLocation, Item> e : ForgeRegistries.ITEMS.getEntries().stream()
                .map(en -> Map.entry(en.getKey().m_135782_(), en.getValue()))
                .toList()) {
            // Only registry names in the jujutsucraft namespace are eligible.
            if (!e.getKey().m_135827_().equals("jujutsucraft")) continue;
            // skip spawn eggs
            String path = e.getKey().m_135815_();
            if (path.endsWith("_spawn_egg")) continue;
            pool.add(e.getValue());
        }
        // If that namespace has no items, the prize falls back to Items.f_42415_ so the hunt can
        // still start.
        if (pool.isEmpty()) return new ItemStack(Items.f_42415_);
        return new ItemStack(pool.get(rng.nextInt(pool.size())));
    }

    /**
     * Cancels a pending countdown if there is one. Otherwise it ends the running event. Returns
     * false only when neither exists.
     */
    public static boolean endEvent(MinecraftServer server) {
        if (isCountdownActive()) {
            broadcast(server, ChatFormatting.YELLOW, "◼ Event countdown CANCELLED.");
            sendTitleToAll(server,
                    Component.m_237113_("Event Cancelled").m_130944_(ChatFormatting.RED, ChatFormatting.BOLD),
                    Component.m_237119_(), 5, 40, 10);
            // Clears just the countdown fields. No event is active during a countdown, so nothing
            // else needs resetting.
            pendingType = EventType.NONE;
            countdownEnd = 0L;
            pendingCaller = null;
            lastAnnouncedMinute = -1;
            return true;
        }
        if (!isActive()) return false;
        // The type is saved before resetState, because the winner, the cleanup and the end title
        // all depend on it.
        EventType ending = current;
        // Must run before resetState, which clears scores.
        if (ending == EventType.CULLING_GAMES) {
            announceCullingWinner(server);
        }
        // Removes the prize only if it is still loaded and alive. If it was already picked up,
        // nothing is removed.
        if (ending == EventType.TREASURE_HUNT && treasureEntityId != null && treasureLevel != null) {
            Entity e = treasureLevel.m_8791_(treasureEntityId);
            if (e instanceof ItemEntity ie && ie.m_6084_()) {
                ie.m_146870_();
            }
        }
        broadcast(server, ChatFormatting.YELLOW, "◼ Event ENDED — all rules restored. (" + ending.name() + ")");
        sendTitleToAll(server,
                Component.m_237113_("Event Ended").m_130944_(ChatFormatting.RED, ChatFormatting.BOLD),
                Component.m_237113_(eventLabel(ending)).m_130940_(ChatFormatting.GRAY),
                5, 40, 10);
        resetState();
        return true;
    }

    /**
     * Returns every field to its idle value, including the countdown fields, so it also cancels
     * any pending countdown.
     */
    private static void resetState() {
        current = EventType.NONE;
        startTick = 0L;
        endTick = 0L;
        scores.clear();
        treasureEntityId = null;
        treasureLevel = null;
        treasureItemName = null;
        owner = null;
        pendingType = EventType.NONE;
        countdownEnd = 0L;
        pendingCaller = null;
        lastAnnouncedMinute = -1;
    }

    // ---------- Friendly-fire gates ----------

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingAttack(LivingAttackEvent event) {
        // Runs at HIGH priority so the cancel is set before normal-priority listeners see the
        // attack.
        if (!isActive()) return;
        // Only player-against-player attacks are gated. A mob or a non-entity source always goes
        // through.
        if (!(event.getEntity() instanceof Player victim)) return;
        Entity src = event.getSource().m_7639_();
        if (!(src instanceof Player attacker)) return;
        // Self-inflicted damage is never blocked.
        if (victim == attacker) return;

        // BOSS and TREASURE_HUNT block all PvP. CLAN_WAR blocks it only between members of the
        // same clan.
        switch (current) {
            case BOSS, TREASURE_HUNT -> event.setCanceled(true);
            case CLAN_WAR -> {
                String vClan = clanOf(victim);
                String aClan = clanOf(attacker);
                // Clans are compared without regard to case. Two players without a clan are not
                // blocked, since the victim's null clan fails the check.
                if (vClan != null && vClan.equalsIgnoreCase(aClan)) {
                    event.setCanceled(true);
                }
            }
            default -> { /* CULLING_GAMES allows all FF */ }
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Kills are counted only during culling games, and only when a player kills another
        // player.
        if (current != EventType.CULLING_GAMES) return;
        if (!(event.getEntity() instanceof Player)) return;
        Entity src = event.getSource().m_7639_();
        if (!(src instanceof Player killer)) return;
        if (killer == event.getEntity()) return;
        // merge starts a new killer at 1 and adds 1 for each later kill.
        scores.merge(killer.m_20148_(), 1, Integer::sum);
        // Announce the kill and the killer's running total to all players
        MinecraftServer server = killer.m_20194_();
        if (server != null) {
            // Safe to unbox, since merge just stored a value for this UUID.
            int total = scores.get(killer.m_20148_());
            broadcast(server, ChatFormatting.RED,
                    "☠ " + killer.m_7755_().getString() + " scored a kill! (" + total + ")");
        }
    }

    // ---------- Treasure Hunt pickup detection ----------

    @SubscribeEvent
    public static void onTreasurePickup(EntityItemPickupEvent event) {
        // The pickup must be of the exact entity spawned by startTreasureHunt, matched by UUID.
        // Any copy of the same item type does not count.
        if (current != EventType.TREASURE_HUNT) return;
        if (treasureEntityId == null) return;
        ItemEntity item = event.getItem();
        if (item == null) return;
        if (!treasureEntityId.equals(item.m_20148_())) return;

        Player p = event.getEntity();
        // Only counts when the player has room to actually take the item.
        if (p.m_150109_().m_36062_() < 0 && p.m_150109_().m_36050_(item.m_32055_()) < 0) return;
        MinecraftServer server = p.m_20194_();
        if (server == null) return;
        String who = p.m_7755_().getString();
        String what = treasureItemName != null ? treasureItemName : "the treasure";
        // Captured so the deferred task can check that the same hunt is still running.
        UUID id = treasureEntityId;
        // Announce and end the event later via the server task queue, once the pickup has
        // actually taken the drop
        server.execute(() -> {
            // Skips the task if the hunt has ended or a new one started before it ran.
            if (current != EventType.TREASURE_HUNT || !id.equals(treasureEntityId)) return;
            // If the drop is still alive, the pickup did not go through, so the event keeps
            // running.
            if (item.m_6084_()) return;
            broadcast(server, ChatFormatting.GOLD, "✨ " + who + " FOUND " + what + "! Event won!");
            endEvent(server);
        });
    }

    // ---------- Tick monitor (timer / countdown ends) ----------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null) return;

        // While a countdown is pending, the event timer is not checked. The branch always returns.
        if (isCountdownActive()) {
            long now = server.m_129783_().m_46467_();
            long remainTicks = countdownEnd - now;
            if (remainTicks <= 0L) {
                EventType type = pendingType;
                Player caller = pendingCaller;
                // The countdown is cleared before starting, so a failed start does not fire again
                // on every later tick.
                pendingType = EventType.NONE;
                countdownEnd = 0L;
                pendingCaller = null;
                lastAnnouncedMinute = -1;
                startEventNow(server, caller, type);
                return;
            }

            // Whole seconds left, rounded down. For example, 3619 ticks gives 180 seconds.
            int remainSeconds = (int) (remainTicks / 20L);
            // Rounded up to whole minutes. For example, 181 seconds gives 4, 60 seconds gives 1,
            // and 59 seconds gives 1.
            int remainMinutes = (remainSeconds + 59) / 60;
            // Per-minute reminders
            if (remainMinutes > 0 && remainMinutes != lastAnnouncedMinute && remainTicks % 20L == 0L) {
                // Fires once each time the rounded minute drops, on a whole-second tick. With a
                // 5-minute delay, the first reminder shows "4" at 4800 ticks left.
                lastAnnouncedMinute = remainMinutes;
                String label = eventLabel(pendingType);
                sendTitleToAll(server,
                        Component.m_237113_(label).m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD),
                        Component.m_237113_("Starts in " + remainMinutes + " minute" + (remainMinutes == 1 ? "" : "s"))
                                .m_130940_(ChatFormatting.YELLOW),
                        10, 40, 10);
            }
            // Final 10-second countdown
            if (remainSeconds <= 10 && remainSeconds > 0 && remainTicks % 20L == 0L) {
                // Shows 10 down to 1 on the ticks where 200, 180, … 20 ticks remain. At 0 the
                // event starts instead.
                sendTitleToAll(server,
                        Component.m_237113_(String.valueOf(remainSeconds))
                                .m_130944_(ChatFormatting.RED, ChatFormatting.BOLD),
                        Component.m_237113_(eventLabel(pendingType) + " starting...")
                                .m_130940_(ChatFormatting.YELLOW),
                        0, 25, 0);
            }
            // 30-second heads-up
            if (remainTicks == 20L * 30L) {
                // Shown exactly when 600 ticks remain.
                sendTitleToAll(server,
                        Component.m_237113_(eventLabel(pendingType))
                                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD),
                        Component.m_237113_("Starts in 30 seconds").m_130940_(ChatFormatting.YELLOW),
                        10, 40, 10);
            }
            return;
        }

        // A running event with endTick 0 has no timer and stays on until endEvent is called.
        if (!isActive()) return;
        if (endTick <= 0L) return;
        long now = server.m_129783_().m_46467_();
        long remain = endTick - now;
        // Warnings match exactly 6000, 1200, 600 and 200 ticks left, so each one is sent once on
        // that single tick.
        if (remain == 20L * 60L * 5L) {
            broadcast(server, ChatFormatting.RED, "⏱ 5 minutes remaining.");
        } else if (remain == 20L * 60L) {
            broadcast(server, ChatFormatting.RED, "⏱ 1 minute remaining.");
        } else if (remain == 20L * 30L) {
            broadcast(server, ChatFormatting.RED, "⏱ 30 seconds remaining.");
        } else if (remain == 20L * 10L) {
            broadcast(server, ChatFormatting.RED, "⏱ 10 seconds remaining!");
        }
        // At or after the end tick, endEvent announces the winner and clears all state.
        if (now >= endTick) {
            endEvent(server);
        }
    }

    /**
     * Only called from endEvent, before scores is cleared.
     */
    private static void announceCullingWinner(MinecraftServer server) {
        if (scores.isEmpty()) {
            broadcast(server, ChatFormatting.GRAY, "Culling Games ended with no kills recorded.");
            return;
        }
        UUID top = null;
        int best = -1;
        // A tie is won by whichever top entry the HashMap iteration reaches first, since only a
        // strictly higher count replaces the leader.
        for (Map.Entry<UUID, Integer> e : scores.entrySet()) {
            if (e.getValue() > best) {
                best = e.getValue();
                top = e.getKey();
            }
        }
        if (top == null) return;
        // If the winner is offline, the message shows their UUID instead of a name.
        Player winner = server.m_6846_().m_11259_(top);
        String name = winner != null ? winner.m_7755_().getString() : top.toString();
        broadcast(server, ChatFormatting.GOLD,
                "☠ WINNER: " + name + " with " + best + " kill" + (best == 1 ? "" : "s") + "!");
    }

    /**
     * Returns the Clans value from the player-variables capability, or null when the player has no
     * such capability.
     */
    private static String clanOf(Player p) {
        return p.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(v -> v.Clans)
                .orElse(null);
    }

    /**
     * Sends the colored chat line to each player online at call time.
     */
    private static void broadcast(MinecraftServer server, ChatFormatting color, String msg) {
        Component c = Component.m_237113_(msg).m_130940_(color);
        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            sp.m_213846_(c);
        }
    }

    /**
     * For each online player, the timing packet and subtitle are sent before the title text.
     */
    private static void sendTitleToAll(MinecraftServer server, Component title, Component subtitle,
                                       int fadeIn, int stay, int fadeOut) {
        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            sp.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(fadeIn, stay, fadeOut));
            sp.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(subtitle));
            sp.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(title));
        }
    }

    /**
     * Used by all four start methods so the start titles share the same look and timing.
     */
    private static void sendEventStartTitle(MinecraftServer server, String label) {
        sendTitleToAll(server,
                Component.m_237113_(label).m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD),
                Component.m_237113_("Event has started!").m_130940_(ChatFormatting.GREEN),
                10, 60, 20);
    }

    /**
     * Names used in titles and chat. NONE falls through to the generic "Event".
     */
    public static String eventLabel(EventType type) {
        return switch (type) {
            case BOSS -> "Boss Event";
            case CULLING_GAMES -> "Culling Games";
            case CLAN_WAR -> "Clan War";
            case TREASURE_HUNT -> "Treasure Hunt";
            default -> "Event";
        };
    }
}
