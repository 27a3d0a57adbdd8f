package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.entity.PrisonRealmSealEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Draws the Prison Realm seal: the cube flies out (FLY), grows to the target's size (OPEN to
 * FORM), holds while the target is bound and shrinks while the slit closes (SLIT to SHUT); from
 * SHUT on the target is in PrisonRealmSealEntity.HIDDEN and nothing is drawn.
 *
 * <p>It also keeps the seal of each target it has seen, so {@link #pose} can give the
 * PrisonRealmPoseMixin the bound pose of a sealed humanoid.</p>
 */
public class PrisonRealmSealRenderer extends EntityRenderer<PrisonRealmSealEntity> {
	/** Seal per target entity id, client side only. */
	private static final Map<Integer, PrisonRealmSealEntity> BY_TARGET = new HashMap<>();
	/** Model of the carried cube, cached per item until a resource reload (forgetModel). */
	private static BakedModel cubeModel;
	private static Item cubeModelItem;

	private final ItemRenderer itemRenderer;

	public PrisonRealmSealRenderer(EntityRendererProvider.Context context) {
		super(context);
		this.itemRenderer = context.m_174025_();
		this.f_114477_ = 0.0F;
	}

	/** Called on a resource reload: the cached cube model is built again on the next frame. */
	public static void forgetModel() {
		cubeModel = null;
		cubeModelItem = null;
	}

	/**
	 * The bound pose of the entity with this id, or null when no live seal holds it. Index 0 is the
	 * seal's age in ticks, 1 the "flex" weight (arms pinned, head bowed) and 2 the "knee" weight
	 * (folded to the knees); both weights lie in [0, 1] and their sum never passes 1.
	 */
	@Nullable
	public static float[] pose(int entityId) {
		PrisonRealmSealEntity seal = BY_TARGET.get(entityId);
		if (seal == null)
			return null;
		if (seal.m_213877_() || seal.targetId() != entityId) {
			BY_TARGET.remove(entityId);
			return null;
		}
		int t = seal.f_19797_;
		if (t < PrisonRealmSealEntity.GRAB)
			return null;
		float knee = 0.5F * ramp(t, PrisonRealmSealEntity.CLOSE, PrisonRealmSealEntity.FOLD_LAST);
		float flex = ramp(t, PrisonRealmSealEntity.GRAB, PrisonRealmSealEntity.BIND) * (1.0F - knee);
		return new float[]{t, flex, knee};
	}

	private static float ramp(int t, int from, int to) {
		return Mth.m_14036_((t - from) / (float) (to - from), 0.0F, 1.0F);
	}

	@Override
	public boolean m_5523_(PrisonRealmSealEntity entity, Frustum frustum, double camX, double camY, double camZ) {
		track(entity);
		return super.m_5523_(entity, frustum, camX, camY, camZ);
	}

	private static void track(PrisonRealmSealEntity entity) {
		int target = entity.targetId();
		if (target >= 0)
			BY_TARGET.put(target, entity);
	}

	@Override
	public void m_7392_(PrisonRealmSealEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
		track(entity);
		ItemStack cube = entity.cube();
		float age = entity.f_19797_ + partialTicks;
		if (cube.m_41619_() || age >= PrisonRealmSealEntity.SHUT || PrisonRealmSealEntity.HIDDEN.contains(entity.targetId())) {
			super.m_7392_(entity, entityYaw, partialTicks, poseStack, bufferSource, packedLight);
			return;
		}
		Entity target = entity.m_9236_().m_6815_(entity.targetId());
		float full = target == null ? 1.0F : PrisonRealmSealEntity.sizeScale(target);
		float grow = Mth.m_14036_((age - PrisonRealmSealEntity.OPEN) / (PrisonRealmSealEntity.FORM - PrisonRealmSealEntity.OPEN), 0.0F, 1.0F);
		float shrink = Mth.m_14036_((age - PrisonRealmSealEntity.SLIT) / (PrisonRealmSealEntity.SHUT - PrisonRealmSealEntity.SLIT), 0.0F, 1.0F);
		float scale = Mth.m_14179_(grow, 0.5F, full) * (1.0F - 0.5F * shrink);
		if (cubeModel == null || cubeModelItem != cube.m_41720_()) {
			cubeModel = this.itemRenderer.m_174264_(cube, entity.m_9236_(), null, entity.m_19879_());
			cubeModelItem = cube.m_41720_();
		}
		poseStack.m_85836_();
		poseStack.m_252880_(0.0F, 0.25F * scale, 0.0F);
		poseStack.m_252781_(Axis.f_252436_.m_252977_(age * 4.0F));
		poseStack.m_85841_(scale, scale, scale);
		this.itemRenderer.m_115143_(cube, ItemDisplayContext.GROUND, false, poseStack, bufferSource, packedLight, OverlayTexture.f_118083_, cubeModel);
		poseStack.m_85849_();
		super.m_7392_(entity, entityYaw, partialTicks, poseStack, bufferSource, packedLight);
	}

	@Override
	public ResourceLocation m_5478_(PrisonRealmSealEntity entity) {
		return InventoryMenu.f_39692_;
	}
}
