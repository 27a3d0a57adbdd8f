/*
 * Adds a player render layer that draws the rig on top of a player whenever AdminGojoRigState says
 * that player should show it. ClientRegistration listens on the client mod bus and attaches one
 * new layer to each skin's player renderer. It skips registration entirely when the
 * jjkur.autocapture system property holds either of two capture values. On each frame, the layer
 * first binds the player, a private rig stack and the parent model into its GeoArmorRenderer, and
 * only then asks that renderer for a render type and buffer and draws.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public final class AdminGojoRigRenderLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Each layer builds its own item, stack and renderer, so every skin renderer gets an
     * independent set and no renderer instance is shared across layers.
     */
    private final AdminGojoRigItem rigItem = new AdminGojoRigItem();
    private final ItemStack rigStack = new ItemStack(rigItem);
    private final AdminGojoTestArmorRenderer renderer = new AdminGojoTestArmorRenderer();

    /**
     * Private, so layers are created only by ClientRegistration below.
     */
    private AdminGojoRigRenderLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player,
                        float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw,
                        float headPitch) {
        // The layer draws nothing for a player who fails either check; shouldRender also returns
        // false for a null player.
        if (player.m_20145_() || !AdminGojoRigState.shouldRender(player)) {
            return;
        }
        // prepForRender must run before any of the calls below, because it binds the player,
        // stack, CHEST slot and this layer's parent model that the rest of the draw depends on.
        renderer.prepForRender(player, rigStack, EquipmentSlot.CHEST, (HumanoidModel<?>) (Object) m_117386_());
        renderer.m_8009_(true);
        // The renderer's getRenderType override ignores the texture and buffer arguments and
        // builds the type from getTextureLocation(rigItem) on its own.
        RenderType renderType = renderer.getRenderType(rigItem, renderer.getTextureLocation(rigItem),
                buffers, partialTick);
        VertexConsumer vertexConsumer = buffers.m_6299_(renderType);
        // All four colour values are 1.0, so the texture is drawn untinted; only the "eyes" bone
        // gets a different tint and light, applied inside the renderer.
        renderer.m_7695_(poseStack, vertexConsumer, packedLight, OverlayTexture.f_118083_,
                1.0F, 1.0F, 1.0F, 1.0F);
    }

    @Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.MOD,
            value = Dist.CLIENT)
    public static final class ClientRegistration {
        private ClientRegistration() {
        }

        @SubscribeEvent
        public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
            // The property is read with "" as its default, so when the property is unset neither
            // comparison matches and layers are added.
            if ("uro:tib".equals(System.getProperty("jjkur.autocapture", ""))) {
                // No rig layer for this capture mode.
                return;
            }
            if ("uro:fold".equals(System.getProperty("jjkur.autocapture", ""))) {
                // No rig layer for this capture mode.
                return;
            }
            for (String skinName : event.getSkins()) {
                // A skin name can map to no renderer; the null check skips those names rather than
                // adding a layer to nothing.
                PlayerRenderer renderer = (PlayerRenderer) (Object) event.getSkin(skinName);
                if (renderer != null) {
                    renderer.m_115326_(new AdminGojoRigRenderLayer(renderer));
                }
            }
        }
    }
}
