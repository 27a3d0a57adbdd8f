/*
 * Spawns one clone of the given entity at (x, y, z) and makes it copy its owner. The single static
 * execute picks one of three branches from the owner's capability data. Owners in the Majima clan
 * get a purple clone in attack mode. Owners whose PlayerCurseTechnique2 is 15 get a plain clone.
 * Everyone else gets a plain clone that switches to attack mode only when PlayerCurseTechnique2 is
 * 100. Each branch then records ownership, copies stats, equipment and ForgeData flags, adds short
 * buffs and hands the clone to the level, doing nothing unless the level is a ServerLevel.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.entity.FakeClonesEntity;
import com.fensafen.jujutsucraftaddon.entity.FakePurpleClonesEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

/**
 * Holds no fields, so nothing carries over from one call to the next; every input arrives through
 * execute's arguments.
 */
public class SpawnFakeCloneProcedure {
   /**
    * The x, y, z point is turned into a block position before spawning. The entity argument is the
    * owner: the clone reads its UUID, display name, attributes, equipment, capabilities and
    * ForgeData.
    */
   public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
      // A null owner ends the call at once, because every branch below reads from it.
      if (entity != null) {
         // Reads the addon's own capability; an entity without it is checked against a new default
         // PlayerVariables instead. This test comes first, so a Majima owner gets the purple clone
         // even when PlayerCurseTechnique2 is 15 or 100.
         if (entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, (Direction)null).orElse(new JujutsucraftaddonModVariables.PlayerVariables()).Clans.equals("Majima")) {
            // If the owner is Majima but the level is not a ServerLevel, nothing spawns and the
            // other branches are not tried, since they sit in the else chain.
            if (world instanceof ServerLevel _level) {
               // Kept so the parameter can be put back once the clone is set up.
               LevelAccessor originalWorld = world;
               // Swaps world for the server's level in the owner's current dimension. Below, that
               // level only supplies the random number for the yaw; the clone is still created in
               // _level, the level that was passed in, even if the owner stands in another
               // dimension.
               world = _level.m_7654_().m_129880_(entity.m_9236_().m_46472_());
               // If the server has no level for that dimension, the call returns before anything
               // is created.
               if (world == null) {
                  return;
               }

               Entity entitytospawn = null;
               // Creates the clone from the PURPLE_CLONES registry entry at the block position, as
               // MOB_SUMMONED, with no starting tag and no callback. Later casts to
               // FakePurpleClonesEntity assume this entry builds that class; any other class would
               // throw ClassCastException.
               entitytospawn = ((EntityType)JujutsucraftaddonModEntities.PURPLE_CLONES.get()).m_262451_(_level, (CompoundTag)null, null, BlockPos.m_274561_(x, y, z), MobSpawnType.MOB_SUMMONED, false, false);
               // A null result means creation failed, and all setup is skipped. On success,
               // ATTACK_MODE is first set to true through the clone's synced entity data.
               if (entitytospawn != null) {
                  ((FakePurpleClonesEntity)entitytospawn).m_20088_().m_135381_(FakePurpleClonesEntity.ATTACK_MODE, true);
                  // Random yaw: a float in [0, 1) times 360 gives a facing in [0, 360) degrees;
                  // for example 0.25 gives 90.
                  entitytospawn.m_146922_(world.m_213780_().m_188501_() * 360.0F);
                  // First tag round trip: the clone is written into an empty tag, OWNER_UUID is
                  // put into the tag's ForgeData compound as the owner's UUID text, and the tag is
                  // loaded back into the clone.
                  CompoundTag forgeData = new CompoundTag();
                  entitytospawn.m_20240_(forgeData);
                  forgeData.m_128469_("ForgeData").m_128359_("OWNER_UUID", entity.m_20149_());
                  entitytospawn.m_20258_(forgeData);
                  // Second round trip: here Owner is put at the top level of the tag, beside
                  // ForgeData rather than inside it, and loaded back along with the clone's other
                  // saved fields.
                  CompoundTag compoundtag = new CompoundTag();
                  entitytospawn.m_20240_(compoundtag);
                  compoundtag.m_128359_("Owner", entity.m_20149_());
                  entitytospawn.m_20258_(compoundtag);
                  ((FakePurpleClonesEntity)entitytospawn).m_21816_(entity.m_20148_());
                  // Before this, the owner's UUID object is given to the clone through the
                  // FakePurpleClonesEntity cast. Here the same UUID as text is also stored as
                  // Owner in persistent data.
                  entitytospawn.getPersistentData().m_128359_("Owner", entity.m_20149_());
                  // The name is the owner's display text plus " §0Majima Clone". § starts a
                  // Minecraft formatting code and 0 picks black, so an owner shown as Steve gives
                  // "Steve " followed by a black "Majima Clone".
                  entitytospawn.m_6593_(Component.m_237113_(entity.m_5446_().getString() + " §0Majima Clone"));
                  // Attribute copy pattern used seven times: only if the clone has the attribute
                  // is its base value set. It takes the owner's base value, or 0.0 when the owner
                  // is not living or lacks the attribute. Only base values move, so modifiers on
                  // the owner, from gear or effects, are not carried over.
                  if (entitytospawn instanceof LivingEntity) {
                     LivingEntity _entity = (LivingEntity)entitytospawn;
                     if (_entity.m_21204_().m_22171_(Attributes.f_22282_)) {
                        AttributeInstance _attribute = _entity.m_21051_(Attributes.f_22282_);
                        if (_attribute != null) {
                           _attribute.m_22100_(entity instanceof LivingEntity && ((LivingEntity)entity).m_21204_().m_22171_(Attributes.f_22282_) && ((LivingEntity)entity).m_21051_(Attributes.f_22282_) != null ? ((LivingEntity)entity).m_21051_(Attributes.f_22282_).m_22115_() : 0.0);
                        }
                     }
                  }

                  // Same copy rule for Attributes.f_22284_; each block checks the cast again on
                  // its own.
                  if (entitytospawn instanceof LivingEntity) {
                     LivingEntity _entity = (LivingEntity)entitytospawn;
                     if (_entity.m_21204_().m_22171_(Attributes.f_22284_)) {
                        AttributeInstance _attribute = _entity.m_21051_(Attributes.f_22284_);
                        if (_attribute != null) {
                           _attribute.m_22100_(entity instanceof LivingEntity && ((LivingEntity)entity).m_21204_().m_22171_(Attributes.f_22284_) && ((LivingEntity)entity).m_21051_(Attributes.f_22284_) != null ? ((LivingEntity)entity).m_21051_(Attributes.f_22284_).m_22115_() : 0.0);
                        }
                     }
                  }

                  // Same copy rule for Attributes.f_22285_.
                  if (entitytospawn instanceof LivingEntity) {
                     LivingEntity _entity = (LivingEntity)entitytospawn;
                     if (_entity.m_21204_().m_22171_(Attributes.f_22285_)) {
                        AttributeInstance _attribute = _entity.m_21051_(Attributes.f_22285_);
                        if (_attribute != null) {
                           _attribute.m_22100_(entity instanceof LivingEntity && ((LivingEntity)entity).m_21204_().m_22171_(Attributes.f_22285_) && ((LivingEntity)entity).m_21051_(Attributes.f_22285_) != null ? ((LivingEntity)entity).m_21051_(Attributes.f_22285_).m_22115_() : 0.0);
                        }
                     }
                  }

                  // Same copy rule for Attributes.f_22281_.
                  if (entitytospawn instanceof LivingEntity) {
                     LivingEntity _entity = (LivingEntity)entitytospawn;
                     if (_entity.m_21204_().m_22171_(Attributes.f_22281_)) {
                        AttributeInstance _attribute = _entity.m_21051_(Attributes.f_22281_);
                        if (_attribute != null) {
                           _attribute.m_22100_(entity instanceof LivingEntity && ((LivingEntity)entity).m_21204_().m_22171_(Attributes.f_22281_) && ((LivingEntity)entity).m_21051_(Attributes.f_22281_) != null ? ((LivingEntity)entity).m_21051_(Attributes.f_22281_).m_22115_() : 0.0);
                        }
                     }
                  }

                  // Unlike the others, Attributes.f_22276_ is scaled: the owner's base value times
                  // 60. A base of 20 gives the clone 1200; an owner without it gives 0.0.
                  if (entitytospawn instanceof LivingEntity) {
                     LivingEntity _entity = (LivingEntity)entitytospawn;
                     if (_entity.m_21204_().m_22171_(Attributes.f_22276_)) {
                        AttributeInstance _attribute = _entity.m_21051_(Attributes.f_22276_);
                        if (_attribute != null) {
                           _attribute.m_22100_(entity instanceof LivingEntity && ((LivingEntity)entity).m_21204_().m_22171_(Attributes.f_22276_) && ((LivingEntity)entity).m_21051_(Attributes.f_22276_) != null ? ((LivingEntity)entity).m_21051_(Attributes.f_22276_).m_22115_() * 60.0 : 0.0);
                        }
                     }
                  }

                  // Attributes.f_22277_ is not copied but fixed at 256 for every clone, whatever
                  // the owner's value.
                  if (entitytospawn instanceof LivingEntity) {
                     LivingEntity _entity = (LivingEntity)entitytospawn;
                     if (_entity.m_21204_().m_22171_(Attributes.f_22277_)) {
                        AttributeInstance _attribute = _entity.m_21051_(Attributes.f_22277_);
                        if (_attribute != null) {
                           _attribute.m_22100_(256.0);
                        }
                     }
                  }

                  // Same copy rule for Attributes.f_22278_.
                  if (entitytospawn instanceof LivingEntity) {
                     LivingEntity _entity = (LivingEntity)entitytospawn;
                     if (_entity.m_21204_().m_22171_(Attributes.f_22278_)) {
                        AttributeInstance _attribute = _entity.m_21051_(Attributes.f_22278_);
                        if (_attribute != null) {
                           _attribute.m_22100_(entity instanceof LivingEntity && ((LivingEntity)entity).m_21204_().m_22171_(Attributes.f_22278_) && ((LivingEntity)entity).m_21051_(Attributes.f_22278_) != null ? ((LivingEntity)entity).m_21051_(Attributes.f_22278_).m_22115_() : 0.0);
                        }
                     }
                  }

                  // Health is set to the clone's max health after the attribute blocks, so it
                  // starts full at the new maximum, for example 1200 of 1200. Moving this above
                  // the f_22276_ block would leave the clone at its old maximum.
                  if (entitytospawn instanceof LivingEntity) {
                     LivingEntity _entity = (LivingEntity)entitytospawn;
                     _entity.m_21153_(entitytospawn instanceof LivingEntity ? ((LivingEntity)entitytospawn).m_21233_() : -1.0F);
                  }

                  // Shared by the main hand step below; it always holds a fresh copy, never the
                  // owner's own stack.
                  ItemStack _setstack;
                  if (entitytospawn instanceof LivingEntity) {
                     LivingEntity _entity = (LivingEntity)entitytospawn;
                     // Copies the owner's main hand stack and forces the count to 1, so an owner
                     // holding 64 items leaves the clone with 1 and the owner's stack unchanged. A
                     // non-living owner gives a copy of the empty stack.
                     _setstack = (entity instanceof LivingEntity ? ((LivingEntity)entity).m_21205_() : ItemStack.f_41583_).m_41777_();
                     _setstack.m_41764_(1);
                     _entity.m_21008_(InteractionHand.MAIN_HAND, _setstack);
                     // A Player clone's inventory is marked changed so the new hand item is picked
                     // up.
                     if (_entity instanceof Player) {
                        Player _player = (Player)_entity;
                        _player.m_150109_().m_6596_();
                     }
                  }

                  // Armor is copied piece by piece. A Player clone gets it in armor list index 0
                  // (feet), a non-player living clone in the FEET equipment slot. Each piece is a
                  // copy, so damage to the clone's gear leaves the owner's untouched.
                  if (entitytospawn instanceof Player) {
                     Player _player = (Player)entitytospawn;
                     _player.m_150109_().f_35975_.set(0, entity instanceof LivingEntity ? ((LivingEntity)entity).m_6844_(EquipmentSlot.FEET).m_41777_() : ItemStack.f_41583_);
                     _player.m_150109_().m_6596_();
                  } else if (entitytospawn instanceof LivingEntity) {
                     LivingEntity _entity = (LivingEntity)entitytospawn;
                     _entity.m_8061_(EquipmentSlot.FEET, entity instanceof LivingEntity ? ((LivingEntity)entity).m_6844_(EquipmentSlot.FEET).m_41777_() : ItemStack.f_41583_);
                  }

                  // Armor list index 1 is the legs slot; non-player clones use EquipmentSlot.LEGS.
                  if (entitytospawn instanceof Player) {
                     Player _player = (Player)entitytospawn;
                     _player.m_150109_().f_35975_.set(1, entity instanceof LivingEntity ? ((LivingEntity)entity).m_6844_(EquipmentSlot.LEGS).m_41777_() : ItemStack.f_41583_);
                     _player.m_150109_().m_6596_();
                  } else if (entitytospawn instanceof LivingEntity) {
                     LivingEntity _entity = (LivingEntity)entitytospawn;
                     _entity.m_8061_(EquipmentSlot.LEGS, entity instanceof LivingEntity ? ((LivingEntity)entity).m_6844_(EquipmentSlot.LEGS).m_41777_() : ItemStack.f_41583_);
                  }

                  // Armor list index 2 is the chest slot; non-player clones use
                  // EquipmentSlot.CHEST.
                  if (entitytospawn instanceof Player) {
                     Player _player = (Player)entitytospawn;
                     _player.m_150109_().f_35975_.set(2, entity instanceof LivingEntity ? ((LivingEntity)entity).m_6844_(EquipmentSlot.CHEST).m_41777_() : ItemStack.f_41583_);
                     _player.m_150109_().m_6596_();
                  } else if (entitytospawn instanceof LivingEntity) {
                     LivingEntity _entity = (LivingEntity)entitytospawn;
                     _entity.m_8061_(EquipmentSlot.CHEST, entity instanceof LivingEntity ? ((LivingEntity)entity).m_6844_(EquipmentSlot.CHEST).m_41777_() : ItemStack.f_41583_);
                  }

                  // Armor list index 3 is the head slot, the last of the four pieces copied.
                  if (entitytospawn instanceof Player) {
                     Player _player = (Player)entitytospawn;
                     _player.m_150109_().f_35975_.set(3, entity instanceof LivingEntity ? ((LivingEntity)entity).m_6844_(EquipmentSlot.HEAD).m_41777_() : ItemStack.f_41583_);
                     _player.m_150109_().m_6596_();
                  } else if (entitytospawn instanceof LivingEntity) {
                     LivingEntity _entity = (LivingEntity)entitytospawn;
                     _entity.m_8061_(EquipmentSlot.HEAD, entity instanceof LivingEntity ? ((LivingEntity)entity).m_6844_(EquipmentSlot.HEAD).m_41777_() : ItemStack.f_41583_);
                  }

                  // MobEffects.f_19601_ for 60 ticks (3 seconds at 20 ticks a second) at amplifier
                  // 245, that is level 246. The last two false arguments make it non-ambient with
                  // no particles. Like the next two, it is added only when the clone's level is
                  // not client side.
                  if (entitytospawn instanceof LivingEntity && !((LivingEntity)entitytospawn).m_9236_().m_5776_()) {
                     ((LivingEntity)entitytospawn).m_7292_(new MobEffectInstance(MobEffects.f_19601_, 60, 245, false, false));
                  }

                  // MobEffects.f_19605_ with the same 60 ticks, amplifier 245 and hidden
                  // particles.
                  if (entitytospawn instanceof LivingEntity && !((LivingEntity)entitytospawn).m_9236_().m_5776_()) {
                     ((LivingEntity)entitytospawn).m_7292_(new MobEffectInstance(MobEffects.f_19605_, 60, 245, false, false));
                  }

                  // PHYSICAL_GIFTED_EFFECT at amplifier 1 with duration -1, which the effect
                  // system treats as never running out. Only the Majima branch grants it.
                  if (entitytospawn instanceof LivingEntity && !((LivingEntity)entitytospawn).m_9236_().m_5776_()) {
                     ((LivingEntity)entitytospawn).m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.PHYSICAL_GIFTED_EFFECT.get(), -1, 1, false, false));
                  }

                  // friend_num is read from the owner through an anonymous helper that writes the
                  // owner into a new tag and reads ForgeData from it. A missing key reads as 0.0.
                  // The value then goes into the clone through the same write, edit and load round
                  // trip.
                  CompoundTag forgeData2 = new CompoundTag();
                  entitytospawn.m_20240_(forgeData2);
                  forgeData2.m_128469_("ForgeData").m_128347_("friend_num", (new Object() {
                     public double getValue() {
                        CompoundTag $_dataholder = new CompoundTag();
                        entity.m_20240_($_dataholder);
                        return $_dataholder.m_128469_("ForgeData").m_128459_("friend_num");
                     }
                  }).getValue());
                  entitytospawn.m_20258_(forgeData2);
                  // friend_num2 on the clone is filled from the owner's friend_num key, the same
                  // source as above, so both clone keys end up equal.
                  CompoundTag forgeData3 = new CompoundTag();
                  entitytospawn.m_20240_(forgeData3);
                  forgeData3.m_128469_("ForgeData").m_128347_("friend_num2", (new Object() {
                     public double getValue() {
                        CompoundTag $_dataholder = new CompoundTag();
                        entity.m_20240_($_dataholder);
                        return $_dataholder.m_128469_("ForgeData").m_128459_("friend_num");
                     }
                  }).getValue());
                  entitytospawn.m_20258_(forgeData3);
                  // Tagged takes the owner's PlayerCurseTechnique from the base mod's capability.
                  // An owner without that capability yields the value from a new default
                  // PlayerVariables.
                  CompoundTag forgeData4 = new CompoundTag();
                  entitytospawn.m_20240_(forgeData4);
                  forgeData4.m_128469_("ForgeData").m_128347_("Tagged", entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, (Direction)null).orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique);
                  entitytospawn.m_20258_(forgeData4);
                  // Tagged, Owner and OWNER_UUID are written again straight into persistent data,
                  // without a tag round trip.
                  entitytospawn.getPersistentData().m_128347_("Tagged", entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, (Direction)null).orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique);
                  entitytospawn.getPersistentData().m_128359_("Owner", entity.m_20149_());
                  entitytospawn.getPersistentData().m_128359_("OWNER_UUID", entity.m_20149_());
                  // Taming happens only when the clone is a TamableAnimal and the owner is a
                  // Player; a non-player owner leaves the clone untamed.
                  if (entitytospawn instanceof TamableAnimal) {
                     TamableAnimal _toTame = (TamableAnimal)entitytospawn;
                     if (entity instanceof Player) {
                        Player _owner = (Player)entity;
                        _toTame.m_21828_(_owner);
                     }
                  }

                  // UseCursedTechnique is always set true, whatever the owner has.
                  CompoundTag forgeData5 = new CompoundTag();
                  entitytospawn.m_20240_(forgeData5);
                  forgeData5.m_128469_("ForgeData").m_128379_("UseCursedTechnique", true);
                  entitytospawn.m_20258_(forgeData5);
                  // JujutsuSorcerer is copied from the owner's ForgeData; a missing key gives
                  // false.
                  CompoundTag forgeData6 = new CompoundTag();
                  entitytospawn.m_20240_(forgeData6);
                  forgeData6.m_128469_("ForgeData").m_128379_("JujutsuSorcerer", (new Object() {
                     public boolean getValue() {
                        CompoundTag $_dataholder = new CompoundTag();
                        entity.m_20240_($_dataholder);
                        return $_dataholder.m_128469_("ForgeData").m_128471_("JujutsuSorcerer");
                     }
                  }).getValue());
                  entitytospawn.m_20258_(forgeData6);
                  // CursedSpirit is copied the same way, false when the owner lacks it.
                  CompoundTag forgeData7 = new CompoundTag();
                  entitytospawn.m_20240_(forgeData7);
                  forgeData7.m_128469_("ForgeData").m_128379_("CursedSpirit", (new Object() {
                     public boolean getValue() {
                        CompoundTag $_dataholder = new CompoundTag();
                        entity.m_20240_($_dataholder);
                        return $_dataholder.m_128469_("ForgeData").m_128471_("CursedSpirit");
                     }
                  }).getValue());
                  entitytospawn.m_20258_(forgeData7);
                  // CurseUser is the last flag copied; again false when missing.
                  CompoundTag forgeData8 = new CompoundTag();
                  entitytospawn.m_20240_(forgeData8);
                  forgeData8.m_128469_("ForgeData").m_128379_("CurseUser", (new Object() {
                     public boolean getValue() {
                        CompoundTag $_dataholder = new CompoundTag();
                        entity.m_20240_($_dataholder);
                        return $_dataholder.m_128469_("ForgeData").m_128471_("CurseUser");
                     }
                  }).getValue());
                  entitytospawn.m_20258_(forgeData8);
                  // Last step: the configured clone is handed to _level, after every setting above
                  // has been applied.
                  _level.m_7967_(entitytospawn);
               }

               // Puts the parameter back to the passed-in level. The change was local to this
               // call, so callers never saw it.
               world = originalWorld;
            }
         } else if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, (Direction)null).orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 15.0) {
            // Reached only for non-Majima owners whose base mod PlayerCurseTechnique2 is exactly
            // 15.0. It spawns FAKE_CLONES and never sets ATTACK_MODE. A non-ServerLevel skips this
            // branch and the fallback too.
            if (world instanceof ServerLevel) {
               ServerLevel _level = (ServerLevel)world;
               // Saved for the restore at the end of this branch.
               LevelAccessor originalWorld = world;
               // As in the Majima branch, the owner's dimension level only supplies the yaw;
               // creation still goes through _level.
               world = _level.m_7654_().m_129880_(entity.m_9236_().m_46472_());
               // No level for the owner's dimension means an early return with no clone.
               if (world == null) {
                  return;
               }

               Entity entitytospawn = null;
               // Creates from FAKE_CLONES; the later owner UUID cast assumes the result is a
               // FakeClonesEntity.
               entitytospawn = ((EntityType)JujutsucraftaddonModEntities.FAKE_CLONES.get()).m_262451_(_level, (CompoundTag)null, null, BlockPos.m_274561_(x, y, z), MobSpawnType.MOB_SUMMONED, false, false);
               // Setup runs only when creation succeeded.
               if (entitytospawn != null) {
                  // Random yaw in [0, 360) degrees, as before.
                  entitytospawn.m_146922_(world.m_213780_().m_188501_() * 360.0F);
                  // OWNER_UUID goes into ForgeData by the write, edit and load round trip.
                  CompoundTag forgeData = new CompoundTag();
                  entitytospawn.m_20240_(forgeData);
                  forgeData.m_128469_("ForgeData").m_128359_("OWNER_UUID", entity.m_20149_());
                  entitytospawn.m_20258_(forgeData);
                  // Top-level Owner key, again by round trip.
                  CompoundTag compoundtag = new CompoundTag();
                  entitytospawn.m_20240_(compoundtag);
                  compoundtag.m_128359_("Owner", entity.m_20149_());
                  entitytospawn.m_20258_(compoundtag);
                  ((FakeClonesEntity)entitytospawn).m_21816_(entity.m_20148_());
                  // After the FakeClonesEntity cast passes the owner's UUID, Owner is also stored
                  // as text in persistent data.
                  entitytospawn.getPersistentData().m_128359_("Owner", entity.m_20149_());
                  // The name is just the owner's display text, with no suffix and no color code.
                  entitytospawn.m_6593_(Component.m_237113_(entity.m_5446_().getString()));
                  // The seven attribute blocks from here on follow the Majima branch: base values
                  // copied, 0.0 when the owner lacks them.
                  if (entitytospawn instanceof LivingEntity) {
                     LivingEntity _entity = (LivingEntity)entitytospawn;
                     if (_entity.m_21204_().m_22171_(Attributes.f_22282_)) {
                        AttributeInstance _attribute = _entity.m_21051_(Attributes.f_22282_);
                        if (_attribute != null) {
                           _attribute.m_22100_(entity instanceof LivingEntity && ((LivingEntity)entity).m_21204_().m_22171_(Attributes.f_22282_) && ((LivingEntity)entity).m_21051_(Attributes.f_22282_) != null ? ((LivingEntity)entity).m_21051_(Attributes.f_22282_).m_22115_() : 0.0);
                        }
                     }
                  }

                  // Attributes.f_22284_ copy.
                  if (entitytospawn instanceof LivingEntity) {
                     LivingEntity _entity = (LivingEntity)entitytospawn;
                     if (_entity.m_21204_().m_22171_(Attributes.f_22284_)) {
                        AttributeInstance _attribute = _entity.m_21051_(Attributes.f_22284_);
                        if (_attribute != null) {
                           _attribute.m_22100_(entity instanceof LivingEntity && ((LivingEntity)entity).m_21204_().m_22171_(Attributes.f_22284_) && ((LivingEntity)entity).m_21051_(Attributes.f_22284_) != null ? ((LivingEntity)entity).m_21051_(Attributes.f_22284_).m_22115_() : 0.0);
                        }
                     }
                  }

                  // Attributes.f_22285_ copy.
                  if (entitytospawn instanceof LivingEntity) {
                     LivingEntity _entity = (LivingEntity)entitytospawn;
                     if (_entity.m_21204_().m_22171_(Attributes.f_22285_)) {
                        AttributeInstance _attribute = _entity.m_21051_(Attributes.f_22285_);
                        if (_attribute != null) {
                           _attribute.m_22100_(entity instanceof LivingEntity && ((LivingEntity)entity).m_21204_().m_22171_(Attributes.f_22285_) && ((LivingEntity)entity).m_21051_(Attributes.f_22285_) != null ? ((LivingEntity)entity).m_21051_(Attributes.f_22285_).m_22115_() : 0.0);
                        }
                     }
                  }

                  // Attributes.f_22281_ copy.
                  if (entitytospawn instanceof LivingEntity) {
                     LivingEntity _entity = (LivingEntity)entitytospawn;
                     if (_entity.m_21204_().m_22171_(Attributes.f_22281_)) {
                        AttributeInstance _attribute = _entity.m_21051_(Attributes.f_22281_);
                        if (_attribute != null) {
                           _attribute.m_22100_(entity instanceof LivingEntity && ((LivingEntity)entity).m_21204_().m_22171_(Attributes.f_22281_) && ((LivingEntity)entity).m_21051_(Attributes.f_22281_) != null ? ((LivingEntity)entity).m_21051_(Attributes.f_22281_).m_22115_() : 0.0);
                        }
                     }
                  }

                  // Attributes.f_22276_ is again the owner's base times 60; a base of 20 gives
                  // 1200.
                  if (entitytospawn instanceof LivingEntity) {
                     LivingEntity _entity = (LivingEntity)entitytospawn;
                     if (_entity.m_21204_().m_22171_(Attributes.f_22276_)) {
                        AttributeInstance _attribute = _entity.m_21051_(Attributes.f_22276_);
                        if (_attribute != null) {
                           _attribute.m_22100_(entity instanceof LivingEntity && ((LivingEntity)entity).m_21204_().m_22171_(Attributes.f_22276_) && ((LivingEntity)entity).m_21051_(Attributes.f_22276_) != null ? ((LivingEntity)entity).m_21051_(Attributes.f_22276_).m_22115_() * 60.0 : 0.0);
                        }
                     }
                  }

                  // Attributes.f_22277_ is fixed at 256.
                  if (entitytospawn instanceof LivingEntity) {
                     LivingEntity _entity = (LivingEntity)entitytospawn;
                     if (_entity.m_21204_().m_22171_(Attributes.f_22277_)) {
                        AttributeInstance _attribute = _entity.m_21051_(Attributes.f_22277_);
                        if (_attribute != null) {
                           _attribute.m_22100_(256.0);
                        }
                     }
                  }

                  // Attributes.f_22278_ copy.
                  if (entitytospawn instanceof LivingEntity) {
                     LivingEntity _entity = (LivingEntity)entitytospawn;
                     if (_entity.m_21204_().m_22171_(Attributes.f_22278_)) {
                        AttributeInstance _attribute = _entity.m_21051_(Attributes.f_22278_);
                        if (_attribute != null) {
                           _attribute.m_22100_(entity instanceof LivingEntity && ((LivingEntity)entity).m_21204_().m_22171_(Attributes.f_22278_) && ((LivingEntity)entity).m_21051_(Attributes.f_22278_) != null ? ((LivingEntity)entity).m_21051_(Attributes.f_22278_).m_22115_() : 0.0);
                        }
                     }
                  }

                  // Runs after the attribute blocks so the clone starts at full health under its
                  // raised maximum.
                  if (entitytospawn instanceof LivingEntity) {
                     LivingEntity _entity = (LivingEntity)entitytospawn;
                     _entity.m_21153_(entitytospawn instanceof LivingEntity ? ((LivingEntity)entitytospawn).m_21233_() : -1.0F);
                  }

                  // Holds the single-item main hand copy made next.
                  ItemStack _setstack;
                  // Owner's main hand stack, copied with count forced to 1; a non-living owner
                  // gives an empty copy.
                  if (entitytospawn instanceof LivingEntity) {
                     LivingEntity _entity = (LivingEntity)entitytospawn;
                     _setstack = (entity instanceof LivingEntity ? ((LivingEntity)entity).m_21205_() : ItemStack.f_41583_).m_41777_();
                     _setstack.m_41764_(1);
                     _entity.m_21008_(InteractionHand.MAIN_HAND, _setstack);
                     // A Player clone's inventory is marked changed after the hand item is set.
                     if (_entity instanceof Player) {
                        Player _player = (Player)_entity;
                        _player.m_150109_().m_6596_();
                     }
                  }

                  // Feet armor: list index 0 for a Player clone, EquipmentSlot.FEET otherwise.
                  if (entitytospawn instanceof Player) {
                     Player _player = (Player)entitytospawn;
                     _player.m_150109_().f_35975_.set(0, entity instanceof LivingEntity ? ((LivingEntity)entity).m_6844_(EquipmentSlot.FEET).m_41777_() : ItemStack.f_41583_);
                     _player.m_150109_().m_6596_();
                  } else if (entitytospawn instanceof LivingEntity) {
                     LivingEntity _entity = (LivingEntity)entitytospawn;
                     _entity.m_8061_(EquipmentSlot.FEET, entity instanceof LivingEntity ? ((LivingEntity)entity).m_6844_(EquipmentSlot.FEET).m_41777_() : ItemStack.f_41583_);
                  }

                  // Leg armor: list index 1 or EquipmentSlot.LEGS.
                  if (entitytospawn instanceof Player) {
                     Player _player = (Player)entitytospawn;
                     _player.m_150109_().f_35975_.set(1, entity instanceof LivingEntity ? ((LivingEntity)entity).m_6844_(EquipmentSlot.LEGS).m_41777_() : ItemStack.f_41583_);
                     _player.m_150109_().m_6596_();
                  } else if (entitytospawn instanceof LivingEntity) {
                     LivingEntity _entity = (LivingEntity)entitytospawn;
                     _entity.m_8061_(EquipmentSlot.LEGS, entity instanceof LivingEntity ? ((LivingEntity)entity).m_6844_(EquipmentSlot.LEGS).m_41777_() : ItemStack.f_41583_);
                  }

                  // Chest armor: list index 2 or EquipmentSlot.CHEST.
                  if (entitytospawn instanceof Player) {
                     Player _player = (Player)entitytospawn;
                     _player.m_150109_().f_35975_.set(2, entity instanceof LivingEntity ? ((LivingEntity)entity).m_6844_(EquipmentSlot.CHEST).m_41777_() : ItemStack.f_41583_);
                     _player.m_150109_().m_6596_();
                  } else if (entitytospawn instanceof LivingEntity) {
                     LivingEntity _entity = (LivingEntity)entitytospawn;
                     _entity.m_8061_(EquipmentSlot.CHEST, entity instanceof LivingEntity ? ((LivingEntity)entity).m_6844_(EquipmentSlot.CHEST).m_41777_() : ItemStack.f_41583_);
                  }

                  // Head armor: list index 3 or EquipmentSlot.HEAD.
                  if (entitytospawn instanceof Player) {
                     Player _player = (Player)entitytospawn;
                     _player.m_150109_().f_35975_.set(3, entity instanceof LivingEntity ? ((LivingEntity)entity).m_6844_(EquipmentSlot.HEAD).m_41777_() : ItemStack.f_41583_);
                     _player.m_150109_().m_6596_();
                  } else if (entitytospawn instanceof LivingEntity) {
                     LivingEntity _entity = (LivingEntity)entitytospawn;
                     _entity.m_8061_(EquipmentSlot.HEAD, entity instanceof LivingEntity ? ((LivingEntity)entity).m_6844_(EquipmentSlot.HEAD).m_41777_() : ItemStack.f_41583_);
                  }

                  // Same 60-tick, amplifier 245 MobEffects.f_19601_ as the Majima branch, but the
                  // last argument is true here, so particles show.
                  if (entitytospawn instanceof LivingEntity && !((LivingEntity)entitytospawn).m_9236_().m_5776_()) {
                     ((LivingEntity)entitytospawn).m_7292_(new MobEffectInstance(MobEffects.f_19601_, 60, 245, false, true));
                  }

                  // MobEffects.f_19605_, also with particles shown. This branch adds no
                  // PHYSICAL_GIFTED_EFFECT.
                  if (entitytospawn instanceof LivingEntity && !((LivingEntity)entitytospawn).m_9236_().m_5776_()) {
                     ((LivingEntity)entitytospawn).m_7292_(new MobEffectInstance(MobEffects.f_19605_, 60, 245, false, true));
                  }

                  // friend_num is copied from the owner's ForgeData, 0.0 if missing.
                  CompoundTag forgeData2 = new CompoundTag();
                  entitytospawn.m_20240_(forgeData2);
                  forgeData2.m_128469_("ForgeData").m_128347_("friend_num", (new Object() {
                     public double getValue() {
                        CompoundTag $_dataholder = new CompoundTag();
                        entity.m_20240_($_dataholder);
                        return $_dataholder.m_128469_("ForgeData").m_128459_("friend_num");
                     }
                  }).getValue());
                  entitytospawn.m_20258_(forgeData2);
                  // friend_num2 again comes from the owner's friend_num key.
                  CompoundTag forgeData3 = new CompoundTag();
                  entitytospawn.m_20240_(forgeData3);
                  forgeData3.m_128469_("ForgeData").m_128347_("friend_num2", (new Object() {
                     public double getValue() {
                        CompoundTag $_dataholder = new CompoundTag();
                        entity.m_20240_($_dataholder);
                        return $_dataholder.m_128469_("ForgeData").m_128459_("friend_num");
                     }
                  }).getValue());
                  entitytospawn.m_20258_(forgeData3);
                  // Tagged takes the owner's base mod PlayerCurseTechnique.
                  CompoundTag forgeData4 = new CompoundTag();
                  entitytospawn.m_20240_(forgeData4);
                  forgeData4.m_128469_("ForgeData").m_128347_("Tagged", entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, (Direction)null).orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique);
                  entitytospawn.m_20258_(forgeData4);
                  // Tagged, Owner and OWNER_UUID are also put straight into persistent data.
                  entitytospawn.getPersistentData().m_128347_("Tagged", entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, (Direction)null).orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique);
                  entitytospawn.getPersistentData().m_128359_("Owner", entity.m_20149_());
                  entitytospawn.getPersistentData().m_128359_("OWNER_UUID", entity.m_20149_());
                  // Tamed only when a TamableAnimal clone has a Player owner.
                  if (entitytospawn instanceof TamableAnimal) {
                     TamableAnimal _toTame = (TamableAnimal)entitytospawn;
                     if (entity instanceof Player) {
                        Player _owner = (Player)entity;
                        _toTame.m_21828_(_owner);
                     }
                  }

                  // UseCursedTechnique is forced true.
                  CompoundTag forgeData5 = new CompoundTag();
                  entitytospawn.m_20240_(forgeData5);
                  forgeData5.m_128469_("ForgeData").m_128379_("UseCursedTechnique", true);
                  entitytospawn.m_20258_(forgeData5);
                  // JujutsuSorcerer is copied, false if absent.
                  CompoundTag forgeData6 = new CompoundTag();
                  entitytospawn.m_20240_(forgeData6);
                  forgeData6.m_128469_("ForgeData").m_128379_("JujutsuSorcerer", (new Object() {
                     public boolean getValue() {
                        CompoundTag $_dataholder = new CompoundTag();
                        entity.m_20240_($_dataholder);
                        return $_dataholder.m_128469_("ForgeData").m_128471_("JujutsuSorcerer");
                     }
                  }).getValue());
                  entitytospawn.m_20258_(forgeData6);
                  // CursedSpirit is copied, false if absent.
                  CompoundTag forgeData7 = new CompoundTag();
                  entitytospawn.m_20240_(forgeData7);
                  forgeData7.m_128469_("ForgeData").m_128379_("CursedSpirit", (new Object() {
                     public boolean getValue() {
                        CompoundTag $_dataholder = new CompoundTag();
                        entity.m_20240_($_dataholder);
                        return $_dataholder.m_128469_("ForgeData").m_128471_("CursedSpirit");
                     }
                  }).getValue());
                  entitytospawn.m_20258_(forgeData7);
                  // CurseUser is copied, false if absent.
                  CompoundTag forgeData8 = new CompoundTag();
                  entitytospawn.m_20240_(forgeData8);
                  forgeData8.m_128469_("ForgeData").m_128379_("CurseUser", (new Object() {
                     public boolean getValue() {
                        CompoundTag $_dataholder = new CompoundTag();
                        entity.m_20240_($_dataholder);
                        return $_dataholder.m_128469_("ForgeData").m_128471_("CurseUser");
                     }
                  }).getValue());
                  entitytospawn.m_20258_(forgeData8);
                  // The finished clone is handed to _level.
                  _level.m_7967_(entitytospawn);
               }

               // Restores the local parameter for this branch.
               world = originalWorld;
            }
         } else if (world instanceof ServerLevel) {
            // Fallback for every owner that is neither Majima nor at PlayerCurseTechnique2 15, on
            // a ServerLevel. It also spawns FAKE_CLONES.
            ServerLevel _level = (ServerLevel)world;
            // Saved for the restore at the end.
            LevelAccessor originalWorld = world;
            // The owner's dimension level only feeds the random yaw; _level still receives the
            // clone.
            world = _level.m_7654_().m_129880_(entity.m_9236_().m_46472_());
            // No level for that dimension ends the call with nothing spawned.
            if (world == null) {
               return;
            }

            Entity entitytospawn = null;
            // Creates from FAKE_CLONES; the owner UUID cast further down assumes a
            // FakeClonesEntity with no instanceof check.
            entitytospawn = ((EntityType)JujutsucraftaddonModEntities.FAKE_CLONES.get()).m_262451_(_level, (CompoundTag)null, null, BlockPos.m_274561_(x, y, z), MobSpawnType.MOB_SUMMONED, false, false);
            // Skips all setup if creation returned null.
            if (entitytospawn != null) {
               // Attack mode only when PlayerCurseTechnique2 is exactly 100.0 and the clone is a
               // FakeClonesEntity. Any other value, for example 99.0, leaves ATTACK_MODE at the
               // clone's own default.
               if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, (Direction)null).orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 100.0 && entitytospawn instanceof FakeClonesEntity) {
                  ((FakeClonesEntity)entitytospawn).m_20088_().m_135381_(FakeClonesEntity.ATTACK_MODE, true);
               }

               // Random yaw in [0, 360) degrees from the owner's dimension level.
               entitytospawn.m_146922_(world.m_213780_().m_188501_() * 360.0F);
               // OWNER_UUID is written into ForgeData by round trip.
               CompoundTag forgeData = new CompoundTag();
               entitytospawn.m_20240_(forgeData);
               forgeData.m_128469_("ForgeData").m_128359_("OWNER_UUID", entity.m_20149_());
               entitytospawn.m_20258_(forgeData);
               // Owner is written at the tag's top level by round trip.
               CompoundTag compoundtag = new CompoundTag();
               entitytospawn.m_20240_(compoundtag);
               compoundtag.m_128359_("Owner", entity.m_20149_());
               entitytospawn.m_20258_(compoundtag);
               ((FakeClonesEntity)entitytospawn).m_21816_(entity.m_20148_());
               // Owner is stored as text in persistent data, after the cast passed the UUID
               // object.
               entitytospawn.getPersistentData().m_128359_("Owner", entity.m_20149_());
               // Plain owner display text as the name, the same as the technique 15 branch.
               entitytospawn.m_6593_(Component.m_237113_(entity.m_5446_().getString()));
               // The attribute blocks match the other branches: base values copied, 0.0 when the
               // owner lacks one.
               if (entitytospawn instanceof LivingEntity) {
                  LivingEntity _entity = (LivingEntity)entitytospawn;
                  if (_entity.m_21204_().m_22171_(Attributes.f_22282_)) {
                     AttributeInstance _attribute = _entity.m_21051_(Attributes.f_22282_);
                     if (_attribute != null) {
                        _attribute.m_22100_(entity instanceof LivingEntity && ((LivingEntity)entity).m_21204_().m_22171_(Attributes.f_22282_) && ((LivingEntity)entity).m_21051_(Attributes.f_22282_) != null ? ((LivingEntity)entity).m_21051_(Attributes.f_22282_).m_22115_() : 0.0);
                     }
                  }
               }

               // Attributes.f_22284_ copy.
               if (entitytospawn instanceof LivingEntity) {
                  LivingEntity _entity = (LivingEntity)entitytospawn;
                  if (_entity.m_21204_().m_22171_(Attributes.f_22284_)) {
                     AttributeInstance _attribute = _entity.m_21051_(Attributes.f_22284_);
                     if (_attribute != null) {
                        _attribute.m_22100_(entity instanceof LivingEntity && ((LivingEntity)entity).m_21204_().m_22171_(Attributes.f_22284_) && ((LivingEntity)entity).m_21051_(Attributes.f_22284_) != null ? ((LivingEntity)entity).m_21051_(Attributes.f_22284_).m_22115_() : 0.0);
                     }
                  }
               }

               // Attributes.f_22285_ copy.
               if (entitytospawn instanceof LivingEntity) {
                  LivingEntity _entity = (LivingEntity)entitytospawn;
                  if (_entity.m_21204_().m_22171_(Attributes.f_22285_)) {
                     AttributeInstance _attribute = _entity.m_21051_(Attributes.f_22285_);
                     if (_attribute != null) {
                        _attribute.m_22100_(entity instanceof LivingEntity && ((LivingEntity)entity).m_21204_().m_22171_(Attributes.f_22285_) && ((LivingEntity)entity).m_21051_(Attributes.f_22285_) != null ? ((LivingEntity)entity).m_21051_(Attributes.f_22285_).m_22115_() : 0.0);
                     }
                  }
               }

               // Attributes.f_22281_ copy.
               if (entitytospawn instanceof LivingEntity) {
                  LivingEntity _entity = (LivingEntity)entitytospawn;
                  if (_entity.m_21204_().m_22171_(Attributes.f_22281_)) {
                     AttributeInstance _attribute = _entity.m_21051_(Attributes.f_22281_);
                     if (_attribute != null) {
                        _attribute.m_22100_(entity instanceof LivingEntity && ((LivingEntity)entity).m_21204_().m_22171_(Attributes.f_22281_) && ((LivingEntity)entity).m_21051_(Attributes.f_22281_) != null ? ((LivingEntity)entity).m_21051_(Attributes.f_22281_).m_22115_() : 0.0);
                     }
                  }
               }

               // Attributes.f_22276_ scaled by 60; an owner base of 20 becomes 1200.
               if (entitytospawn instanceof LivingEntity) {
                  LivingEntity _entity = (LivingEntity)entitytospawn;
                  if (_entity.m_21204_().m_22171_(Attributes.f_22276_)) {
                     AttributeInstance _attribute = _entity.m_21051_(Attributes.f_22276_);
                     if (_attribute != null) {
                        _attribute.m_22100_(entity instanceof LivingEntity && ((LivingEntity)entity).m_21204_().m_22171_(Attributes.f_22276_) && ((LivingEntity)entity).m_21051_(Attributes.f_22276_) != null ? ((LivingEntity)entity).m_21051_(Attributes.f_22276_).m_22115_() * 60.0 : 0.0);
                     }
                  }
               }

               // Attributes.f_22277_ is fixed at 256 rather than copied.
               if (entitytospawn instanceof LivingEntity) {
                  LivingEntity _entity = (LivingEntity)entitytospawn;
                  if (_entity.m_21204_().m_22171_(Attributes.f_22277_)) {
                     AttributeInstance _attribute = _entity.m_21051_(Attributes.f_22277_);
                     if (_attribute != null) {
                        _attribute.m_22100_(256.0);
                     }
                  }
               }

               // Attributes.f_22278_ copy.
               if (entitytospawn instanceof LivingEntity) {
                  LivingEntity _entity = (LivingEntity)entitytospawn;
                  if (_entity.m_21204_().m_22171_(Attributes.f_22278_)) {
                     AttributeInstance _attribute = _entity.m_21051_(Attributes.f_22278_);
                     if (_attribute != null) {
                        _attribute.m_22100_(entity instanceof LivingEntity && ((LivingEntity)entity).m_21204_().m_22171_(Attributes.f_22278_) && ((LivingEntity)entity).m_21051_(Attributes.f_22278_) != null ? ((LivingEntity)entity).m_21051_(Attributes.f_22278_).m_22115_() : 0.0);
                     }
                  }
               }

               // Fills health to the new maximum; it must stay after the f_22276_ block.
               if (entitytospawn instanceof LivingEntity) {
                  LivingEntity _entity = (LivingEntity)entitytospawn;
                  _entity.m_21153_(entitytospawn instanceof LivingEntity ? ((LivingEntity)entitytospawn).m_21233_() : -1.0F);
               }

               // Receives a fresh one-item copy of the owner's main hand.
               ItemStack _setstack;
               // Count forced to 1; the owner's own stack is not touched.
               if (entitytospawn instanceof LivingEntity) {
                  LivingEntity _entity = (LivingEntity)entitytospawn;
                  _setstack = (entity instanceof LivingEntity ? ((LivingEntity)entity).m_21205_() : ItemStack.f_41583_).m_41777_();
                  _setstack.m_41764_(1);
                  _entity.m_21008_(InteractionHand.MAIN_HAND, _setstack);
                  if (_entity instanceof Player) {
                     Player _player = (Player)_entity;
                     _player.m_150109_().m_6596_();
                  }
               }

               // Feet armor copy: list index 0 for Player clones, EquipmentSlot.FEET for others.
               if (entitytospawn instanceof Player) {
                  Player _player = (Player)entitytospawn;
                  _player.m_150109_().f_35975_.set(0, entity instanceof LivingEntity ? ((LivingEntity)entity).m_6844_(EquipmentSlot.FEET).m_41777_() : ItemStack.f_41583_);
                  _player.m_150109_().m_6596_();
               } else if (entitytospawn instanceof LivingEntity) {
                  LivingEntity _entity = (LivingEntity)entitytospawn;
                  _entity.m_8061_(EquipmentSlot.FEET, entity instanceof LivingEntity ? ((LivingEntity)entity).m_6844_(EquipmentSlot.FEET).m_41777_() : ItemStack.f_41583_);
               }

               // Leg armor copy at index 1 or EquipmentSlot.LEGS.
               if (entitytospawn instanceof Player) {
                  Player _player = (Player)entitytospawn;
                  _player.m_150109_().f_35975_.set(1, entity instanceof LivingEntity ? ((LivingEntity)entity).m_6844_(EquipmentSlot.LEGS).m_41777_() : ItemStack.f_41583_);
                  _player.m_150109_().m_6596_();
               } else if (entitytospawn instanceof LivingEntity) {
                  LivingEntity _entity = (LivingEntity)entitytospawn;
                  _entity.m_8061_(EquipmentSlot.LEGS, entity instanceof LivingEntity ? ((LivingEntity)entity).m_6844_(EquipmentSlot.LEGS).m_41777_() : ItemStack.f_41583_);
               }

               // Chest armor copy at index 2 or EquipmentSlot.CHEST.
               if (entitytospawn instanceof Player) {
                  Player _player = (Player)entitytospawn;
                  _player.m_150109_().f_35975_.set(2, entity instanceof LivingEntity ? ((LivingEntity)entity).m_6844_(EquipmentSlot.CHEST).m_41777_() : ItemStack.f_41583_);
                  _player.m_150109_().m_6596_();
               } else if (entitytospawn instanceof LivingEntity) {
                  LivingEntity _entity = (LivingEntity)entitytospawn;
                  _entity.m_8061_(EquipmentSlot.CHEST, entity instanceof LivingEntity ? ((LivingEntity)entity).m_6844_(EquipmentSlot.CHEST).m_41777_() : ItemStack.f_41583_);
               }

               // Head armor copy at index 3 or EquipmentSlot.HEAD.
               if (entitytospawn instanceof Player) {
                  Player _player = (Player)entitytospawn;
                  _player.m_150109_().f_35975_.set(3, entity instanceof LivingEntity ? ((LivingEntity)entity).m_6844_(EquipmentSlot.HEAD).m_41777_() : ItemStack.f_41583_);
                  _player.m_150109_().m_6596_();
               } else if (entitytospawn instanceof LivingEntity) {
                  LivingEntity _entity = (LivingEntity)entitytospawn;
                  _entity.m_8061_(EquipmentSlot.HEAD, entity instanceof LivingEntity ? ((LivingEntity)entity).m_6844_(EquipmentSlot.HEAD).m_41777_() : ItemStack.f_41583_);
               }

               // 3 seconds of MobEffects.f_19601_ at amplifier 245 with particles shown.
               if (entitytospawn instanceof LivingEntity && !((LivingEntity)entitytospawn).m_9236_().m_5776_()) {
                  ((LivingEntity)entitytospawn).m_7292_(new MobEffectInstance(MobEffects.f_19601_, 60, 245, false, true));
               }

               // 3 seconds of MobEffects.f_19605_ at amplifier 245 with particles shown.
               if (entitytospawn instanceof LivingEntity && !((LivingEntity)entitytospawn).m_9236_().m_5776_()) {
                  ((LivingEntity)entitytospawn).m_7292_(new MobEffectInstance(MobEffects.f_19605_, 60, 245, false, true));
               }

               // friend_num is copied from the owner, 0.0 when missing.
               CompoundTag forgeData2 = new CompoundTag();
               entitytospawn.m_20240_(forgeData2);
               forgeData2.m_128469_("ForgeData").m_128347_("friend_num", (new Object() {
                  public double getValue() {
                     CompoundTag $_dataholder = new CompoundTag();
                     entity.m_20240_($_dataholder);
                     return $_dataholder.m_128469_("ForgeData").m_128459_("friend_num");
                  }
               }).getValue());
               entitytospawn.m_20258_(forgeData2);
               // friend_num2 takes the owner's friend_num value too.
               CompoundTag forgeData3 = new CompoundTag();
               entitytospawn.m_20240_(forgeData3);
               forgeData3.m_128469_("ForgeData").m_128347_("friend_num2", (new Object() {
                  public double getValue() {
                     CompoundTag $_dataholder = new CompoundTag();
                     entity.m_20240_($_dataholder);
                     return $_dataholder.m_128469_("ForgeData").m_128459_("friend_num");
                  }
               }).getValue());
               entitytospawn.m_20258_(forgeData3);
               // Tagged holds the owner's PlayerCurseTechnique.
               CompoundTag forgeData4 = new CompoundTag();
               entitytospawn.m_20240_(forgeData4);
               forgeData4.m_128469_("ForgeData").m_128347_("Tagged", entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, (Direction)null).orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique);
               entitytospawn.m_20258_(forgeData4);
               // Tagged and both owner keys are repeated in persistent data.
               entitytospawn.getPersistentData().m_128347_("Tagged", entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, (Direction)null).orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique);
               entitytospawn.getPersistentData().m_128359_("Owner", entity.m_20149_());
               entitytospawn.getPersistentData().m_128359_("OWNER_UUID", entity.m_20149_());
               // Tamed only for a TamableAnimal clone with a Player owner.
               if (entitytospawn instanceof TamableAnimal) {
                  TamableAnimal _toTame = (TamableAnimal)entitytospawn;
                  if (entity instanceof Player) {
                     Player _owner = (Player)entity;
                     _toTame.m_21828_(_owner);
                  }
               }

               // UseCursedTechnique is always true.
               CompoundTag forgeData5 = new CompoundTag();
               entitytospawn.m_20240_(forgeData5);
               forgeData5.m_128469_("ForgeData").m_128379_("UseCursedTechnique", true);
               entitytospawn.m_20258_(forgeData5);
               // JujutsuSorcerer is copied, false when the owner lacks it.
               CompoundTag forgeData6 = new CompoundTag();
               entitytospawn.m_20240_(forgeData6);
               forgeData6.m_128469_("ForgeData").m_128379_("JujutsuSorcerer", (new Object() {
                  public boolean getValue() {
                     CompoundTag $_dataholder = new CompoundTag();
                     entity.m_20240_($_dataholder);
                     return $_dataholder.m_128469_("ForgeData").m_128471_("JujutsuSorcerer");
                  }
               }).getValue());
               entitytospawn.m_20258_(forgeData6);
               // CursedSpirit is copied, false when absent.
               CompoundTag forgeData7 = new CompoundTag();
               entitytospawn.m_20240_(forgeData7);
               forgeData7.m_128469_("ForgeData").m_128379_("CursedSpirit", (new Object() {
                  public boolean getValue() {
                     CompoundTag $_dataholder = new CompoundTag();
                     entity.m_20240_($_dataholder);
                     return $_dataholder.m_128469_("ForgeData").m_128471_("CursedSpirit");
                  }
               }).getValue());
               entitytospawn.m_20258_(forgeData7);
               // CurseUser is copied, false when absent.
               CompoundTag forgeData8 = new CompoundTag();
               entitytospawn.m_20240_(forgeData8);
               forgeData8.m_128469_("ForgeData").m_128379_("CurseUser", (new Object() {
                  public boolean getValue() {
                     CompoundTag $_dataholder = new CompoundTag();
                     entity.m_20240_($_dataholder);
                     return $_dataholder.m_128469_("ForgeData").m_128471_("CurseUser");
                  }
               }).getValue());
               entitytospawn.m_20258_(forgeData8);
               // The fully set up clone is handed to _level.
               _level.m_7967_(entitytospawn);
            }

            // Restores the local parameter; callers are unaffected either way.
            world = originalWorld;
         }
      }
   }
}
