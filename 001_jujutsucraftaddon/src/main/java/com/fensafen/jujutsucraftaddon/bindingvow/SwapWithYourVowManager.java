package com.fensafen.jujutsucraftaddon.bindingvow;

import com.fensafen.jujutsucraftaddon.network.TodoVowStatusMessage;
import com.fensafen.jujutsucraftaddon.util.TodoSwapHelper;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;

/** Server-side Swap with Your Vow contract and ability behavior. */
public final class SwapWithYourVowManager {
    private SwapWithYourVowManager() {
    }

    /**
     * The checks run in a fixed order and the first one that fails sends its message and returns.
     * The order is: the extension is active, the requester has no current bond, the target is
     * online, the target is not the requester, and the target is unbonded.
     */
    public static void propose(ServerPlayer requester, String requestedName) {
        if (!TodoSwapHelper.isTodoExtensionActive(requester)) {
            notify(requester, "Todo Extension is not active.", ChatFormatting.RED);
            return;
        }
        TodoVowSavedData data = TodoVowSavedData.get(requester.f_8924_);
        if (data.partnerOf(requester.m_20148_()) != null) {
            notify(requester, "End your current Swap Vow before inviting another partner.", ChatFormatting.RED);
            return;
        }
        // A null or blank name becomes "", which skips the lookup and leaves target null, so the
        // player gets the "not online" message.
        String name = requestedName == null ? "" : requestedName.trim();
        ServerPlayer target = name.isEmpty() ? null : requester.f_8924_.m_6846_().m_11255_(name);
        if (target == null) {
            notify(requester, "That player is not online.", ChatFormatting.RED);
            return;
        }
        // A reference comparison is enough here, because the player-list lookup returns the online
        // player object itself.
        if (target == requester) {
            notify(requester, "You cannot make this Vow with yourself.", ChatFormatting.RED);
            return;
        }
        if (data.partnerOf(target.m_20148_()) != null) {
            notify(requester, "That player already has a Swap Vow partner.", ChatFormatting.RED);
            return;
        }
        // Pending requests are keyed by the receiver, so a new request to the same target replaces
        // any request already waiting for them.
        data.propose(requester.m_20148_(), requester.m_36316_().getName(), target.m_20148_());
        // The click runs the accept command with the requester's UUID. accept() later compares
        // that UUID with the stored request, so a link from a replaced request is rejected.
        Component accept = Component.m_237113_("[Accept]")
                .m_130938_(style -> style.m_131140_(ChatFormatting.GREEN).m_131136_(true)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/jjkuacceptswapvow " + requester.m_20148_())));
        target.m_213846_(Component.m_237113_(requester.m_36316_().getName()
                + " asks you to swear 'Swap with your Vow'. This request expires in 60 seconds. ")
                .m_130940_(ChatFormatting.AQUA).m_7220_(accept));
        notify(requester, "Swap Vow request sent to " + target.m_36316_().getName() + ".", ChatFormatting.GREEN);
    }

    /**
     * The request is valid only if all of these hold: a pending request exists for this receiver,
     * the requester is online, the requester's UUID matches the stored one, and the requester
     * still has the extension active.
     */
    public static boolean accept(ServerPlayer receiver, UUID requesterId) {
        TodoVowSavedData data = TodoVowSavedData.get(receiver.f_8924_);
        TodoVowSavedData.Pending pending = data.pendingFor(receiver.m_20148_());
        ServerPlayer requester = requesterId == null ? null : receiver.f_8924_.m_6846_().m_11259_(requesterId);
        if (pending == null || requester == null || !pending.requesterId().equals(requesterId)
                || !TodoSwapHelper.isTodoExtensionActive(requester)) {
            notify(receiver, "That Swap Vow request is invalid or has expired.", ChatFormatting.RED);
            return false;
        }
        // data.accept repeats the pending check and also refuses the bond if either player already
        // has one. It returns false without changing anything.
        if (!data.accept(receiver.m_20148_(), requesterId, receiver.m_36316_().getName(),
                requester.m_36316_().getName())) {
            notify(receiver, "One of you already has a Swap Vow partner.", ChatFormatting.RED);
            return false;
        }
        receiver.m_213846_(Component.m_237113_("You accepted the Swap Vow with " + requester.m_36316_().getName() + ".")
                .m_130940_(ChatFormatting.GREEN));
        requester.m_213846_(Component.m_237113_(receiver.m_36316_().getName() + " accepted your Swap Vow.")
                .m_130940_(ChatFormatting.GREEN));
        sendStatus(receiver);
        sendStatus(requester);
        return true;
    }

    /**
     * data.end returns the removed partner's UUID, or null if there was no bond. The partner gets
     * a message and a status update only if they are online. The caller always receives a status
     * update.
     */
    public static void end(ServerPlayer player) {
        TodoVowSavedData data = TodoVowSavedData.get(player.f_8924_);
        UUID partnerId = data.end(player.m_20148_());
        if (partnerId == null) {
            notify(player, "You do not have a Swap Vow partner.", ChatFormatting.YELLOW);
            sendStatus(player);
            return;
        }
        notify(player, "Your Swap Vow has ended.", ChatFormatting.YELLOW);
        ServerPlayer partner = player.f_8924_.m_6846_().m_11259_(partnerId);
        if (partner != null) {
            partner.m_213846_(Component.m_237113_(player.m_36316_().getName() + " ended your Swap Vow.")
                    .m_130940_(ChatFormatting.YELLOW));
            sendStatus(partner);
        }
        sendStatus(player);
    }

    /**
     * The method returns false with a message at the first check that fails. Nothing is moved and
     * no lock is started unless every check passes, including the reservation for this tick.
     */
    public static boolean swap(ServerPlayer todo) {
        if (!TodoSwapHelper.isTodoExtensionActive(todo)) {
            notify(todo, "Todo Extension is not active.", ChatFormatting.RED);
            return false;
        }
        if (TodoSwapHelper.isBoogieWoogieLocked(todo)) {
            notify(todo, "Boogie Woogie is locked for " + TodoSwapHelper.boogieWoogieLockSeconds(todo) + " seconds.", ChatFormatting.RED);
            return false;
        }
        TodoVowSavedData data = TodoVowSavedData.get(todo.f_8924_);
        TodoVowSavedData.Bond bond = data.partnerOf(todo.m_20148_());
        if (bond == null) {
            notify(todo, "You do not have a Swap Vow partner.", ChatFormatting.RED);
            return false;
        }
        ServerPlayer partner = todo.f_8924_.m_6846_().m_11259_(bond.partnerId());
        if (partner == null) {
            notify(todo, "Your Swap Vow partner is offline.", ChatFormatting.RED);
            return false;
        }
        if (partner.m_9236_() != todo.m_9236_()) {
            notify(todo, "Your Swap Vow partner is in another dimension.", ChatFormatting.RED);
            return false;
        }
        if (!TodoSwapHelper.canSwapEntityNow(todo) || !TodoSwapHelper.canSwapEntityNow(partner)) {
            notify(todo, "You or your partner cannot be swapped while riding or falling.", ChatFormatting.RED);
            return false;
        }
        // reserveSwap stamps both bond entries with this game time. A second swap by either
        // partner in the same tick therefore fails, while a swap on the next tick succeeds.
        long now = todo.f_8924_.m_129783_().m_46467_();
        if (!data.reserveSwap(todo.m_20148_(), now)) {
            notify(todo, "Your Swap Vow is already being used this tick.", ChatFormatting.RED);
            return false;
        }

        // Both positions are captured before either teleport; otherwise the second move would read
        // the already-moved position. Each player keeps their own facing.
        Vec3 todoPos = todo.m_20182_();
        Vec3 partnerPos = partner.m_20182_();
        todo.f_8906_.m_9774_(partnerPos.f_82479_, partnerPos.f_82480_, partnerPos.f_82481_, todo.m_146908_(), todo.m_146909_());
        partner.f_8906_.m_9774_(todoPos.f_82479_, todoPos.f_82480_, todoPos.f_82481_, partner.m_146908_(), partner.m_146909_());
        todo.f_19789_ = 0.0F;
        partner.f_19789_ = 0.0F;
        TodoSwapHelper.startBoogieWoogieLock(todo);

        // The config value is clamped to 1..1200 ticks and defaults to 40. For example, 0 becomes
        // 1, 5000 becomes 1200, and a missing key gives 40.
        int stunTicks = Math.max(1, Math.min(1200, GameChangeManager.getValueInt("todo_vow_stun_ticks", 40)));
        // The partner gets three effects for stunTicks at amplifier 99, with the last two
        // constructor flags false; the swapping player gets none.
        partner.m_7292_(new MobEffectInstance(MobEffects.f_19597_, stunTicks, 99, false, false));
        partner.m_7292_(new MobEffectInstance(MobEffects.f_19610_, stunTicks, 99, false, false));
        partner.m_7292_(new MobEffectInstance(MobEffects.f_19613_, stunTicks, 99, false, false));
        notify(todo, "Swapped with your Vow partner.", ChatFormatting.GREEN);
        return true;
    }

    /**
     * An empty name tells the client that there is no current partner.
     */
    public static void sendStatus(ServerPlayer player) {
        TodoVowSavedData.Bond bond = TodoVowSavedData.get(player.f_8924_).partnerOf(player.m_20148_());
        TodoVowStatusMessage.send(player, bond == null ? "" : bond.partnerName());
    }

    /**
     * All short feedback goes through here with the second argument true. The invite and accept
     * messages use m_213846_ instead.
     */
    private static void notify(ServerPlayer player, String text, ChatFormatting color) {
        player.m_5661_(Component.m_237113_(text).m_130940_(color), true);
    }
}
