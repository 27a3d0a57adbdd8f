/*
 * Sets the sending player's Attributes.f_22279_ base value to a share of a baseline, with the
 * share picked by an int page from the client. The baseline is TrueSpeed from the mod's player
 * capability. If that is not above zero, the attribute's own value is used, and then 0.1. Pages 0
 * to 3 keep 100, 75, 50 or 25 percent, page 4 uses a fixed floor, and any result under 0.05 is
 * raised to 0.05.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.util.SafeGameAccess;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class AltarMessageSlider {
    int page;

    public AltarMessageSlider(int page) {
        this.page = page;
    }

    public AltarMessageSlider(FriendlyByteBuf buffer) {
        this.page = buffer.readInt();
    }

    public static void buffer(AltarMessageSlider message, FriendlyByteBuf buffer) {
        buffer.writeInt(message.page);
    }

    public static void handler(AltarMessageSlider message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // There is no direction or null check here. pressAction itself returns when the sender is
        // null.
        context.enqueueWork(() -> pressAction(context.getSender(), message.page));
        context.setPacketHandled(true);
    }

    public static void pressAction(Player entity, int page) {
        if (entity == null) return;
        Level world = entity.m_9236_();
        // Leaves the attribute unchanged unless the level's check on the player's block position
        // passes.
        if (!world.m_46805_(entity.m_20183_())) return;

        // ---- TrueSpeed do jogador (baseline) ----
        double speed = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables()).TrueSpeed;

        // Fallback pro atributo se TrueSpeed ainda nao foi populado
        AttributeInstance movementSpeed = SafeGameAccess.getAttribute(entity, Attributes.f_22279_);
        // A TrueSpeed of zero or less, read from the capability or from a fresh PlayerVariables
        // when the capability is absent, falls back to the attribute. If that also gives zero or
        // less, 0.1 is used.
        if (speed <= 0 && movementSpeed != null)
            speed = movementSpeed.m_22115_();
        if (speed <= 0)
            speed = 0.1;

        final double FLOOR = 0.05;

        // Controle direto pelo slider: cada stage seta uma % do TrueSpeed
        switch (page) {
            case 0 -> speed = speed;                // 100%
            case 1 -> speed = speed * 0.75;         // 75%
            case 2 -> speed = speed * 0.50;         // 50%
            case 3 -> speed = speed * 0.25;         // 25%
            case 4 -> speed = FLOOR;                // quase parado
            // Pages outside 0 to 4 return without changing anything.
            default -> { return; }
        }

        // Se o calculo cair abaixo do floor (TrueSpeed extremamente baixo), colar em FLOOR.
        if (speed < FLOOR) speed = FLOOR;

        // Aplica o attribute base.
        SafeGameAccess.setAttributeBaseValue(entity, Attributes.f_22279_, speed);
    }

    @SubscribeEvent
    public static void registerMessage(FMLCommonSetupEvent event) {
        JujutsucraftaddonMod.addNetworkMessage(AltarMessageSlider.class,
                AltarMessageSlider::buffer,
                AltarMessageSlider::new,
                AltarMessageSlider::handler);
    }
}
