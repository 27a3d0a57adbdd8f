/*
 * Routes Forge server events into AirFollowCombat. The combat logic runs once at the start of
 * every server tick, and hurt events with positive damage report the victim together with the
 * entity taken from the damage source. Player death, logout, dimension change and server stop each
 * clear the state that AirFollowCombat keeps. Login and dimension change also resync a rule to the
 * player.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.util.AirFollowCombat;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AirFollowEvents {
  private AirFollowEvents() {}

  @SubscribeEvent
  public static void tick(TickEvent.ServerTickEvent event) {
    if (event.phase == TickEvent.Phase.START) AirFollowCombat.tick();
  }

  /**
   * At LOWEST priority this handler runs after every other listener, so it sees the final damage
   * amount. Hurts canceled earlier are not delivered to it, and zero or negative amounts are
   * ignored.
   */
  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void hurt(LivingHurtEvent event) {
    if (event.getAmount() > 0.0F) AirFollowCombat.onHurt(event.getEntity(), event.getSource().m_7639_());
  }

  @SubscribeEvent
  public static void death(LivingDeathEvent event) {
    if (event.getEntity() instanceof ServerPlayer player) AirFollowCombat.clearOnDeath(player);
  }

  @SubscribeEvent
  public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
    if (event.getEntity() instanceof ServerPlayer player) AirFollowCombat.clearOnLogout(player);
  }

  @SubscribeEvent
  public static void login(PlayerEvent.PlayerLoggedInEvent event) {
    if (event.getEntity() instanceof ServerPlayer player) AirFollowCombat.syncRule(player);
  }

  @SubscribeEvent
  public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
    if (event.getEntity() instanceof ServerPlayer player) {
      // Stale state is cleared before the rule is synced for the new dimension.
      AirFollowCombat.clearOnDimensionChange(player);
      AirFollowCombat.syncRule(player);
    }
  }

  @SubscribeEvent
  public static void stopped(ServerStoppedEvent event) {
    AirFollowCombat.clearAll();
  }
}
