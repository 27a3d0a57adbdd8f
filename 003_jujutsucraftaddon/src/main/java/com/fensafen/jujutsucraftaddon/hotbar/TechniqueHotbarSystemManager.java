/*
 * Keeps a nine-slot hotbar of saved technique selections for each player on the server and mirrors
 * it to that player's client. Slot data lives in the player's persistent data under a
 * PlayerPersisted compound, grouped into one loadout per active technique id, so switching
 * technique changes which slots are visible. Network requests enter through handleAction (cycle,
 * save, clear) and handleUse (press and release of a slot). Most changes end with syncToClient,
 * which sends a flat snapshot built by createSnapshot. setClientCachedSnapshot keeps a copy of a
 * received snapshot in a static cache that the view accessor returns.
 */
package com.fensafen.jujutsucraftaddon.hotbar;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonModNetworkHandler;
import com.fensafen.jujutsucraftaddon.network.TechniqueHotbarSyncDataMessage;
import com.fensafen.jujutsucraftaddon.procedures.SacredTechniqueProcedure;

import java.util.Locale;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.network.KeyStartTechniqueMessage;
import net.mcreator.jujutsucraft.procedures.KeyChangeTechniqueOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.TechniqueDecideProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Hotbar de técnicas.
 * A escolha salva da hotbar é guardada por técnica ativa.
 */
@Mod.EventBusSubscriber
public final class TechniqueHotbarSystemManager {

    /**
     * Compound inside the player's persistent data; getRootData and saveRootData read and write
     * the hotbar root under it.
     */
    private static final String PLAYER_PERSISTED_TAG = "PlayerPersisted";
    private static final String ROOT_TAG = "jjkur_tech_hotbar";
    private static final String LOADOUTS_TAG = "loadouts";
    /**
     * Int key in the root naming the slot that was pressed and is waiting for its release; -1 or
     * absent means none.
     */
    private static final String ACTIVE_PRESS_SLOT = "active_press_slot";
    /**
     * These three keys go straight into the player's persistent data, not under the hotbar root,
     * when a held slot is released.
     */
    private static final String LAST_PRESS_MS_TAG = "jjkur_last_hotbar_press_ms";
    private static final String LAST_PRESS_SLOT_TAG = "jjkur_last_hotbar_press_slot";
    private static final String LAST_PRESS_TICK_TAG = "jjkur_last_hotbar_press_tick";
    private static final int HOTBAR_SLOTS = 9;
    /**
     * Keys of the slot compounds inside a loadout, also used as key prefixes in the snapshot;
     * indexes are guarded by isValidSlot.
     */
    private static final String[] SLOT_KEY_PREFIXES = new String[]{
            "slot0", "slot1", "slot2", "slot3", "slot4", "slot5", "slot6", "slot7", "slot8"
    };

    /**
     * Shared empty tag that the view accessor returns if the cache is null.
     */
    private static final CompoundTag EMPTY_CLIENT_CACHE = new CompoundTag();

    /**
     * Static, so one snapshot is held for the whole process; setClientCachedSnapshot replaces it
     * as a whole.
     */
    private static CompoundTag clientCache = new CompoundTag();

    private TechniqueHotbarSystemManager() {
    }

    /**
     * Login, respawn and dimension change each push a fresh snapshot, so the client matches the
     * server's stored loadout.
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            syncToClient(serverPlayer);
        }
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            syncToClient(serverPlayer);
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            syncToClient(serverPlayer);
        }
    }

    /**
     * Dispatches a text action. save_slot_N and clear_slot_N use the number after the prefix:
     * save_slot_3 targets slot 3, while save_slot_12 or save_slot_x give an out-of-range slot or
     * -1 and are dropped without a sync. Unknown actions do nothing.
     */
    public static void handleAction(ServerPlayer player, String action) {
        if (player == null || action == null || action.isBlank()) {
            return;
        }

        if ("cycle_next".equals(action)) {
            cycleSelection(player, false);
            syncToClient(player);
            return;
        }

        if ("cycle_prev".equals(action)) {
            cycleSelection(player, true);
            syncToClient(player);
            return;
        }

        if (action.startsWith("save_slot_")) {
            int slot = parseSlot(action, "save_slot_");
            if (isValidSlot(slot)) {
                saveCurrentSelectionToSlot(player, slot);
                syncToClient(player);
            }
            return;
        }

        if (action.startsWith("clear_slot_")) {
            int slot = parseSlot(action, "clear_slot_");
            if (isValidSlot(slot)) {
                clearSlot(player, slot);
                syncToClient(player);
            }
        }
    }

