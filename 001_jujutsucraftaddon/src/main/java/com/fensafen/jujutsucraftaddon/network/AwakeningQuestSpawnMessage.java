/*
 * Carries a button action id from client to server and, after a range check and a cooldown, runs
 * the matching quest action for the sender. Ids 0 to 11 pass the range check, while
 * handleButtonAction acts only on 5 to 11. Cooldowns are game-time longs kept in the player's
 * persistent data under three keys, so actions in one group share one timer. The class declares no
 * registration method.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.events.YujiQuestEvents;
import com.fensafen.jujutsucraftaddon.util.GojoTrainingManager;
import com.fensafen.jujutsucraftaddon.util.quest.GojoQuest;
import com.fensafen.jujutsucraftaddon.util.quest.SixEyesQuest;
import com.fensafen.jujutsucraftaddon.util.quest.StorySummons;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkEvent;

public class AwakeningQuestSpawnMessage {
    /**
     * Button id picked on the client; read and written as one int.
     */
    private final int actionId;

    public AwakeningQuestSpawnMessage(FriendlyByteBuf buf) {
        this.actionId = buf.readInt();
    }

    public AwakeningQuestSpawnMessage(int actionId) {
        this.actionId = actionId;
    }

    public static void buffer(AwakeningQuestSpawnMessage msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.actionId);
    }

    public static void handler(AwakeningQuestSpawnMessage msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            Player entity = ctx.getSender();
            if (entity == null) return;

            // Rejects out-of-range ids before any cooldown key is read or written.
            if (msg.actionId < 0 || msg.actionId > 11) {
                return;
            }

            // Per-group cooldown of 100 game ticks between actions
            String key = msg.actionId == 8 ? "jjku_gojocall_cooldown" : msg.actionId >= 6 ? "jjku_storyaction_cooldown" : "jjku_questspawn_cooldown";
            // Groups: 8 has its own key, 6, 7 and 9 to 11 share the story key, 0 to 5 share the
            // quest-spawn key. Example: action 6 at tick 1000, then 7 at tick 1050 is refused (50
            // < 100), at 1100 it runs.
            long now = entity.m_9236_().m_46467_();
            long lastUse = entity.getPersistentData().m_128454_(key);
            // A stored time later than now counts as ready, so such a value cannot block the
            // player.
            boolean cooldownReady = now < lastUse || now - lastUse >= 100L;
            if (!cooldownReady) {
                // Only actions 6 and up tell the player to wait; other refusals are silent.
                if (msg.actionId >= 6) {
                    entity.m_5661_(Component.m_237113_("§7Please wait a moment."), false);
                }
                return;
            }
            // The time is stored before the action runs, so the cooldown starts even if the action
            // then does nothing.
            entity.getPersistentData().m_128356_(key, now);
            handleButtonAction(entity, msg.actionId);
        });
        ctx.setPacketHandled(true);
    }

    /**
     * Executes the game-logic for a button press on the server side.
     */
    public static void handleButtonAction(Player entity, int actionId) {
        // Id 5 accepts any Player; ids 6 to 11 need a ServerPlayer and do nothing otherwise.
        if (actionId == 5) {
            YujiQuestEvents.handleButtonAction(entity);
        } else if (actionId == 6 && entity instanceof ServerPlayer sp) {
            StorySummons.summon(sp);
        } else if (actionId == 7 && entity instanceof ServerPlayer sp) {
            StorySummons.handIn(sp);
        } else if (actionId == 8 && entity instanceof ServerPlayer sp) {
            GojoTrainingManager.tryStart(sp);
        } else if (actionId == 9 && entity instanceof ServerPlayer sp) {
            SixEyesQuest.action(sp);
        } else if (actionId == 10 && entity instanceof ServerPlayer sp) {
            SixEyesQuest.bestFriendAction(sp);
        } else if (actionId == 11 && entity instanceof ServerPlayer sp) {
            GojoQuest.action(sp);
        }
    }
}
