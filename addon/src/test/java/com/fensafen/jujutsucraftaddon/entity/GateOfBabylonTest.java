package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Gilgamesh technique's portals (GilgameshPortalSkillSystem): a Gilgamesh boss fighting a player casts Gate of
 * Babylon through its technique caster, and the cast opens gates that fire weapons at the player. The weapons stay
 * in the ground, drawn with their ring, after the gates have closed.
 */
class GateOfBabylonTest {
	@Test
	void aGilgameshBossOpensGatesThatFireWeaponsAtThePlayer() {
		StandInGame game = StandInGame.start();
		ServerPlayer player = game.joinSecondPlayer("E8Gilgamesh");
		player.m_6034_(2108.5D, 64.0D, 2100.5D);
		GilgameshBossEntity boss = JujutsucraftaddonModEntities.GILGAMESH_BOSS.get().m_262496_(game.overworld(), new BlockPos(2100, 64, 2100), MobSpawnType.COMMAND);
		// the player lives through the boss's blows until its first technique, and no domain (a 1.5% roll a tick) comes first
		player.m_21051_(Attributes.f_22276_).m_22100_(1000.0D);
		player.m_21153_(1000.0F);
		boss.getPersistentData().m_128405_("jjkuBossDomainCooldown", 100000);
		List<GilgameshGateEntity> gates = List.of();
		List<GilgameshWeaponProjectileEntity> weapons = List.of();
		try {
			// the boss waits out its opening delay (72 ticks) before its first technique
			for (int i = 0; i < 120 && gates.isEmpty(); i++) {
				game.tick(1);
				gates = game.overworld().m_6443_(GilgameshGateEntity.class, player.m_20191_().m_82400_(24.0D), e -> true);
			}
			// the weapons fly out of the open gates a few ticks later
			for (int i = 0; i < 60 && weapons.isEmpty(); i++) {
				game.tick(1);
				weapons = game.overworld().m_6443_(GilgameshWeaponProjectileEntity.class, player.m_20191_().m_82400_(24.0D), e -> true);
			}
			assertFalse(gates.isEmpty(), "no gate; errors " + game.errors());
			assertFalse(weapons.isEmpty(), "no weapon fired; errors " + game.errors());
			List<EmbeddedWeaponEntity> stuck = List.of();
			for (int i = 0; i < 60 && stuck.isEmpty(); i++) {
				game.tick(1);
				stuck = game.overworld().m_6443_(EmbeddedWeaponEntity.class, player.m_20191_().m_82400_(24.0D), e -> true);
			}
			assertFalse(stuck.isEmpty(), "no weapon stuck in the ground; errors " + game.errors());
			EmbeddedWeaponEntity first = stuck.get(0);
			// its ground ring's first quad goes round the ring, so it covers the diamond (area 2 r^2), not a bow tie
			EntityRendererProvider.Context context = new EntityRendererProvider.Context(new EntityRenderDispatcher(), new ItemRenderer(), new BlockRenderDispatcher(), new ItemInHandRenderer(), null, new EntityModelSet(), new Font());
			@SuppressWarnings("unchecked")
			EntityRenderer<EmbeddedWeaponEntity> renderer = (EntityRenderer<EmbeddedWeaponEntity>) game.entityRenderers().get(JujutsucraftaddonModEntities.GILGAMESH_EMBEDDED_WEAPON.get()).m_174009_(context);
			List<float[]> corners = new ArrayList<>();
			VertexConsumer recorder = new VertexConsumer() {
				@Override
				public VertexConsumer m_252986_(Matrix4f m, float x, float y, float z) {
					corners.add(new float[] {x, y});
					return this;
				}
			};
			renderer.m_7392_(first, 0.0F, 0.0F, new PoseStack(), type -> recorder, 0xF000F0);
			double twiceArea = 0.0D;
			for (int i = 0; i < 4; i++)
				twiceArea += corners.get(i)[0] * corners.get((i + 1) % 4)[1] - corners.get((i + 1) % 4)[0] * corners.get(i)[1];
			assertEquals(4.0D * corners.get(0)[0] * corners.get(0)[0], Math.abs(twiceArea), 1.0E-4D);
			// the first cast's gates close; its weapons stay in the ground for their lifetime (12 s) after that
			for (int i = 0; i < 200 && gates.stream().anyMatch(Entity::m_6084_); i++)
				game.tick(1);
			game.tick(1);
			assertTrue(first.m_6084_(), "the stuck weapon went with the gates");
		} finally {
			boss.m_146870_();
			game.tick(1);
			for (Entity e : game.overworld().m_6443_(Entity.class, player.m_20191_().m_82400_(64.0D), e -> e instanceof GilgameshGateEntity || e instanceof GilgameshWeaponProjectileEntity || e instanceof EmbeddedWeaponEntity))
				e.m_146870_();
			game.tick(1);
		}
	}
}