    /**
     * Type 0 applies the slot and starts the technique, type 1 finishes it with the held duration,
     * and other types are ignored. Pressing slot 2 and then releasing slot 5 does nothing on
     * release and leaves slot 2 recorded.
     */
    public static void handleUse(ServerPlayer player, int slot, int type, int pressedms) {
        if (player == null || !isValidSlot(slot)) {
            return;
        }

        if (type == 0) {
            // The slot is recorded only after a successful apply; a failed apply leaves any
            // earlier record in place.
            if (applySavedSelection(player, slot)) {
                CompoundTag root = getRootData(player);
                root.m_128405_(ACTIVE_PRESS_SLOT, slot);
                saveRootData(player, root);
                // Starts the technique with press type 0 and no duration, once applySavedSelection
                // has set the selection.
                KeyStartTechniqueMessage.pressAction(player, 0, 0);
                syncToClient(player);
            }
            return;
        }

        if (type == 1) {
            CompoundTag root = getRootData(player);
            // 3 = int tag
            int activeSlot = root.m_128425_(ACTIVE_PRESS_SLOT, 3)
                    ? root.m_128451_(ACTIVE_PRESS_SLOT)
                    : -1;
            if (activeSlot == slot) {
                // Negative durations are raised to 0, so -40 becomes 0, before being stored and
                // passed on.
                int clampedPressMs = Math.max(0, pressedms);
                player.getPersistentData().m_128405_(LAST_PRESS_MS_TAG, clampedPressMs);
                player.getPersistentData().m_128405_(LAST_PRESS_SLOT_TAG, slot);
                // Stores the world's game time at release as a long.
                player.getPersistentData().m_128356_(LAST_PRESS_TICK_TAG, player.m_9236_().m_46467_());
                KeyStartTechniqueMessage.pressAction(player, 1, clampedPressMs);
                // Clearing the record means a second release of the same slot without a new press
                // is ignored.
                root.m_128405_(ACTIVE_PRESS_SLOT, -1);
                saveRootData(player, root);
            }
        }
    }

    public static void syncToClient(ServerPlayer player) {
        if (player == null) {
            return;
        }
        JujutsucraftaddonModNetworkHandler.send(
                PacketDistributor.PLAYER.with(() -> player),
                new TechniqueHotbarSyncDataMessage(createSnapshot(player))
        );
    }

    /**
     * Flattens the active technique's loadout into one tag, with slot fields under keys such as
     * slot0Configured or slot4Name. Unsaved slots read as empty compounds, so they show configured
     * false, zero numbers and an empty name.
     */
    public static CompoundTag createSnapshot(Player player) {
        CompoundTag tag = new CompoundTag();
        double techniqueId = resolveActiveTechniqueId(player);
        String loadoutKey = loadoutKey(techniqueId);
        CompoundTag slots = getCurrentLoadout(player);

        tag.m_128347_("activeTechniqueId", techniqueId);
        tag.m_128359_("activeTechniqueKey", loadoutKey);
        tag.m_128379_("hasTechnique", hasTechnique(player));
        tag.m_128405_("hotbarSlots", HOTBAR_SLOTS);

        for (int i = 0; i < HOTBAR_SLOTS; i++) {
            CompoundTag slot = slots.m_128469_(SLOT_KEY_PREFIXES[i]);
            putSlotSnapshot(tag, i, slot);
        }
        return tag;
    }

    /**
     * Stores a copy so later edits to the passed tag do not reach the cache; null resets it to an
     * empty tag.
     */
    public static void setClientCachedSnapshot(CompoundTag tag) {
        clientCache = tag == null ? new CompoundTag() : tag.m_6426_();
    }

    /**
     * Returns the cached tag itself, not a copy, so callers that modify it change the cache.
     */
    public static CompoundTag getClientCachedSnapshotView() {
        return clientCache == null ? EMPTY_CLIENT_CACHE : clientCache;
    }

    /**
     * Uses default variables when the capability is absent. Returns the second technique's id when
     * SecondTechnique is set, otherwise the first; a null player gives 0.
     */
    public static double resolveActiveTechniqueId(Player player) {
        if (player == null) {
            return 0.0D;
        }
        JujutsucraftModVariables.PlayerVariables vars = player
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
        return vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
    }

    public static boolean hasTechnique(Player player) {
        // Ids within 0.0001 of zero count as no technique.
        return player != null && Math.abs(resolveActiveTechniqueId(player)) > 0.0001D;
    }

    /**
     * Fixed locale keeps the decimal point independent of the system. 2.0 becomes ct_2_000 and
     * -1.5 becomes ct_m1_500; ids that round to the same three decimals share one loadout.
     */
    public static String loadoutKey(double techniqueId) {
        String raw = String.format(Locale.ROOT, "%.3f", techniqueId);
        return "ct_" + raw.replace('-', 'm').replace('.', '_');
    }

