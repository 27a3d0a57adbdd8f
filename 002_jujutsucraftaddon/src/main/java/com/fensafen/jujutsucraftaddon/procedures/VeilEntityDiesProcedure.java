/*
 * Restores the blocks that veil blocks, curtain blocks and blue ice (Blocks.f_50568_) stand in
 * for, over an ellipsoid around the given point. The ellipsoid's radii come from the
 * "TemporaryVeilsSize" value read from the given entity. At each matching position, the block to
 * restore is named by the "oldblock" string in the persistent data of the block entity found
 * there. Each restore builds that block's default state and copies over the properties it shares
 * by name with the block being replaced. It then captures the old block entity's data, places the
 * new state, and loads the captured data into the new block entity if one exists. A first pass
 * always runs; two more run when the placed block has a block entity, and exceptions from copying
 * properties or loading data are logged through logError without stopping the scan.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModBlocks;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Holds only static members: execute does the scan and the restores, and logError is where every
 * caught exception in it is reported.
 */
public class VeilEntityDiesProcedure {
   /**
    * Passes the message and the throwable to the mod's logger at error level, so the cause's stack
    * trace is kept. Callers carry on after it returns: a failed step is skipped, not retried.
    */
   private static void logError(String message, Throwable throwable) {
      JujutsucraftaddonMod.LOGGER.error(message, throwable);
   }

