/*
 * Draws a debris entity as a block cut into polyhedral fragments, textured to match the block's
 * own model. Each frame, the per-state face materials are reused from a cache or rebaked. The
 * per-entity fragment geometry is reused from a cache or rebuilt from the entity's cuts. Until
 * release, the pose is shifted so the debris shows lifted above its source position; after
 * release, each fragment spins about its own center. For the first few ticks after the split, a
 * fading cross is drawn on every cut plane.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.entity.ModuleYujiDebrisEntity;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiDebrisMath;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

public final class ModuleYujiDebrisRenderer extends EntityRenderer<ModuleYujiDebrisEntity> {
   private static final ResourceLocation CUT_NET_WHITE = new ResourceLocation("jujutsucraftaddon", "textures/particle/cut_net_white.png");
   private static final int SPLIT_FLASH_TICKS = 3;
   /**
    * Once the material map reaches this size, the whole map is emptied rather than one entry
    * evicted, so the 129th distinct state starts from an empty cache.
    */
   private static final int MAX_CACHED_STATES = 128;
   private final BlockRenderDispatcher blocks;
   /**
    * Materials are keyed by block state; an entry is rebaked when the dispatcher hands back a
    * different model object than the one it was baked from.
    */
   private final Map<BlockState, ModuleYujiDebrisRenderer.CubeMaterial> materials = new HashMap<>();
   /**
    * Weak keys let an entry drop once the entity itself is no longer referenced elsewhere, so
    * removed debris does not pin its geometry.
    */
   private final Map<ModuleYujiDebrisEntity, ModuleYujiDebrisRenderer.CachedParts> geometry = new WeakHashMap<>();

   public ModuleYujiDebrisRenderer(EntityRendererProvider.Context context) {
      super(context);
      this.blocks = context.m_234597_();
      // Shadow radius zero, so no shadow is drawn under the fragments.
      this.f_114477_ = 0.0F;
   }

   public void m_7392_(
      ModuleYujiDebrisEntity debris,
      float yaw,
      float partialTick,
      PoseStack poses,
      MultiBufferSource buffers,
      int light
   ) {
      BlockState state = debris.getBlockState();
      BakedModel model = this.blocks.m_110910_(state);
      ModuleYujiDebrisRenderer.CubeMaterial material = this.materials.get(state);
      if (material == null || material.model() != model) {
         // The size check runs before the put, so the map never holds more than MAX_CACHED_STATES
         // entries.
         if (this.materials.size() >= MAX_CACHED_STATES) {
            this.materials.clear();
         }

         material = this.bakeMaterials(state, model);
         this.materials.put(state, material);
      }

      poses.m_85836_();
      // Before release, the interpolated entity Y is swapped for source Y plus lift: with source Y
      // 64, lift 1.5 and entity at 60, the translation is 5.5 and the block draws at 65.5.
      if (!debris.hasReleased()) {
         double shownY = debris.getSourcePos().m_123342_() + debris.getVisualLiftHeight(partialTick);
         poses.m_85837_(0.0, shownY - Mth.m_14139_(partialTick, debris.f_19855_, debris.m_20186_()), 0.0);
      }

      // Fragment coordinates lie in the unit block space, so x and z are shifted by half a block
      // to center them on the entity; y is left so the block's bottom sits at the entity position.
      poses.m_85837_(-0.5, 0.0, -0.5);
      VertexConsumer vertices = buffers.m_6299_(RenderType.m_110458_(InventoryMenu.f_39692_));
      double spread = debris.getFragmentSpread(partialTick);
      ModuleYujiDebrisMath.Cuts cuts = debris.getCuts();
      ModuleYujiDebrisRenderer.CachedParts cached = this.geometry.get(debris);
      // Parts are recomputed only when the cuts no longer compare equal, so a steady set of cuts
      // reuses the same list every frame.
      if (cached == null || !cached.cuts().equals(cuts)) {
         cached = new ModuleYujiDebrisRenderer.CachedParts(cuts, ModuleYujiDebrisMath.parts(cuts));
         this.geometry.put(debris, cached);
      }

      List<ModuleYujiDebrisMath.Part> pieces = cached.parts();

      for (int part = 0; part < pieces.size(); part++) {
         ModuleYujiDebrisMath.Part piece = pieces.get(part);
         ModuleYujiDebrisMath.Point offset = piece.offset(spread);
         ModuleYujiDebrisMath.Point center = piece.center().add(offset);
         poses.m_85836_();
         if (debris.hasReleased()) {
            // floorMod keeps the variant in 0..4 even for negative ids; for id 3 and part 2, 3*7+2
            // = 23 gives variant 3.
            int variant = Math.floorMod(debris.m_19879_() * 7 + part, 5);
            // Spin speed grows with the variant, so variant 3 turns at five times the release age
            // while variant 0 turns at twice it.
            float angle = (float)(debris.getReleaseAge(partialTick) * (variant + 2));
            Axis chosenAxis = Axis.f_252436_;
            // Variants 0 and 3 take one axis, 1 and 4 another, and 2 keeps the default axis.
            switch (variant) {
               case 0:
               case 3:
                  chosenAxis = Axis.f_252529_;
                  break;
               case 1:
               case 4:
                  chosenAxis = Axis.f_252403_;
            }

            Axis axis = chosenAxis;
            double cx = center.x();
            double cy = center.y();
            double cz = center.z();
            // Translating to the displaced center, rotating, then translating back makes the piece
            // turn in place instead of orbiting the block origin.
            poses.m_85837_(cx, cy, cz);
            poses.m_252781_(axis.m_252977_(angle));
            poses.m_85837_(-cx, -cy, -cz);
         }

         // Each piece is drawn inside its own pushed pose, so one piece's rotation never carries
         // into the next.
         renderPolyhedron(debris, material, poses.m_85850_(), vertices, light, piece, offset);
         poses.m_85849_();
      }

      // The flash is drawn after the pose pops from the pieces, so it shares the lift and
      // half-block shift but none of the per-piece spins.
      renderSplitFlash(debris, partialTick, poses, buffers);
      poses.m_85849_();
      super.m_7392_(debris, yaw, partialTick, poses, buffers, light);
   }

   private static void renderSplitFlash(ModuleYujiDebrisEntity debris, float partialTick, PoseStack poses, MultiBufferSource buffers) {
      double age = debris.getSplitAge(partialTick);
      // Only ages in [0, SPLIT_FLASH_TICKS) draw; a negative age draws nothing. Alpha falls
      // linearly, so an age of 1.5 gives 1 - 1.5/3 = 0.5.
      if (!(age < 0.0) && !(age >= SPLIT_FLASH_TICKS)) {
         float alpha = (float)(1.0 - age / SPLIT_FLASH_TICKS);
         ModuleYujiDebrisMath.Cuts cuts = debris.getCuts();

         for (ModuleYujiDebrisMath.Plane plane : cuts.planes()) {
            flashPlane(poses, buffers, plane, alpha);
         }
      }
   }

   private static void flashPlane(PoseStack poses, MultiBufferSource buffers, ModuleYujiDebrisMath.Plane plane, float alpha) {
      VertexConsumer out = buffers.m_6299_(RenderType.m_110488_(CUT_NET_WHITE));
      // Takes the block center and moves it along the plane normal by signed(middle) divided by
      // the normal's squared length, giving the point on the plane that anchors the cross.
      ModuleYujiDebrisMath.Point n = plane.normal().unit();
      ModuleYujiDebrisMath.Point middle = new ModuleYujiDebrisMath.Point(0.5, 0.5, 0.5);
      ModuleYujiDebrisMath.Point center = middle.sub(plane.normal().scale(plane.signed(middle) / plane.normal().dot(plane.normal())));
      // The helper falls back to the X axis when the normal is nearly vertical, so the cross
      // product never collapses toward zero.
      ModuleYujiDebrisMath.Point helper = Math.abs(n.y()) < 0.9 ? new ModuleYujiDebrisMath.Point(0.0, 1.0, 0.0) : new ModuleYujiDebrisMath.Point(1.0, 0.0, 0.0);
      ModuleYujiDebrisMath.Point u = helper.cross(n).unit();
      ModuleYujiDebrisMath.Point v = n.cross(u);

      // Band 0 is long along u and thin along v, and band 1 swaps them, forming a cross of strips
      // 1.16 long and 0.08 wide. Side 1 reverses the winding and flips the normal, so the cross is
      // visible from both sides.
      for (int band = 0; band < 2; band++) {
         for (int side = 0; side < 2; side++) {
            for (int i = 0; i < 4; i++) {
               int j = side == 0 ? i : 3 - i;
               double a = j != 1 && j != 2 ? -0.58 : 0.58;
               double b = j < 2 ? -0.04 : 0.04;
               ModuleYujiDebrisMath.Point p = center.add(u.scale(band == 0 ? a : b)).add(v.scale(band == 0 ? b : a));
               float sign = side == 0 ? 1.0F : -1.0F;
               // Every channel carries alpha, so the white texture fades as a whole; the packed
               // light 15728880 is full brightness regardless of world light.
               out.m_252986_(poses.m_85850_().m_252922_(), (float)p.x(), (float)p.y(), (float)p.z())
                  .m_85950_(alpha, alpha, alpha, alpha)
                  .m_7421_((float)(j < 2 ? 0 : 1), (float)(j != 1 && j != 2 ? 0 : 1))
                  .m_86008_(OverlayTexture.f_118083_)
                  .m_85969_(15728880)
                  .m_252939_(poses.m_85850_().m_252943_(), (float)n.x() * sign, (float)n.y() * sign, (float)n.z() * sign)
                  .m_5752_();
            }
         }
      }
   }

   private static ModuleYujiDebrisRenderer.CubeMaterial bakeMaterials(BlockState state, BakedModel model) {
      ModuleYujiDebrisRenderer.FaceMaterial[] faces = new ModuleYujiDebrisRenderer.FaceMaterial[6];
      // The particle sprite textures cut faces and any direction that has no quad.
      TextureAtlasSprite interior = model.getParticleIcon(ModelData.EMPTY);

      for (Direction direction : Direction.values()) {
         // A fixed seed makes the chosen quads the same on every bake for models with random
         // variants.
         List<BakedQuad> quads = model.getQuads(state, direction, RandomSource.m_216335_(42L), ModelData.EMPTY, null);
         if (quads.isEmpty()) {
            // If a direction has no culled quads, the unculled quads facing that direction are
            // used instead; only the first quad found sets the face's mapping.
            quads = model.getQuads(state, null, RandomSource.m_216335_(42L), ModelData.EMPTY, null).stream().filter(quad -> quad.m_111306_() == direction).toList();
         }

         // Faces are stored by Direction ordinal, which is how renderPolyhedron looks them up.
         faces[direction.ordinal()] = quads.isEmpty()
            ? ModuleYujiDebrisRenderer.FaceMaterial.fromSprite(interior, -1)
            : ModuleYujiDebrisRenderer.FaceMaterial.fromQuad(direction, quads.get(0));
      }

      return new ModuleYujiDebrisRenderer.CubeMaterial(model, faces, interior);
   }

   private static void renderPolyhedron(
      ModuleYujiDebrisEntity debris,
      ModuleYujiDebrisRenderer.CubeMaterial cube,
      PoseStack.Pose pose,
      VertexConsumer out,
      int light,
      ModuleYujiDebrisMath.Part part,
      ModuleYujiDebrisMath.Point offset
   ) {
      for (ModuleYujiDebrisMath.Face face : part.faces()) {
         ModuleYujiDebrisMath.Point n = face.normal();
         boolean internal = face.sourceFace() < 0;
         // A negative source face marks a surface made by a cut; its texture direction is the one
         // nearest its normal, while original faces keep their block direction.
         Direction projection = internal ? Direction.m_122372_((float)n.x(), (float)n.y(), (float)n.z()) : Direction.values()[face.sourceFace()];
         ModuleYujiDebrisRenderer.FaceMaterial material = cube.faces()[projection.ordinal()];
         // White (0xFFFFFF) means no tint; only original faces whose quad has a tint index ask the
         // block colors for one.
         int tint = internal || material.tintIndex() < 0
            ? 16777215
            : Minecraft.m_91087_().m_91298_().m_92577_(debris.getBlockState(), debris.m_9236_(), debris.getSourcePos(), material.tintIndex());
         // Cut faces get a fixed 0.55 shade; original faces take the level's shade for their
         // direction.
         float shade = internal ? 0.55F : debris.m_9236_().m_7717_(projection, true);
         // For example, tint 0x80FF00 at shade 0.8 gives red 128/255*0.8 ≈ 0.40, green 0.8 and
         // blue 0.
         float red = (tint >> 16 & 0xFF) / 255.0F * shade;
         float green = (tint >> 8 & 0xFF) / 255.0F * shade;
         float blue = (tint & 0xFF) / 255.0F * shade;

         // Fan-triangulate the face, emitting each triangle as a quad with a repeated last vertex
         for (int i = 1; i < face.vertices().size() - 1; i++) {
            for (int index : new int[]{0, i, i + 1, i + 1}) {
               ModuleYujiDebrisMath.Point p = face.vertices().get(index);
               // Plane coordinates are (z, y) on X faces, (x, z) on Y faces and (x, y) on Z faces,
               // matching the axes fromQuad solved against, so the affine UV map applies directly.
               double a = projection.m_122434_() == Direction.Axis.X ? p.z() : p.x();
               double b = projection.m_122434_() == Direction.Axis.Y ? p.z() : p.y();
               // Cut faces map the 0..1 plane coordinates, scaled to 0..16 pixels, into the
               // interior sprite.
               float u = internal ? cube.interior().m_118367_(a * 16.0) : material.u(a, b);
               float v = internal ? cube.interior().m_118393_(b * 16.0) : material.v(a, b);
               // The fragment's spread offset is added here to the vertices, matching the pivot
               // the rotation used in the render method.
               ModuleYujiDebrisMath.Point shown = p.add(offset);
               out.m_252986_(pose.m_252922_(), (float)shown.x(), (float)shown.y(), (float)shown.z())
                  .m_85950_(red, green, blue, 1.0F)
                  .m_7421_(u, v)
                  .m_86008_(OverlayTexture.f_118083_)
                  .m_85969_(light)
                  .m_252939_(pose.m_252943_(), (float)n.x(), (float)n.y(), (float)n.z())
                  .m_5752_();
            }
         }
      }
   }

   public ResourceLocation m_5478_(ModuleYujiDebrisEntity debris) {
      return InventoryMenu.f_39692_;
   }

   private static record CachedParts(ModuleYujiDebrisMath.Cuts cuts, List<ModuleYujiDebrisMath.Part> parts) {
   }

   /**
    * faces holds six entries indexed by Direction ordinal; model is kept only to spot a changed
    * model.
    */
   private static record CubeMaterial(BakedModel model, ModuleYujiDebrisRenderer.FaceMaterial[] faces, TextureAtlasSprite interior) {
   }

   /**
    * Both UV coordinates are affine in the face-plane coordinates: u = ua*a + ub*b + uc and v =
    * va*a + vb*b + vc.
    */
   private static record FaceMaterial(int tintIndex, double ua, double ub, double uc, double va, double vb, double vc) {
      float u(double a, double b) {
         return (float)(this.ua * a + this.ub * b + this.uc);
      }

      float v(double a, double b) {
         return (float)(this.va * a + this.vb * b + this.vc);
      }

      static ModuleYujiDebrisRenderer.FaceMaterial fromSprite(TextureAtlasSprite sprite, int tint) {
         // Stretches the whole sprite over the unit face, with a from 0 to 1 sweeping u across the
         // sprite and b sweeping v.
         return new ModuleYujiDebrisRenderer.FaceMaterial(
            tint,
            sprite.m_118410_() - sprite.m_118409_(),
            0.0,
            sprite.m_118409_(),
            0.0,
            sprite.m_118412_() - sprite.m_118411_(),
            sprite.m_118411_()
         );
      }

      // Solves the affine mapping from face-plane coordinates to UV using vertices 0, 1 and 3 of the quad
      static ModuleYujiDebrisRenderer.FaceMaterial fromQuad(Direction direction, BakedQuad quad) {
         int[] data = quad.m_111303_();
         // Ints per vertex; each vertex starts with its position at offsets 0..2 and its UV at 4
         // and 5, so a stride under 6 cannot hold a UV and falls back to the full sprite.
         int stride = data.length / 4;
         if (stride < 6) {
            return fromSprite(quad.m_173410_(), quad.m_111305_());
         } else {
            int aAxis = direction.m_122434_() == Direction.Axis.X ? 2 : 0;
            int bAxis = direction.m_122434_() == Direction.Axis.Y ? 2 : 1;
            double a0 = Float.intBitsToFloat(data[aAxis]);
            double b0 = Float.intBitsToFloat(data[bAxis]);
            double da1 = Float.intBitsToFloat(data[stride + aAxis]) - a0;
            double db1 = Float.intBitsToFloat(data[stride + bAxis]) - b0;
            double da3 = Float.intBitsToFloat(data[3 * stride + aAxis]) - a0;
            double db3 = Float.intBitsToFloat(data[3 * stride + bAxis]) - b0;
            double determinant = da1 * db3 - da3 * db1;
            // A near-zero determinant means the edges to vertices 1 and 3 are parallel in the face
            // plane, so no unique mapping exists.
            if (Math.abs(determinant) < 1.0E-8) {
               return fromSprite(quad.m_173410_(), quad.m_111305_());
            } else {
               double u0 = Float.intBitsToFloat(data[4]);
               double v0 = Float.intBitsToFloat(data[5]);
               double du1 = Float.intBitsToFloat(data[stride + 4]) - u0;
               double dv1 = Float.intBitsToFloat(data[stride + 5]) - v0;
               double du3 = Float.intBitsToFloat(data[3 * stride + 4]) - u0;
               double dv3 = Float.intBitsToFloat(data[3 * stride + 5]) - v0;
               // Cramer's rule on du = ua*da + ub*db for the two edges. With vertex 0 at (0,0),
               // vertex 1 at (1,0) and vertex 3 at (0,1), the determinant is 1, ua = du1 and ub =
               // du3.
               double ua = (du1 * db3 - du3 * db1) / determinant;
               double ub = (du3 * da1 - du1 * da3) / determinant;
               double va = (dv1 * db3 - dv3 * db1) / determinant;
               double vb = (dv3 * da1 - dv1 * da3) / determinant;
               return new ModuleYujiDebrisRenderer.FaceMaterial(
                  quad.m_111305_(), ua, ub, u0 - ua * a0 - ub * b0, va, vb, v0 - va * a0 - vb * b0
               );
            }
         }
      }
   }
}