    private static void cycleSelection(ServerPlayer player, boolean backwards) {
        if (player == null) {
            return;
        }

        // The technique change procedure reads the shift state to pick the direction
        boolean wasShiftDown = player.m_6144_();
        // Shift down selects the backwards direction.
        player.m_20260_(backwards);
        try {
            KeyChangeTechniqueOnKeyPressedProcedure.execute(
                    player.m_9236_(),
                    player.m_20185_(),
                    player.m_20186_(),
                    player.m_20189_(),
                    player
            );
        } finally {
            // Restored in finally so the player's real shift state comes back even if the
            // procedure throws.
            player.m_20260_(wasShiftDown);
        }
    }

    /**
     * Copies the current selection into the slot of the active technique's loadout, replacing what
     * was there, and confirms on the action bar. Fails without a change when no technique is
     * active or the name is blank or the dash placeholder.
     */
    private static boolean saveCurrentSelectionToSlot(ServerPlayer player, int slot) {
        if (player == null || !isValidSlot(slot) || !hasTechnique(player)) {
            return false;
        }

        JujutsucraftModVariables.PlayerVariables vars = player
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());

        String selectedName = normalizeTechniqueName(resolveActiveTechniqueId(player), vars.PlayerSelectCurseTechnique, vars.PlayerSelectCurseTechniqueName);
        if (selectedName.isBlank() || "-----".equals(selectedName)) {
            sendActionBar(player, "Selecione uma skill valida antes de salvar na hotbar.");
            return false;
        }