   // Puts back the block stored under "oldblock" for every veil or curtain block, and every blue ice block with a block entity, inside the veil's ellipsoid.
   public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
      // With no entity there is no size to read, so nothing in the world is touched.
      if (entity == null) {
         return;
      } else {
         // The radius is the stored size times 1.2, truncated toward zero, minus one. A size of 10
         // gives (int)12.0 - 1 = 11, and a size of 5 gives (int)6.0 - 1 = 5. A size of 0 gives -1,
         // and then every loop below runs zero times. The size is the double under
         // "TemporaryVeilsSize" in the "ForgeData" compound of the tag that m_20240_ fills from
         // the entity.
         int _radius = (int)(new Object() {
            public double getValue() {
               CompoundTag dataIndex = new CompoundTag();
               entity.m_20240_(dataIndex);
               return dataIndex.m_128469_("ForgeData").m_128459_("TemporaryVeilsSize");
            }
         }.getValue() * 1.2D) - 1;
         // _radiusY comes from the same expression on a second snapshot of the entity, so it
         // always equals _radius and the region is a sphere. A different vertical extent would
         // need only this expression changed.
         int _radiusY = (int)(new Object() {
            public double getValue() {
               CompoundTag dataIndex = new CompoundTag();
               entity.m_20240_(dataIndex);
               return dataIndex.m_128469_("ForgeData").m_128459_("TemporaryVeilsSize");
            }
         }.getValue() * 1.2D) - 1;

         // The three loops walk the ellipsoid's bounding box with y outermost. Radius 11 visits 23
         // × 23 × 23 = 12167 offsets, and the test below keeps only those inside the ellipsoid.
         for(int cy = -_radiusY; cy <= _radiusY; ++cy) {
            for(int cx = -_radius; cx <= _radius; ++cx) {
               for(int cz = -_radius; cz <= _radius; ++cz) {
                  // Each squared offset is divided by its squared radius and the three ratios are
                  // summed, so the surface is exactly 1. With radius 11, (11,0,0) gives 121/121 =
                  // 1 and is kept, (7,8,0) gives 113/121 ≈ 0.93 and is kept, and (8,8,0) gives
                  // 128/121 ≈ 1.06 and is skipped. A size of 1 gives radius (int)1.2 - 1 = 0. Its
                  // only offset then yields 0.0/0.0 terms, so the sum is NaN, the comparison below
                  // is false and nothing is restored.
                  double distanceSq = (double)(cx * cx) / (double)(_radius * _radius) + (double)(cy * cy) / (double)(_radiusY * _radiusY) + (double)(cz * cz) / (double)(_radius * _radius);
                  if (distanceSq <= 1.0D) {
                     // The position's block is looked up afresh for each of the three checks, so
                     // each check sees what the previous branch left there. A block that is none
                     // of the three kinds is left alone.
                     if (world.m_8055_(BlockPos.m_274561_(x + (double)cx, y + (double)cy, z + (double)cz)).m_60734_() == JujutsucraftaddonModBlocks.VEIL_BLOCK.get()) {
                        BlockPos _bp = BlockPos.m_274561_(x + (double)cx, y + (double)cy, z + (double)cz);
                        BlockState _bs = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(new Object() {
                           public String getValue(LevelAccessor world, BlockPos pos, String tag) {
                              BlockEntity blockEntity = world.m_7702_(pos);
                              // The id is read from the block entity's persistent data, so it must
                              // have been written there before the veil block took this position.
                              // With no block entity the helper returns an empty string instead of
                              // failing.
                              return blockEntity != null ? blockEntity.getPersistentData().m_128461_(tag) : "";
                           }
                        }.getValue(world, BlockPos.m_274561_(x + (double)cx, y + (double)cy, z + (double)cz), "oldblock").toLowerCase(Locale.ENGLISH))).m_49966_();
                        // Property values come from the state being replaced, here the veil block
                        // itself, not from any record of the earlier block. So only values the
                        // veil block carries can pass to the restored block.
                        BlockState _bso = world.m_8055_(_bp);
                        Iterator<Map.Entry<Property<?>, Comparable<?>>> iterator = _bso.m_61148_().entrySet().iterator();
                        while (iterator.hasNext()) {
                           Map.Entry<Property<?>, Comparable<?>> entry = iterator.next();
                           // _property is a raw Property so that m_61124_ accepts
                           // entry.getValue(), whose wildcard type would not compile against a
                           // typed Property<T>. Properties are matched by the m_61708_ value of
                           // the key, because the two blocks have their own property objects. The
                           // null check skips keys the new block has no match for.
                           Property _property = _bs.m_60734_().m_49965_().m_61081_(entry.getKey().m_61708_());
                           // Only when the new state also yields a non-null value for the matched
                           // property is the copy attempted; otherwise that property keeps the
                           // default value.
                           if (_property != null && _bs.m_61143_(_property) != null) {
                              try {
                                 // If m_61124_ throws, the catch logs it, _bs keeps its earlier
                                 // value, and the loop goes on to the next property instead of
                                 // abandoning the restore.
                                 _bs = (BlockState)_bs.m_61124_(_property, entry.getValue());
                              } catch (Exception e) {
                                 // The message names the branch and the position; the caught
                                 // exception goes along as the cause.
                                 logError("Failed to restore VEIL_BLOCK state at " + _bp, e);
                              }
                           }
                        }

                        // The data must be captured before m_7731_ places the new block, because
                        // afterwards the lookup at this position gives the new block's block
                        // entity or none. The capture through m_187480_ happens before m_7651_ is
                        // called on the same object.
                        BlockEntity _be = world.m_7702_(_bp);
                        CompoundTag _bnbt = null;
                        if (_be != null) {
                           _bnbt = _be.m_187480_();
                           _be.m_7651_();
                        }

                        // From here on the position holds the restored block, and the nested
                        // passes and the curtain and blue ice checks below all read this block.
                        world.m_7731_(_bp, _bs, 3);
                        if (_bnbt != null) {
                           // The block entity is looked up again because the placed block may
                           // bring its own or none. When it has none, the captured tag is dropped
                           // without any log entry.
                           _be = world.m_7702_(_bp);
                           if (_be != null) {
                              try {
                                 // A failure here leaves the new block placed with whatever data
                                 // its block entity started with, and the scan goes on.
                                 _be.m_142466_(_bnbt);
                              } catch (Exception e) {
                                 logError("Failed to restore VEIL_BLOCK block entity data at " + _bp, e);
                              }
                           }
                        }

                        // This pass and the next read the state, the "oldblock" tag and the block
                        // entity now at the position, the ones the pass above has just placed. They
                        // run only when that block has a block entity (which got the saved data
                        // back, "oldblock" included); a block without one keeps what was restored
                        // instead of being set to the block of an empty id (air).
                        if (world.m_7702_(BlockPos.m_274561_(x + (double)cx, y + (double)cy, z + (double)cz)) != null) {
                        // The second pass repeats the first with its own locals (_bpx, _bsx,
                        // _bso1, _beS, _bnbtS), all reading the same position again.
                        BlockPos _bpx = BlockPos.m_274561_(x + (double)cx, y + (double)cy, z + (double)cz);
                        BlockState _bsx = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(new Object() {
                           public String getValue(LevelAccessor world, BlockPos pos, String tag) {
                              BlockEntity blockEntity = world.m_7702_(pos);
                              return blockEntity != null ? blockEntity.getPersistentData().m_128461_(tag) : "";
                           }
                        }.getValue(world, BlockPos.m_274561_(x + (double)cx, y + (double)cy, z + (double)cz), "oldblock").toLowerCase(Locale.ENGLISH))).m_49966_();
                        // _bso1 is the block the first pass placed, so any property it shares by
                        // name with the block named now keeps the value the first pass set.
                        BlockState _bso1 = world.m_8055_(_bpx);
                        Iterator<Map.Entry<Property<?>, Comparable<?>>> iterator1 = _bso1.m_61148_().entrySet().iterator();
                        while (iterator1.hasNext()) {
                           Map.Entry<Property<?>, Comparable<?>> entry = iterator1.next();
                           Property _property = _bsx.m_60734_().m_49965_().m_61081_(entry.getKey().m_61708_());
                           if (_property != null && _bsx.m_61143_(_property) != null) {
                              try {
                                 _bsx = (BlockState)_bsx.m_61124_(_property, entry.getValue());
                              } catch (Exception e) {
                                 logError("Failed to restore VEIL_BLOCK state at " + _bpx, e);
                              }
                           }
                        }

                        // The tag captured here comes from the block entity the first pass filled,
                        // so that data passes on to whatever this pass places.
                        BlockEntity _beS = world.m_7702_(_bpx);
                        CompoundTag _bnbtS = null;
                        if (_beS != null) {
                           _bnbtS = _beS.m_187480_();
                           _beS.m_7651_();
                        }

                        // This placement replaces the first pass's block at the same position.
                        world.m_7731_(_bpx, _bsx, 3);
                        if (_bnbtS != null) {
                           _beS = world.m_7702_(_bpx);
                           if (_beS != null) {
                              try {
                                 _beS.m_142466_(_bnbtS);
                              } catch (Exception e) {
                                 logError("Failed to restore VEIL_BLOCK block entity data at " + _bpx, e);
                              }
                           }
                        }

                        // The third pass sits under the same block entity check as the second,
                        // with no check of its own, and repeats the steps on what the second pass
                        // placed.
                        BlockPos _bpxx = BlockPos.m_274561_(x + (double)cx, y + (double)cy, z + (double)cz);
                        BlockState _bsxx = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(new Object() {
                           public String getValue(LevelAccessor world, BlockPos pos, String tag) {
                              BlockEntity blockEntity = world.m_7702_(pos);
                              return blockEntity != null ? blockEntity.getPersistentData().m_128461_(tag) : "";
                           }
                        }.getValue(world, BlockPos.m_274561_(x + (double)cx, y + (double)cy, z + (double)cz), "oldblock").toLowerCase(Locale.ENGLISH))).m_49966_();
                        BlockState _bso2 = world.m_8055_(_bpxx);
                        Iterator<Map.Entry<Property<?>, Comparable<?>>> iterator2 = _bso2.m_61148_().entrySet().iterator();
                        while (iterator2.hasNext()) {
                           Map.Entry<Property<?>, Comparable<?>> entry = iterator2.next();
                           Property _property = _bsxx.m_60734_().m_49965_().m_61081_(entry.getKey().m_61708_());
                           if (_property != null && _bsxx.m_61143_(_property) != null) {
                              try {
                                 _bsxx = (BlockState)_bsxx.m_61124_(_property, entry.getValue());
                              } catch (Exception e) {
                                 logError("Failed to restore VEIL_BLOCK state at " + _bpxx, e);
                              }
                           }
                        }

                        BlockEntity _beSx = world.m_7702_(_bpxx);
                        CompoundTag _bnbtSx = null;
                        if (_beSx != null) {
                           _bnbtSx = _beSx.m_187480_();
                           _beSx.m_7651_();
                        }

                        // This is the veil branch's final placement; the curtain check below reads
                        // the position again.
                        world.m_7731_(_bpxx, _bsxx, 3);
                        if (_bnbtSx != null) {
                           _beSx = world.m_7702_(_bpxx);
                           if (_beSx != null) {
                              try {
                                 _beSx.m_142466_(_bnbtSx);
                              } catch (Exception e) {
                                 logError("Failed to restore VEIL_BLOCK block entity data at " + _bpxx, e);
                              }
                           }
                        }
                        }
                     }

                     // A curtain block gets the same three-pass restore as a veil block, differing
                     // only in its log text. Because the block is read again, a veil restore that
                     // placed a curtain block leads straight into this branch at the same
                     // position.
                     if (world.m_8055_(BlockPos.m_274561_(x + (double)cx, y + (double)cy, z + (double)cz)).m_60734_() == JujutsucraftaddonModBlocks.CURTAIN_BLOCK.get()) {
                        BlockPos _bp = BlockPos.m_274561_(x + (double)cx, y + (double)cy, z + (double)cz);
                        BlockState _bs = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(new Object() {
                           public String getValue(LevelAccessor world, BlockPos pos, String tag) {
                              BlockEntity blockEntity = world.m_7702_(pos);
                              return blockEntity != null ? blockEntity.getPersistentData().m_128461_(tag) : "";
                           }
                        }.getValue(world, BlockPos.m_274561_(x + (double)cx, y + (double)cy, z + (double)cz), "oldblock").toLowerCase(Locale.ENGLISH))).m_49966_();
                        // As in the veil branch, the values come from the curtain block being
                        // replaced, so a property survives only if the curtain block has one of
                        // the same name.
                        BlockState _bso = world.m_8055_(_bp);
                        Iterator<Map.Entry<Property<?>, Comparable<?>>> iterator = _bso.m_61148_().entrySet().iterator();
                        while (iterator.hasNext()) {
                           Map.Entry<Property<?>, Comparable<?>> entry = iterator.next();
                           Property _property = _bs.m_60734_().m_49965_().m_61081_(entry.getKey().m_61708_());
                           if (_property != null && _bs.m_61143_(_property) != null) {
                              try {
                                 _bs = (BlockState)_bs.m_61124_(_property, entry.getValue());
                              } catch (Exception e) {
                                 logError("Failed to restore CURTAIN_BLOCK state at " + _bp, e);
                              }
                           }
                        }

                        // The data is captured before placement and loaded after it, in the same
                        // order and for the same reason as in the veil branch.
                        BlockEntity _be = world.m_7702_(_bp);
                        CompoundTag _bnbt = null;
                        if (_be != null) {
                           _bnbt = _be.m_187480_();
                           _be.m_7651_();
                        }

                        // Once this runs, the position no longer holds a curtain block unless
                        // "oldblock" itself named one.
                        world.m_7731_(_bp, _bs, 3);
                        if (_bnbt != null) {
                           _be = world.m_7702_(_bp);
                           if (_be != null) {
                              try {
                                 _be.m_142466_(_bnbt);
                              } catch (Exception e) {
                                 logError("Failed to restore CURTAIN_BLOCK block entity data at " + _bp, e);
                              }
                           }
                        }

                        // As in the veil branch, the second and third passes run only when the
                        // block just placed has a block entity.
                        if (world.m_7702_(BlockPos.m_274561_(x + (double)cx, y + (double)cy, z + (double)cz)) != null) {
                        BlockPos _bpx = BlockPos.m_274561_(x + (double)cx, y + (double)cy, z + (double)cz);
                        BlockState _bsx = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(new Object() {
                           public String getValue(LevelAccessor world, BlockPos pos, String tag) {
                              BlockEntity blockEntity = world.m_7702_(pos);
                              return blockEntity != null ? blockEntity.getPersistentData().m_128461_(tag) : "";
                           }
                        }.getValue(world, BlockPos.m_274561_(x + (double)cx, y + (double)cy, z + (double)cz), "oldblock").toLowerCase(Locale.ENGLISH))).m_49966_();
                        BlockState _bso1 = world.m_8055_(_bpx);
                        Iterator<Map.Entry<Property<?>, Comparable<?>>> iterator1 = _bso1.m_61148_().entrySet().iterator();
                        while (iterator1.hasNext()) {
                           Map.Entry<Property<?>, Comparable<?>> entry = iterator1.next();
                           Property _property = _bsx.m_60734_().m_49965_().m_61081_(entry.getKey().m_61708_());
                           if (_property != null && _bsx.m_61143_(_property) != null) {
                              try {
                                 _bsx = (BlockState)_bsx.m_61124_(_property, entry.getValue());
                              } catch (Exception e) {
                                 logError("Failed to restore CURTAIN_BLOCK state at " + _bpx, e);
                              }
                           }
                        }

                        BlockEntity _beS = world.m_7702_(_bpx);
                        CompoundTag _bnbtS = null;
                        if (_beS != null) {
                           _bnbtS = _beS.m_187480_();
                           _beS.m_7651_();
                        }

                        // The second curtain placement overwrites the first at the same position.
                        world.m_7731_(_bpx, _bsx, 3);
                        if (_bnbtS != null) {
                           _beS = world.m_7702_(_bpx);
                           if (_beS != null) {
                              try {
                                 _beS.m_142466_(_bnbtS);
                              } catch (Exception e) {
                                 logError("Failed to restore CURTAIN_BLOCK block entity data at " + _bpx, e);
                              }
                           }
                        }

                        // The third curtain pass repeats the steps on what the second placed,
                        // under the same check.
                        BlockPos _bpxx = BlockPos.m_274561_(x + (double)cx, y + (double)cy, z + (double)cz);
                        BlockState _bsxx = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(new Object() {
                           public String getValue(LevelAccessor world, BlockPos pos, String tag) {
                              BlockEntity blockEntity = world.m_7702_(pos);
                              return blockEntity != null ? blockEntity.getPersistentData().m_128461_(tag) : "";
                           }
                        }.getValue(world, BlockPos.m_274561_(x + (double)cx, y + (double)cy, z + (double)cz), "oldblock").toLowerCase(Locale.ENGLISH))).m_49966_();
                        BlockState _bso2 = world.m_8055_(_bpxx);
                        Iterator<Map.Entry<Property<?>, Comparable<?>>> iterator2 = _bso2.m_61148_().entrySet().iterator();
                        while (iterator2.hasNext()) {
                           Map.Entry<Property<?>, Comparable<?>> entry = iterator2.next();
                           Property _property = _bsxx.m_60734_().m_49965_().m_61081_(entry.getKey().m_61708_());
                           if (_property != null && _bsxx.m_61143_(_property) != null) {
                              try {
                                 _bsxx = (BlockState)_bsxx.m_61124_(_property, entry.getValue());
                              } catch (Exception e) {
                                 logError("Failed to restore CURTAIN_BLOCK state at " + _bpxx, e);
                              }
                           }
                        }

                        BlockEntity _beSx = world.m_7702_(_bpxx);
                        CompoundTag _bnbtSx = null;
                        if (_beSx != null) {
                           _bnbtSx = _beSx.m_187480_();
                           _beSx.m_7651_();
                        }

                        // After this the curtain branch ends, and the blue ice check reads the
                        // position again.
                        world.m_7731_(_bpxx, _bsxx, 3);
                        if (_bnbtSx != null) {
                           _beSx = world.m_7702_(_bpxx);
                           if (_beSx != null) {
                              try {
                                 _beSx.m_142466_(_bnbtSx);
                              } catch (Exception e) {
                                 logError("Failed to restore CURTAIN_BLOCK block entity data at " + _bpxx, e);
                              }
                           }
                        }
                        }
                     }

                     // This is the same restore for Blocks.f_50568_, with its own log text. The
                     // state is read again here too, so a block either branch above restored into
                     // this block is processed again. Only blue ice with a block entity (which can
                     // hold "oldblock") is restored; plain blue ice stays instead of being set to
                     // the block of an empty id (air).
                     if (world.m_8055_(BlockPos.m_274561_(x + (double)cx, y + (double)cy, z + (double)cz)).m_60734_() == Blocks.f_50568_ && world.m_7702_(BlockPos.m_274561_(x + (double)cx, y + (double)cy, z + (double)cz)) != null) {
                        // Because the condition above already requires a block entity, the first
                        // pass here always finds one to read "oldblock" from, which is not the
                        // case in the veil and curtain branches.
                        BlockPos _bp = BlockPos.m_274561_(x + (double)cx, y + (double)cy, z + (double)cz);
                        BlockState _bs = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(new Object() {
                           public String getValue(LevelAccessor world, BlockPos pos, String tag) {
                              BlockEntity blockEntity = world.m_7702_(pos);
                              return blockEntity != null ? blockEntity.getPersistentData().m_128461_(tag) : "";
                           }
                        }.getValue(world, BlockPos.m_274561_(x + (double)cx, y + (double)cy, z + (double)cz), "oldblock").toLowerCase(Locale.ENGLISH))).m_49966_();
                        // The values copied come from the blue ice state being replaced.
                        BlockState _bso = world.m_8055_(_bp);
                        Iterator<Map.Entry<Property<?>, Comparable<?>>> iterator = _bso.m_61148_().entrySet().iterator();
                        while (iterator.hasNext()) {
                           Map.Entry<Property<?>, Comparable<?>> entry = iterator.next();
                           Property _property = _bs.m_60734_().m_49965_().m_61081_(entry.getKey().m_61708_());
                           if (_property != null && _bs.m_61143_(_property) != null) {
                              try {
                                 _bs = (BlockState)_bs.m_61124_(_property, entry.getValue());
                              } catch (Exception e) {
                                 logError("Failed to restore BLUE_ICE replacement state at " + _bp, e);
                              }
                           }
                        }

                        // The blue ice block's own data is captured here, so a restored block with
                        // a block entity gets it loaded after placement.
                        BlockEntity _be = world.m_7702_(_bp);
                        CompoundTag _bnbt = null;
                        if (_be != null) {
                           _bnbt = _be.m_187480_();
                           _be.m_7651_();
                        }

                        // After this placement the check below is made again, since the placed
                        // block may lack a block entity.
                        world.m_7731_(_bp, _bs, 3);
                        if (_bnbt != null) {
                           _be = world.m_7702_(_bp);
                           if (_be != null) {
                              try {
                                 _be.m_142466_(_bnbt);
                              } catch (Exception e) {
                                 logError("Failed to restore BLUE_ICE replacement block entity data at " + _bp, e);
                              }
                           }
                        }

                        // Only a placed block with a block entity leads into the second and third
                        // passes.
                        if (world.m_7702_(BlockPos.m_274561_(x + (double)cx, y + (double)cy, z + (double)cz)) != null) {
                        BlockPos _bpx = BlockPos.m_274561_(x + (double)cx, y + (double)cy, z + (double)cz);
                        BlockState _bsx = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(new Object() {
                           public String getValue(LevelAccessor world, BlockPos pos, String tag) {
                              BlockEntity blockEntity = world.m_7702_(pos);
                              return blockEntity != null ? blockEntity.getPersistentData().m_128461_(tag) : "";
                           }
                        }.getValue(world, BlockPos.m_274561_(x + (double)cx, y + (double)cy, z + (double)cz), "oldblock").toLowerCase(Locale.ENGLISH))).m_49966_();
                        BlockState _bso1 = world.m_8055_(_bpx);
                        Iterator<Map.Entry<Property<?>, Comparable<?>>> iterator1 = _bso1.m_61148_().entrySet().iterator();
                        while (iterator1.hasNext()) {
                           Map.Entry<Property<?>, Comparable<?>> entry = iterator1.next();
                           Property _property = _bsx.m_60734_().m_49965_().m_61081_(entry.getKey().m_61708_());
                           if (_property != null && _bsx.m_61143_(_property) != null) {
                              try {
                                 _bsx = (BlockState)_bsx.m_61124_(_property, entry.getValue());
                              } catch (Exception e) {
                                 logError("Failed to restore BLUE_ICE replacement state at " + _bpx, e);
                              }
                           }
                        }

                        BlockEntity _beS = world.m_7702_(_bpx);
                        CompoundTag _bnbtS = null;
                        if (_beS != null) {
                           _bnbtS = _beS.m_187480_();
                           _beS.m_7651_();
                        }

                        // The second blue ice pass places at the same position, overwriting the
                        // first.
                        world.m_7731_(_bpx, _bsx, 3);
                        if (_bnbtS != null) {
                           _beS = world.m_7702_(_bpx);
                           if (_beS != null) {
                              try {
                                 _beS.m_142466_(_bnbtS);
                              } catch (Exception e) {
                                 logError("Failed to restore BLUE_ICE replacement block entity data at " + _bpx, e);
                              }
                           }
                        }

                        // The third pass follows directly, with no check of its own.
                        BlockPos _bpxx = BlockPos.m_274561_(x + (double)cx, y + (double)cy, z + (double)cz);
                        BlockState _bsxx = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(new Object() {
                           public String getValue(LevelAccessor world, BlockPos pos, String tag) {
                              BlockEntity blockEntity = world.m_7702_(pos);
                              return blockEntity != null ? blockEntity.getPersistentData().m_128461_(tag) : "";
                           }
                        }.getValue(world, BlockPos.m_274561_(x + (double)cx, y + (double)cy, z + (double)cz), "oldblock").toLowerCase(Locale.ENGLISH))).m_49966_();
                        BlockState _bso2 = world.m_8055_(_bpxx);
                        Iterator<Map.Entry<Property<?>, Comparable<?>>> iterator2 = _bso2.m_61148_().entrySet().iterator();
                        while (iterator2.hasNext()) {
                           Map.Entry<Property<?>, Comparable<?>> entry = iterator2.next();
                           Property _property = _bsxx.m_60734_().m_49965_().m_61081_(entry.getKey().m_61708_());
                           if (_property != null && _bsxx.m_61143_(_property) != null) {
                              try {
                                 _bsxx = (BlockState)_bsxx.m_61124_(_property, entry.getValue());
                              } catch (Exception e) {
                                 logError("Failed to restore BLUE_ICE replacement state at " + _bpxx, e);
                              }
                           }
                        }

                        BlockEntity _beSx = world.m_7702_(_bpxx);
                        CompoundTag _bnbtSx = null;
                        if (_beSx != null) {
                           _bnbtSx = _beSx.m_187480_();
                           _beSx.m_7651_();
                        }

                        // This is the last placement at this position in the call. The loops then
                        // move to the next offset and never revisit this one.
                        world.m_7731_(_bpxx, _bsxx, 3);
                        if (_bnbtSx != null) {
                           _beSx = world.m_7702_(_bpxx);
                           if (_beSx != null) {
                              try {
                                 // A load failure at this last step is logged and the scan
                                 // continues with the next offset.
                                 _beSx.m_142466_(_bnbtSx);
                              } catch (Exception e) {
                                 logError("Failed to restore BLUE_ICE replacement block entity data at " + _bpxx, e);
                              }
                           }
                        }
                        }
                     }
                  }
               }
            }
         }

      }
   }
}
