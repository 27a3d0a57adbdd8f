package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.util.GetoSpiritRules;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Saves a Geto user's spirits when the player dies.
 *
 * <p>On death the player's {@code friend_num}, body spirits and stored spirits are snapshotted; on drops
 * the cursed spirit balls are removed from the drops and kept in the player's persistent data.
 * Both handlers only run when keeping spirits is enabled.</p>
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class GetoKeepSpiritsEvents {

    private static final Logger LOGGER = LogManager.getLogger();

    /** Saved body spirit stacks keyed by player UUID */
    private static final ConcurrentHashMap<UUID, ItemStack> SAVED_BODY_SPIRITS = new ConcurrentHashMap<>();
    /**
     * This map is keyed like SAVED_BODY_SPIRITS, and entries are added and removed from both
     * together.
     */
    private static final ConcurrentHashMap<UUID, Long> SAVED_TIMESTAMPS = new ConcurrentHashMap<>();
    /**
     * Ages are measured in m_46467_ units, and only an age strictly over 6000 expires. An entry
     * saved at 1000 is first dropped by a cleanup at 7001.
     */
    private static final long EXPIRY_TICKS = 6000L; // 5 minutes at 20 TPS

    // ---------------------------------------------------------------------
    // LivingDeathEvent @ LOW — snapshot friend_num, body spirits and stored spirits
    // ---------------------------------------------------------------------
    @SubscribeEvent(priority = EventPriority.LOW, receiveCanceled = false)
    public static void onLivingDeath(LivingDeathEvent event) {
        try {
            handleLivingDeath(event);
        } catch (Throwable t) {
            // Never let a spirit-saving bug break player deaths server-wide.
            LOGGER.error("JJKUR handler GetoKeepSpiritsEvents.onLivingDeath failed (crash prevented)", t);
        }
    }

    private static void handleLivingDeath(LivingDeathEvent event) {
        // This repeats receiveCanceled = false, so a canceled death saves nothing.
        if (event.isCanceled()) return;
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.m_9236_().m_5776_()) return;
        boolean keepSpirits = GetoSpiritRules.isKeepSpiritsEnabled(player.m_9236_());
        if (!keepSpirits) return;
        JujutsucraftModVariables.PlayerVariables jjc = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).resolve().orElse(null);
        if (jjc == null) {
            LOGGER.warn("GetoKeepSpiritsEvents: player variables null on death");
            return;
        }
        if (!GetoSpiritRules.isGetoUser(jjc)) return;

        // Opportunistic cleanup of expired saved body spirits entries
        long currentTime = player.m_9236_().m_46467_();
        // Expired entries are swept only here, so they linger until the next qualifying Geto
        // death.
        cleanupExpired(currentTime);

        // Snapshot friend_num.
        double friendNum = player.getPersistentData().m_128459_("friend_num");
        // A zero friend_num is not saved, so any earlier jjku_saved_geto_friend_num stays in
        // place.
        if (friendNum != 0) {
            player.getPersistentData().m_128347_("jjku_saved_geto_friend_num", friendNum);
            player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
                cap.friend_num_keep = friendNum;
                cap.syncPlayerVariables(player);
            });
        }

        // Snapshot body spirits from BodyItem as a copy,
        // so later changes to the original stack don't affect it.
        ItemStack body = (jjc.BodyItem != null) ? jjc.BodyItem.m_41777_() : ItemStack.f_41583_;
        // An empty or zero-count body saves nothing and leaves any earlier entry for this UUID
        // untouched.
        if (!body.m_41619_() && body.m_41613_() > 0) {
            // Keep the copy in memory and in the player's persistent data.
            SAVED_BODY_SPIRITS.put(player.m_20148_(), body);
            SAVED_TIMESTAMPS.put(player.m_20148_(), currentTime);
            // The NBT copy stays after the in-memory entry expires or is consumed.
            player.getPersistentData().m_128365_("jjku_saved_geto_body", body.m_41739_(new CompoundTag()));
            LOGGER.info("GetoKeepSpiritsEvents: Saved {} body spirits for player {}",
                    body.m_41613_(), player.m_7755_().getString());
        }

        // Snapshot the stored spirits as well.
        GetoSpiritRules.snapshotStoredSpirits(player);
        LOGGER.info("GetoKeepSpiritsEvents: Completed spirit save for player {} (friendNum={}, body={})",
                player.m_7755_().getString(), friendNum, body.m_41613_());
    }

    // ---------------------------------------------------------------------
    // LivingDropsEvent @ LOW — remove cursed spirit balls from the drops and keep them
    // ---------------------------------------------------------------------
    @SubscribeEvent(priority = EventPriority.LOW, receiveCanceled = false)
    public static void onLivingDrops(LivingDropsEvent event) {
        if (event.isCanceled()) return;
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.m_9236_().m_5776_()) return;

        boolean keepSpirits = GetoSpiritRules.isKeepSpiritsEnabled(player.m_9236_());
        if (!keepSpirits) return;
        // A missing capability falls back to a fresh PlayerVariables, which isGetoUser then
        // judges, instead of returning early as the death handler does.
        JujutsucraftModVariables.PlayerVariables jjc = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
        if (!GetoSpiritRules.isGetoUser(jjc)) return;

        ListTag savedBalls = new ListTag();
        // Only cursed spirit balls leave the drops, and their stacks are saved in drop order.
        event.getDrops().removeIf(drop -> {
            if (!isCursedSpiritBall(drop)) return false;
            savedBalls.add(drop.m_32055_().m_41739_(new CompoundTag()));
            return true;
        });
        // A death with balls overwrites the earlier list. A death without balls leaves it as it
        // was.
        if (!savedBalls.isEmpty()) {
            // Keep the removed balls under their own NBT key.
            player.getPersistentData().m_128365_("jjku_saved_geto_balls", savedBalls);
        }
    }

    // ---------------------------------------------------------------------
    // Public API: retrieve and remove the saved body spirits
    // ---------------------------------------------------------------------
    public static ItemStack consumeSavedBodySpirits(UUID playerUuid) {
        // Both maps lose the entry, so a second call, or a call after expiry, returns EMPTY.
        SAVED_TIMESTAMPS.remove(playerUuid);
        ItemStack saved = SAVED_BODY_SPIRITS.remove(playerUuid);
        return saved != null ? saved : ItemStack.f_41583_;
    }

    // ---------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------
    private static void cleanupExpired(long currentTime) {
        // ConcurrentHashMap allows removal during forEach, so no copy of the keys is needed.
        SAVED_TIMESTAMPS.forEach((uuid, savedTime) -> {
            if (currentTime - savedTime > EXPIRY_TICKS) {
                SAVED_BODY_SPIRITS.remove(uuid);
                SAVED_TIMESTAMPS.remove(uuid);
            }
        });
    }

    private static boolean isCursedSpiritBall(ItemEntity drop) {
        // Null or empty stacks never count as balls.
        if (drop == null || drop.m_32055_() == null || drop.m_32055_().m_41619_()) return false;
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(drop.m_32055_().m_41720_());
        // The item's registry id must equal this string exactly.
        return key != null && "jujutsucraft:cursed_spirit_ball".equals(key.toString());
    }
}