        CompoundTag currentLoadout = getCurrentLoadout(player);
        CompoundTag slotTag = new CompoundTag();
        slotTag.m_128379_("configured", true);
        // The id is stored so applySavedSelection can reject a slot used under another technique.
        slotTag.m_128347_("techniqueId", resolveActiveTechniqueId(player));
        slotTag.m_128347_("selectNumber", vars.PlayerSelectCurseTechnique);
        slotTag.m_128359_("name", selectedName);
        slotTag.m_128347_("cost", vars.PlayerSelectCurseTechniqueCost);
        slotTag.m_128347_("costOrigin", vars.PlayerSelectCurseTechniqueCostOrgin);
        slotTag.m_128379_("passive", vars.PassiveTechnique);
        slotTag.m_128379_("physical", vars.PhysicalAttack);
        currentLoadout.m_128365_(SLOT_KEY_PREFIXES[slot], slotTag);
        saveCurrentLoadout(player, currentLoadout);
        sendActionBar(player, "Hotbar " + (slot + 1) + ": " + selectedName);
        return true;
    }

    /**
     * An empty compound reads back as not configured.
     */
    private static void clearSlot(ServerPlayer player, int slot) {
        if (player == null || !isValidSlot(slot) || !hasTechnique(player)) {
            return;
        }
        CompoundTag currentLoadout = getCurrentLoadout(player);
        currentLoadout.m_128365_(SLOT_KEY_PREFIXES[slot], new CompoundTag());
        saveCurrentLoadout(player, currentLoadout);
        sendActionBar(player, "Hotbar " + (slot + 1) + " limpa.");
    }

    /**
     * Fails with an action-bar message when the slot lacks the configured flag or its stored id
     * differs from the active one by more than 0.0001. Ids 1.0004 and 1.0001 share the key
     * ct_1_000 but differ by 0.0003, so they are rejected.
     */
    private static boolean applySavedSelection(ServerPlayer player, int slot) {
        if (player == null || !isValidSlot(slot) || !hasTechnique(player)) {
            return false;
        }

        CompoundTag currentLoadout = getCurrentLoadout(player);
        CompoundTag slotTag = currentLoadout.m_128469_(SLOT_KEY_PREFIXES[slot]);
        if (!slotTag.m_128471_("configured")) {
            sendActionBar(player, "Slot " + (slot + 1) + " vazio.");
            return false;
        }

        double activeTechniqueId = resolveActiveTechniqueId(player);
        double savedTechniqueId = slotTag.m_128459_("techniqueId");
        if (Math.abs(activeTechniqueId - savedTechniqueId) > 0.0001D) {
            sendActionBar(player, "Esse slot pertence a outra tecnica.");
            return false;
        }

        // The name is recomputed from the select number, so sacred technique slots pass the
        // resolver's current name.
        TechniqueDecideProcedure.execute(
                player,
                slotTag.m_128471_("passive"),
                slotTag.m_128471_("physical"),
                slotTag.m_128459_("costOrigin"),
                activeTechniqueId,
                slotTag.m_128459_("selectNumber"),
                normalizeTechniqueName(activeTechniqueId, slotTag.m_128459_("selectNumber"), slotTag.m_128461_("name"))
        );
        return true;
    }

    /**
     * Returns a copy, or an empty tag when nothing is stored, so changes only count after
     * saveCurrentLoadout.
     */
    private static CompoundTag getCurrentLoadout(Player player) {
        CompoundTag root = getRootData(player);
        CompoundTag loadouts = root.m_128425_(LOADOUTS_TAG, Tag.TAG_COMPOUND)
                ? root.m_128469_(LOADOUTS_TAG)
                : new CompoundTag();
        String loadoutKey = loadoutKey(resolveActiveTechniqueId(player));
        return loadouts.m_128425_(loadoutKey, Tag.TAG_COMPOUND)
                ? loadouts.m_128469_(loadoutKey).m_6426_()
                : new CompoundTag();
    }

    /**
     * The key is resolved again here, so the active technique must not change between reading and
     * saving a loadout. A null loadout is stored as empty.
     */
    private static void saveCurrentLoadout(Player player, CompoundTag loadout) {
        CompoundTag root = getRootData(player);
        CompoundTag loadouts = root.m_128425_(LOADOUTS_TAG, Tag.TAG_COMPOUND)
                ? root.m_128469_(LOADOUTS_TAG).m_6426_()
                : new CompoundTag();
        loadouts.m_128365_(loadoutKey(resolveActiveTechniqueId(player)), loadout == null ? new CompoundTag() : loadout.m_6426_());
        root.m_128365_(LOADOUTS_TAG, loadouts);
        saveRootData(player, root);
    }

    /**
     * Returns a copy, or a new empty tag when it is missing or the player is null; edits stay
     * local until saveRootData.
     */
    private static CompoundTag getRootData(Player player) {
        if (player == null) {
            return new CompoundTag();
        }
        CompoundTag persisted = player.getPersistentData().m_128469_(PLAYER_PERSISTED_TAG);
        return persisted.m_128425_(ROOT_TAG, Tag.TAG_COMPOUND)
                ? persisted.m_128469_(ROOT_TAG).m_6426_()
                : new CompoundTag();
    }

    private static void saveRootData(Player player, CompoundTag root) {
        if (player == null) {
            return;
        }
        CompoundTag persisted = player.getPersistentData().m_128469_(PLAYER_PERSISTED_TAG);
        persisted.m_128365_(ROOT_TAG, root == null ? new CompoundTag() : root.m_6426_());
        // Writing the compound back attaches it when getCompound returned a new tag because the
        // key was missing.
        player.getPersistentData().m_128365_(PLAYER_PERSISTED_TAG, persisted);
    }

    /**
     * Missing fields read as false, 0 or empty text.
     */
    private static void putSlotSnapshot(CompoundTag out, int slot, CompoundTag slotTag) {
        String prefix = SLOT_KEY_PREFIXES[slot];
        out.m_128379_(prefix + "Configured", slotTag.m_128471_("configured"));
        out.m_128347_(prefix + "TechniqueId", slotTag.m_128459_("techniqueId"));
        out.m_128347_(prefix + "SelectNumber", slotTag.m_128459_("selectNumber"));
        out.m_128359_(prefix + "Name", normalizeTechniqueName(slotTag.m_128459_("techniqueId"), slotTag.m_128459_("selectNumber"), slotTag.m_128461_("name")));
        out.m_128347_(prefix + "Cost", slotTag.m_128459_("cost"));
        out.m_128347_(prefix + "CostOrigin", slotTag.m_128459_("costOrigin"));
        out.m_128379_(prefix + "Passive", slotTag.m_128471_("passive"));
        out.m_128379_(prefix + "Physical", slotTag.m_128471_("physical"));
    }

    private static void sendActionBar(ServerPlayer player, String message) {
        if (player != null && message != null && !message.isBlank()) {
            // true shows the text on the action bar rather than in chat.
            player.m_5661_(Component.m_237113_(message), true);
        }
    }

    /**
     * Returns the integer after the prefix, or -1 when it is not a number; range checks are left
     * to isValidSlot.
     */
    private static int parseSlot(String action, String prefix) {
        try {
            return Integer.parseInt(action.substring(prefix.length()));
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    private static boolean isValidSlot(int slot) {
        return slot >= 0 && slot < HOTBAR_SLOTS;
    }

    /**
     * For the sacred technique id, within 0.0001, the name comes from the resolver using the
     * select number. Otherwise, or when the resolver returns an empty name, the given name is
     * used, with null as empty text.
     */
    private static String normalizeTechniqueName(double techniqueId, double selectNumber, String currentName) {
        String safeName = safe(currentName);
        if (Math.abs(techniqueId - SacredTechniqueProcedure.CT_ID) < 0.0001D) {
            String resolved = SacredTechniqueProcedure.resolveSkillName(selectNumber, false);
            if (!resolved.isEmpty()) {
                return resolved;
            }
        }
        return safeName;
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
