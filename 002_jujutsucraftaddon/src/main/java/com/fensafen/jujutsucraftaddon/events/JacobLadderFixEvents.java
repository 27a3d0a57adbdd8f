package com.fensafen.jujutsucraftaddon.events;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Jacob's Ladder beam: keeps forced beams aligned to the owning player's view every tick.
 */
@Mod.EventBusSubscriber
public class JacobLadderFixEvents {
	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// Runs once per tick, in the END phase only.
		if (event.phase != TickEvent.Phase.END)
			return;
		Player player = event.player;
		if (player == null || player.m_9236_().m_5776_())
			return;

		String ownerId = player.m_20148_().toString();
		Vec3 dir = player.m_20154_().m_82541_();
		// The beam origin is 0.6 blocks ahead along the look direction and 0.4 below eye height.
		Vec3 start = player.m_20299_(1.0F).m_82549_(dir.m_82490_(0.6)).m_82520_(0.0, -0.4, 0.0);

		Level level = player.m_9236_();
		// Only beams within 80 blocks of the player's bounding box are moved.
		AABB searchBox = player.m_20191_().m_82400_(80.0);
		for (Entity e : level.m_45933_(player, searchBox)) {
			if (!e.m_6084_())
				continue;
			ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
			if (key == null)
				continue;
			String keyStr = key.toString();
			// Match Jacob's Ladder entities
			if (!keyStr.contains("entity_jacobs_ladder"))
				continue;

			// Only fix beams that this system forced.
			if (!e.getPersistentData().m_128471_("jjku_force_jacob_beam"))
				continue;

			// If we have an owner UUID set, make sure it matches.
			String owner = e.getPersistentData().m_128461_("OWNER_UUID");
			// Beams with no owner set are moved by any player in range.
			if (!owner.isEmpty() && !ownerId.equals(owner))
				continue;

			// Keep it locked to the player's view each tick.
			Vec3 norm = dir;
			e.m_20242_(true);
			// Keep the entity positioned in front of the player's eyes.
			e.m_7678_(start.f_82479_, start.f_82480_, start.f_82481_, player.m_146908_(), player.m_146909_());
			// dir is normalised, so the beam moves 2.5 blocks per tick along the view.
			e.m_20256_(norm.m_82490_(2.5));

			// Yaw is atan2(z, x) minus 90, so facing +z gives 90 − 90 = 0. Pitch is negative when
			// pointing up, and straight up gives −90.
			float yaw = (float) (Mth.m_14136_(norm.f_82481_, norm.f_82479_) * (180F / Math.PI)) - 90.0F;
			float pitch = (float) (-(Mth.m_14136_(norm.f_82480_, Math.sqrt(norm.f_82479_ * norm.f_82479_ + norm.f_82481_ * norm.f_82481_)) * (180F / Math.PI)));
			e.m_146922_(yaw);
			e.m_146926_(pitch);
			e.f_19859_ = yaw;
			e.f_19860_ = pitch;
		}
	}
}
