/*
 * Spawns one CloneEntity for the calling entity on the server, built from that owner's stats, gear
 * and data, and refuses while the owner already has a living clone loaded. execute first asks
 * hasActiveClone, which scans the clones LiveClones recorded from server-side join events and
 * matches each to the owner by m_21805_ or by the "Owner" string tag. It then takes one of three
 * branches: the addon clan is "Majima", PlayerCurseTechnique2 is 15, or neither. All three build
 * the clone the same way, except that the 15 branch never sets ATTACK_MODE. Each branch copies
 * owner attributes, calls applyCloneDebuff (whose scaled values replace most of those copies),
 * then copies held items and persistent tags before adding the clone to the level.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.entity.CloneEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public class SpawnCloneProcedure {
    /**
     * Entry point taking the target position and the owner entity; a null owner ends the call at
     * once. The clone is placed at the block position built from x, y and z. Nothing is returned,
     * so a caller learns of a refusal only through the chat line a Player owner receives.
     */
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null)
            return;
        // One clone per owner: while hasActiveClone finds a living clone tied to this owner, the
        // call stops here. Only a Player owner is told why; any other entity is refused silently.
        if (hasActiveClone(world, entity)) {
            if (entity instanceof Player player)
                player.m_5661_(Component.m_237113_("Clone already active."), false);
            return;
        }
        // First branch: the addon capability's Clans string equals "Majima". An entity without
        // that capability is read through a fresh PlayerVariables, so it is judged by that
        // object's default values rather than failing.
        if ((entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables())).Clans.equals("Majima")) {
            // Every spawn needs a ServerLevel; for any other LevelAccessor this branch does
            // nothing at all.
            if (world instanceof ServerLevel _level) {
                LevelAccessor _worldorig = world;
                // world is swapped for the level the server returns for the owner's own dimension
                // key. That level is used only for the null check and the random yaw below. The
                // clone itself is created and added in _level, and world is put back once the
                // block ends.
                world = _level.m_7654_().m_129880_(entity.m_9236_().m_46472_());
                if (world != null) {
                    // The CLONE type creates the entity in _level at BlockPos.m_274561_(x, y, z)
                    // with MOB_SUMMONED as the reason. The result can be null, in which case all
                    // setup is skipped and nothing is added.
                    Entity entitytospawn = JujutsucraftaddonModEntities.CLONE.get()
                            .m_262451_(_level, null, null, BlockPos.m_274561_(x, y, z), MobSpawnType.MOB_SUMMONED, false, false);
                    if (entitytospawn != null) {
                        // The yaw passed to m_146922_ is a random value from world's m_213780_()
                        // multiplied by 360, so clones do not all face the same way.
                        entitytospawn.m_146922_(world.m_213780_().m_188501_() * 360);
                        // OWNER_UUID is written here and written again with the same value near
                        // the end of the setup.
                        entitytospawn.getPersistentData().m_128359_("OWNER_UUID", entity.m_20149_());
                        // dataIndex is filled by the clone's m_20240_, gains an "Owner" string
                        // holding the owner's m_20149_(), and is handed back to m_20258_. The
                        // clone therefore reads its own data back with that extra key in it.
                        CompoundTag dataIndex = new CompoundTag();
                        entitytospawn.m_20240_(dataIndex);
                        dataIndex.m_128359_("Owner", (entity.m_20149_()));
                        entitytospawn.m_20258_(dataIndex);
                        // Owners whose base-mod PlayerCurseTechnique2 equals 100 get a clone with
                        // ATTACK_MODE set to true in its synched data. Any other value leaves
                        // ATTACK_MODE untouched by this method.
                        if ((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                                .orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique2 == 100) {
                            ((CloneEntity) entitytospawn).m_20088_().m_135381_(CloneEntity.ATTACK_MODE, true);
                        }
                        ((CloneEntity) entitytospawn).m_21816_(entity.m_20148_());
                        // Just before this, m_21816_ receives the owner's m_20148_().
                        // hasActiveClone reads m_21805_ first and falls back to this "Owner"
                        // string only when that returns null, parsing the string with
                        // UUID.fromString.
                        entitytospawn.getPersistentData().m_128359_("Owner", entity.m_20149_());
                        // The clone's custom name is a literal Component built from the owner's
                        // display name text.
                        entitytospawn.m_6593_(Component.m_237113_((entity.m_5446_()).getString()));
                        // Seven blocks share one pattern here: when the clone has the attribute,
                        // its m_22100_ receives the owner's m_22115_() for the same attribute. It
                        // receives 0 when the owner is not living or lacks that attribute. This
                        // block handles f_22282_.
                        if (entitytospawn instanceof LivingEntity _entity) {
                            if (_entity.m_21204_().m_22171_(Attributes.f_22282_)) {
                                AttributeInstance _ai = _entity.m_21051_(Attributes.f_22282_);
                                if (_ai != null) {
                                    AttributeInstance sourceAi = entity instanceof LivingEntity _sourceEntity && _sourceEntity.m_21204_().m_22171_(Attributes.f_22282_)
                                            ? _sourceEntity.m_21051_(Attributes.f_22282_)
                                            : null;
                                    _ai.m_22100_(sourceAi != null ? sourceAi.m_22115_() : 0);
                                }
                            }
                        }
                        // Same copy for f_22284_. A non-living owner leaves 0 here, and
                        // applyCloneDebuff then returns early without raising it.
                        if (entitytospawn instanceof LivingEntity _entity) {
                            if (_entity.m_21204_().m_22171_(Attributes.f_22284_)) {
                                AttributeInstance _ai = _entity.m_21051_(Attributes.f_22284_);
                                if (_ai != null) {
                                    AttributeInstance sourceAi = entity instanceof LivingEntity _sourceEntity && _sourceEntity.m_21204_().m_22171_(Attributes.f_22284_)
                                            ? _sourceEntity.m_21051_(Attributes.f_22284_)
                                            : null;
                                    _ai.m_22100_(sourceAi != null ? sourceAi.m_22115_() : 0);
                                }
                            }
                        }
                        if (entitytospawn instanceof LivingEntity _entity) {
                            if (_entity.m_21204_().m_22171_(Attributes.f_22285_)) {
                                AttributeInstance _ai = _entity.m_21051_(Attributes.f_22285_);
                                if (_ai != null) {
                                    AttributeInstance sourceAi = entity instanceof LivingEntity _sourceEntity && _sourceEntity.m_21204_().m_22171_(Attributes.f_22285_)
                                            ? _sourceEntity.m_21051_(Attributes.f_22285_)
                                            : null;
                                    _ai.m_22100_(sourceAi != null ? sourceAi.m_22115_() : 0);
                                }
                            }
                        }
                        // f_22281_ is copied in full here. When both entities have it,
                        // applyCloneDebuff replaces it with 30 percent of the owner's value, so an
                        // owner value of 10 ends as 3.0.
                        if (entitytospawn instanceof LivingEntity _entity) {
                            if (_entity.m_21204_().m_22171_(Attributes.f_22281_)) {
                                AttributeInstance _ai = _entity.m_21051_(Attributes.f_22281_);
                                if (_ai != null) {
                                    AttributeInstance sourceAi = entity instanceof LivingEntity _sourceEntity && _sourceEntity.m_21204_().m_22171_(Attributes.f_22281_)
                                            ? _sourceEntity.m_21051_(Attributes.f_22281_)
                                            : null;
                                    _ai.m_22100_(sourceAi != null ? sourceAi.m_22115_() : 0);
                                }
                            }
                        }
                        // The only scaled copy is owner f_22276_ times 40, so an owner value of 20
                        // gives 800 at this point. applyCloneDebuff runs afterwards and sets
                        // f_22276_ to 100 for any living owner.
                        if (entitytospawn instanceof LivingEntity _entity) {
                            if (_entity.m_21204_().m_22171_(Attributes.f_22276_)) {
                                AttributeInstance _ai = _entity.m_21051_(Attributes.f_22276_);
                                if (_ai != null) {
                                    AttributeInstance sourceAi = entity instanceof LivingEntity _sourceEntity && _sourceEntity.m_21204_().m_22171_(Attributes.f_22276_)
                                            ? _sourceEntity.m_21051_(Attributes.f_22276_)
                                            : null;
                                    _ai.m_22100_((sourceAi != null ? sourceAi.m_22115_() : 0) * 40);
                                }
                            }
                        }
                        // f_22277_ ignores the owner and is set to 256. applyCloneDebuff does not
                        // touch it, so this value stays.
                        if (entitytospawn instanceof LivingEntity _entity) {
                            if (_entity.m_21204_().m_22171_(Attributes.f_22277_)) {
                                AttributeInstance _ai = _entity.m_21051_(Attributes.f_22277_);
                                if (_ai != null)
                                    _ai.m_22100_(256);
                            }
                        }
                        // f_22278_ copy. applyCloneDebuff later turns it into a quarter of the
                        // owner's value when both entities have it.
                        if (entitytospawn instanceof LivingEntity _entity) {
                            if (_entity.m_21204_().m_22171_(Attributes.f_22278_)) {
                                AttributeInstance _ai = _entity.m_21051_(Attributes.f_22278_);
                                if (_ai != null) {
                                    AttributeInstance sourceAi = entity instanceof LivingEntity _sourceEntity && _sourceEntity.m_21204_().m_22171_(Attributes.f_22278_)
                                            ? _sourceEntity.m_21051_(Attributes.f_22278_)
                                            : null;
                                    _ai.m_22100_(sourceAi != null ? sourceAi.m_22115_() : 0);
                                }
                            }
                        }
                        // This call must come after the copies above. applyCloneDebuff overwrites
                        // f_22276_, f_22281_, f_22284_, f_22285_, f_22278_ and f_22282_ with
                        // reduced values and also writes f_22279_. Moving it earlier would let the
                        // full copies win.
                        applyCloneDebuff(entitytospawn, entity);
                        // Runs after applyCloneDebuff, whose last step passes 100.0F to m_21153_.
                        // This call passes the clone's own m_21233_() instead and comes later.
                        if (entitytospawn instanceof LivingEntity _entity)
                            _entity.m_21153_(entitytospawn instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1);
                        if (entitytospawn instanceof LivingEntity _entity) {
                            // The clone's main hand gets an m_41777_ copy of the owner's
                            // m_21205_() stack, with its count set to one. A non-living owner
                            // yields a copy of ItemStack.f_41583_.
                            ItemStack _setstack = (entity instanceof LivingEntity _livEnt ? _livEnt.m_21205_() : ItemStack.f_41583_).m_41777_();
                            _setstack.m_41764_(1);
                            _entity.m_21008_(InteractionHand.MAIN_HAND, _setstack);
                            // Only a Player clone has an inventory to mark with m_6596_; other
                            // living clones skip that call.
                            if (_entity instanceof Player _player)
                                _player.m_150109_().m_6596_();
                        }
                        // Indexes 0 to 3 of f_35975_ hold feet, legs, chest and head, matching the
                        // EquipmentSlot each branch reads. Armor is passed as an m_41777_ copy of
                        // what m_6844_ returns, without the count change the main-hand stack gets.
                        // A non-living owner gives ItemStack.f_41583_ for every slot.
                        if (entitytospawn instanceof Player _player) {
                            _player.m_150109_().f_35975_.set(0, (entity instanceof LivingEntity _livEnt ? _livEnt.m_6844_(EquipmentSlot.FEET).m_41777_() : ItemStack.f_41583_));
                            _player.m_150109_().m_6596_();
                        } else if (entitytospawn instanceof LivingEntity _entity)
                            _entity.m_8061_(EquipmentSlot.FEET, (entity instanceof LivingEntity _livEnt ? _livEnt.m_6844_(EquipmentSlot.FEET).m_41777_() : ItemStack.f_41583_));
                        if (entitytospawn instanceof Player _player) {
                            _player.m_150109_().f_35975_.set(1, (entity instanceof LivingEntity _livEnt ? _livEnt.m_6844_(EquipmentSlot.LEGS).m_41777_() : ItemStack.f_41583_));
                            _player.m_150109_().m_6596_();
                        } else if (entitytospawn instanceof LivingEntity _entity)
                            _entity.m_8061_(EquipmentSlot.LEGS, (entity instanceof LivingEntity _livEnt ? _livEnt.m_6844_(EquipmentSlot.LEGS).m_41777_() : ItemStack.f_41583_));
                        if (entitytospawn instanceof Player _player) {
                            _player.m_150109_().f_35975_.set(2, (entity instanceof LivingEntity _livEnt ? _livEnt.m_6844_(EquipmentSlot.CHEST).m_41777_() : ItemStack.f_41583_));
                            _player.m_150109_().m_6596_();
                        } else if (entitytospawn instanceof LivingEntity _entity)
                            _entity.m_8061_(EquipmentSlot.CHEST, (entity instanceof LivingEntity _livEnt ? _livEnt.m_6844_(EquipmentSlot.CHEST).m_41777_() : ItemStack.f_41583_));
                        if (entitytospawn instanceof Player _player) {
                            _player.m_150109_().f_35975_.set(3, (entity instanceof LivingEntity _livEnt ? _livEnt.m_6844_(EquipmentSlot.HEAD).m_41777_() : ItemStack.f_41583_));
                            _player.m_150109_().m_6596_();
                        } else if (entitytospawn instanceof LivingEntity _entity)
                            _entity.m_8061_(EquipmentSlot.HEAD, (entity instanceof LivingEntity _livEnt ? _livEnt.m_6844_(EquipmentSlot.HEAD).m_41777_() : ItemStack.f_41583_));
                        // Both friend_num and friend_num2 take the owner's friend_num entry, so
                        // the two keys start out equal on every clone made here.
                        entitytospawn.getPersistentData().m_128347_("friend_num", entity.getPersistentData().m_128459_("friend_num"));
                        entitytospawn.getPersistentData().m_128347_("friend_num2", entity.getPersistentData().m_128459_("friend_num"));
                        // Tagged receives the owner's base-mod PlayerCurseTechnique. The statement
                        // runs twice with the same value, so the second write leaves the tag as
                        // the first set it.
                        entitytospawn.getPersistentData().m_128347_("Tagged",
                                (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique);
                        entitytospawn.getPersistentData().m_128347_("Tagged",
                                (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique);
                        // Owner and OWNER_UUID are written once more with the owner's m_20149_(),
                        // the same strings set earlier in the setup.
                        entitytospawn.getPersistentData().m_128359_("Owner", (entity.m_20149_()));
                        entitytospawn.getPersistentData().m_128359_("OWNER_UUID", entity.m_20149_());
                        // m_21828_ is called only if the clone is a TamableAnimal and the owner is
                        // a Player. Any other pairing skips the call.
                        if (entitytospawn instanceof TamableAnimal _toTame && entity instanceof Player _owner)
                            _toTame.m_21828_(_owner);
                        // UseCursedTechnique is set to true for every clone. JujutsuSorcerer,
                        // CursedSpirit and CurseUser mirror the owner's own persistent booleans,
                        // so an owner lacking a key passes on whatever the read returns for a
                        // missing entry.
                        entitytospawn.getPersistentData().m_128379_("UseCursedTechnique", true);
                        entitytospawn.getPersistentData().m_128379_("JujutsuSorcerer", (entity.getPersistentData().m_128471_("JujutsuSorcerer")));
                        entitytospawn.getPersistentData().m_128379_("CursedSpirit", (entity.getPersistentData().m_128471_("CursedSpirit")));
                        entitytospawn.getPersistentData().m_128379_("CurseUser", (entity.getPersistentData().m_128471_("CurseUser")));
                        // The clone reaches _level only after all the setup above, so its stats,
                        // gear and tags are in place when it joins. Once a server-side
                        // EntityJoinLevelEvent reports it, LiveClones.onJoin records it for
                        // hasActiveClone.
                        _level.m_7967_(entitytospawn);
                    }
                }
                // world is restored to the passed accessor before the branch ends.
                world = _worldorig;
            }
        } else {
            // Second branch, for owners outside the Majima clan whose PlayerCurseTechnique2 is 15.
            // It mirrors the first branch step for step, except that ATTACK_MODE is never touched
            // because the check for 100 is absent here.
            if (((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique2 == 15)) {
                if (world instanceof ServerLevel _level) {
                    LevelAccessor _worldorig = world;
                    world = _level.m_7654_().m_129880_(entity.m_9236_().m_46472_());
                    // As before, the looked-up level only gates the setup and feeds the yaw; the
                    // clone is created in _level.
                    if (world != null) {
                        Entity entitytospawn = JujutsucraftaddonModEntities.CLONE.get()
                                .m_262451_(_level, null, null, BlockPos.m_274561_(x, y, z), MobSpawnType.MOB_SUMMONED, false, false);
                        // A null result from the CLONE type skips both the setup and the add.
                        if (entitytospawn != null) {
                            entitytospawn.m_146922_(world.m_213780_().m_188501_() * 360);
                            entitytospawn.getPersistentData().m_128359_("OWNER_UUID", entity.m_20149_());
                            CompoundTag dataIndex = new CompoundTag();
                            entitytospawn.m_20240_(dataIndex);
                            dataIndex.m_128359_("Owner", (entity.m_20149_()));
                            entitytospawn.m_20258_(dataIndex);
                            ((CloneEntity) entitytospawn).m_21816_(entity.m_20148_());
                            // As in the first branch, m_21816_ just above takes the owner's
                            // m_20148_(). This "Owner" string is the fallback hasActiveClone
                            // parses when m_21805_ is null.
                            entitytospawn.getPersistentData().m_128359_("Owner", entity.m_20149_());
                            entitytospawn.m_6593_(Component.m_237113_((entity.m_5446_()).getString()));
                            // Same copy sequence as the first branch: owner value or 0 for each
                            // attribute, f_22276_ times 40, and a fixed 256 for f_22277_.
                            if (entitytospawn instanceof LivingEntity _entity) {
                                if (_entity.m_21204_().m_22171_(Attributes.f_22282_)) {
                                    AttributeInstance _ai = _entity.m_21051_(Attributes.f_22282_);
                                    if (_ai != null) {
                                        AttributeInstance sourceAi = entity instanceof LivingEntity _sourceEntity && _sourceEntity.m_21204_().m_22171_(Attributes.f_22282_)
                                                ? _sourceEntity.m_21051_(Attributes.f_22282_)
                                                : null;
                                        _ai.m_22100_(sourceAi != null ? sourceAi.m_22115_() : 0);
                                    }
                                }
                            }
                            if (entitytospawn instanceof LivingEntity _entity) {
                                if (_entity.m_21204_().m_22171_(Attributes.f_22284_)) {
                                    AttributeInstance _ai = _entity.m_21051_(Attributes.f_22284_);
                                    if (_ai != null) {
                                        AttributeInstance sourceAi = entity instanceof LivingEntity _sourceEntity && _sourceEntity.m_21204_().m_22171_(Attributes.f_22284_)
                                                ? _sourceEntity.m_21051_(Attributes.f_22284_)
                                                : null;
                                        _ai.m_22100_(sourceAi != null ? sourceAi.m_22115_() : 0);
                                    }
                                }
                            }
                            if (entitytospawn instanceof LivingEntity _entity) {
                                if (_entity.m_21204_().m_22171_(Attributes.f_22285_)) {
                                    AttributeInstance _ai = _entity.m_21051_(Attributes.f_22285_);
                                    if (_ai != null) {
                                        AttributeInstance sourceAi = entity instanceof LivingEntity _sourceEntity && _sourceEntity.m_21204_().m_22171_(Attributes.f_22285_)
                                                ? _sourceEntity.m_21051_(Attributes.f_22285_)
                                                : null;
                                        _ai.m_22100_(sourceAi != null ? sourceAi.m_22115_() : 0);
                                    }
                                }
                            }
                            if (entitytospawn instanceof LivingEntity _entity) {
                                if (_entity.m_21204_().m_22171_(Attributes.f_22281_)) {
                                    AttributeInstance _ai = _entity.m_21051_(Attributes.f_22281_);
                                    if (_ai != null) {
                                        AttributeInstance sourceAi = entity instanceof LivingEntity _sourceEntity && _sourceEntity.m_21204_().m_22171_(Attributes.f_22281_)
                                                ? _sourceEntity.m_21051_(Attributes.f_22281_)
                                                : null;
                                        _ai.m_22100_(sourceAi != null ? sourceAi.m_22115_() : 0);
                                    }
                                }
                            }
                            if (entitytospawn instanceof LivingEntity _entity) {
                                if (_entity.m_21204_().m_22171_(Attributes.f_22276_)) {
                                    AttributeInstance _ai = _entity.m_21051_(Attributes.f_22276_);
                                    if (_ai != null) {
                                        AttributeInstance sourceAi = entity instanceof LivingEntity _sourceEntity && _sourceEntity.m_21204_().m_22171_(Attributes.f_22276_)
                                                ? _sourceEntity.m_21051_(Attributes.f_22276_)
                                                : null;
                                        _ai.m_22100_((sourceAi != null ? sourceAi.m_22115_() : 0) * 40);
                                    }
                                }
                            }
                            if (entitytospawn instanceof LivingEntity _entity) {
                                if (_entity.m_21204_().m_22171_(Attributes.f_22277_)) {
                                    AttributeInstance _ai = _entity.m_21051_(Attributes.f_22277_);
                                    if (_ai != null)
                                        _ai.m_22100_(256);
                                }
                            }
                            if (entitytospawn instanceof LivingEntity _entity) {
                                if (_entity.m_21204_().m_22171_(Attributes.f_22278_)) {
                                    AttributeInstance _ai = _entity.m_21051_(Attributes.f_22278_);
                                    if (_ai != null) {
                                        AttributeInstance sourceAi = entity instanceof LivingEntity _sourceEntity && _sourceEntity.m_21204_().m_22171_(Attributes.f_22278_)
                                                ? _sourceEntity.m_21051_(Attributes.f_22278_)
                                                : null;
                                        _ai.m_22100_(sourceAi != null ? sourceAi.m_22115_() : 0);
                                    }
                                }
                            }
                            // Again placed after the copies, so the scaled debuff values replace
                            // them. The m_21153_ call below still comes after the debuff's 100.0F.
                            applyCloneDebuff(entitytospawn, entity);
                            if (entitytospawn instanceof LivingEntity _entity)
                                _entity.m_21153_(entitytospawn instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1);
                            if (entitytospawn instanceof LivingEntity _entity) {
                                ItemStack _setstack = (entity instanceof LivingEntity _livEnt ? _livEnt.m_21205_() : ItemStack.f_41583_).m_41777_();
                                _setstack.m_41764_(1);
                                _entity.m_21008_(InteractionHand.MAIN_HAND, _setstack);
                                if (_entity instanceof Player _player)
                                    _player.m_150109_().m_6596_();
                            }
                            if (entitytospawn instanceof Player _player) {
                                _player.m_150109_().f_35975_.set(0, (entity instanceof LivingEntity _livEnt ? _livEnt.m_6844_(EquipmentSlot.FEET).m_41777_() : ItemStack.f_41583_));
                                _player.m_150109_().m_6596_();
                            } else if (entitytospawn instanceof LivingEntity _entity)
                                _entity.m_8061_(EquipmentSlot.FEET, (entity instanceof LivingEntity _livEnt ? _livEnt.m_6844_(EquipmentSlot.FEET).m_41777_() : ItemStack.f_41583_));
                            if (entitytospawn instanceof Player _player) {
                                _player.m_150109_().f_35975_.set(1, (entity instanceof LivingEntity _livEnt ? _livEnt.m_6844_(EquipmentSlot.LEGS).m_41777_() : ItemStack.f_41583_));
                                _player.m_150109_().m_6596_();
                            } else if (entitytospawn instanceof LivingEntity _entity)
                                _entity.m_8061_(EquipmentSlot.LEGS, (entity instanceof LivingEntity _livEnt ? _livEnt.m_6844_(EquipmentSlot.LEGS).m_41777_() : ItemStack.f_41583_));
                            if (entitytospawn instanceof Player _player) {
                                _player.m_150109_().f_35975_.set(2, (entity instanceof LivingEntity _livEnt ? _livEnt.m_6844_(EquipmentSlot.CHEST).m_41777_() : ItemStack.f_41583_));
                                _player.m_150109_().m_6596_();
                            } else if (entitytospawn instanceof LivingEntity _entity)
                                _entity.m_8061_(EquipmentSlot.CHEST, (entity instanceof LivingEntity _livEnt ? _livEnt.m_6844_(EquipmentSlot.CHEST).m_41777_() : ItemStack.f_41583_));
                            if (entitytospawn instanceof Player _player) {
                                _player.m_150109_().f_35975_.set(3, (entity instanceof LivingEntity _livEnt ? _livEnt.m_6844_(EquipmentSlot.HEAD).m_41777_() : ItemStack.f_41583_));
                                _player.m_150109_().m_6596_();
                            } else if (entitytospawn instanceof LivingEntity _entity)
                                _entity.m_8061_(EquipmentSlot.HEAD, (entity instanceof LivingEntity _livEnt ? _livEnt.m_6844_(EquipmentSlot.HEAD).m_41777_() : ItemStack.f_41583_));
                            entitytospawn.getPersistentData().m_128347_("friend_num", entity.getPersistentData().m_128459_("friend_num"));
                            entitytospawn.getPersistentData().m_128347_("friend_num2", entity.getPersistentData().m_128459_("friend_num"));
                            // Tagged is written twice here too, with one value.
                            entitytospawn.getPersistentData().m_128347_("Tagged",
                                    (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique);
                            entitytospawn.getPersistentData().m_128347_("Tagged",
                                    (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique);
                            entitytospawn.getPersistentData().m_128359_("Owner", (entity.m_20149_()));
                            entitytospawn.getPersistentData().m_128359_("OWNER_UUID", entity.m_20149_());
                            // Again only a TamableAnimal clone with a Player owner gets m_21828_.
                            if (entitytospawn instanceof TamableAnimal _toTame && entity instanceof Player _owner)
                                _toTame.m_21828_(_owner);
                            entitytospawn.getPersistentData().m_128379_("UseCursedTechnique", true);
                            entitytospawn.getPersistentData().m_128379_("JujutsuSorcerer", (entity.getPersistentData().m_128471_("JujutsuSorcerer")));
                            entitytospawn.getPersistentData().m_128379_("CursedSpirit", (entity.getPersistentData().m_128471_("CursedSpirit")));
                            entitytospawn.getPersistentData().m_128379_("CurseUser", (entity.getPersistentData().m_128471_("CurseUser")));
                            // The clone is added last, so every step above acts on it before it
                            // joins.
                            _level.m_7967_(entitytospawn);
                        }
                    }
                    world = _worldorig;
                }
            } else {
                // Fallback branch for every other owner: not in the Majima clan and with
                // PlayerCurseTechnique2 other than 15. It repeats the first branch exactly,
                // including the ATTACK_MODE check.
                if (world instanceof ServerLevel _level) {
                    LevelAccessor _worldorig = world;
                    world = _level.m_7654_().m_129880_(entity.m_9236_().m_46472_());
                    if (world != null) {
                        // Same creation at x, y, z in _level; a null result means no setup and no
                        // add.
                        Entity entitytospawn = JujutsucraftaddonModEntities.CLONE.get()
                                .m_262451_(_level, null, null, BlockPos.m_274561_(x, y, z), MobSpawnType.MOB_SUMMONED, false, false);
                        if (entitytospawn != null) {
                            entitytospawn.m_146922_(world.m_213780_().m_188501_() * 360);
                            entitytospawn.getPersistentData().m_128359_("OWNER_UUID", entity.m_20149_());
                            CompoundTag dataIndex = new CompoundTag();
                            entitytospawn.m_20240_(dataIndex);
                            dataIndex.m_128359_("Owner", (entity.m_20149_()));
                            entitytospawn.m_20258_(dataIndex);
                            // This test can still pass here, since only the value 15 was excluded,
                            // so a value of 100 turns on ATTACK_MODE in this branch as in the
                            // Majima one.
                            if ((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                                    .orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique2 == 100) {
                                ((CloneEntity) entitytospawn).m_20088_().m_135381_(CloneEntity.ATTACK_MODE, true);
                            }
                            ((CloneEntity) entitytospawn).m_21816_(entity.m_20148_());
                            entitytospawn.getPersistentData().m_128359_("Owner", entity.m_20149_());
                            entitytospawn.m_6593_(Component.m_237113_((entity.m_5446_()).getString()));
                            // Same attribute copies as the other branches; applyCloneDebuff later
                            // reduces most of them.
                            if (entitytospawn instanceof LivingEntity _entity) {
                                if (_entity.m_21204_().m_22171_(Attributes.f_22282_)) {
                                    AttributeInstance _ai = _entity.m_21051_(Attributes.f_22282_);
                                    if (_ai != null) {
                                        AttributeInstance sourceAi = entity instanceof LivingEntity _sourceEntity && _sourceEntity.m_21204_().m_22171_(Attributes.f_22282_)
                                                ? _sourceEntity.m_21051_(Attributes.f_22282_)
                                                : null;
                                        _ai.m_22100_(sourceAi != null ? sourceAi.m_22115_() : 0);
                                    }
                                }
                            }
                            if (entitytospawn instanceof LivingEntity _entity) {
                                if (_entity.m_21204_().m_22171_(Attributes.f_22284_)) {
                                    AttributeInstance _ai = _entity.m_21051_(Attributes.f_22284_);
                                    if (_ai != null) {
                                        AttributeInstance sourceAi = entity instanceof LivingEntity _sourceEntity && _sourceEntity.m_21204_().m_22171_(Attributes.f_22284_)
                                                ? _sourceEntity.m_21051_(Attributes.f_22284_)
                                                : null;
                                        _ai.m_22100_(sourceAi != null ? sourceAi.m_22115_() : 0);
                                    }
                                }
                            }
                            if (entitytospawn instanceof LivingEntity _entity) {
                                if (_entity.m_21204_().m_22171_(Attributes.f_22285_)) {
                                    AttributeInstance _ai = _entity.m_21051_(Attributes.f_22285_);
                                    if (_ai != null) {
                                        AttributeInstance sourceAi = entity instanceof LivingEntity _sourceEntity && _sourceEntity.m_21204_().m_22171_(Attributes.f_22285_)
                                                ? _sourceEntity.m_21051_(Attributes.f_22285_)
                                                : null;
                                        _ai.m_22100_(sourceAi != null ? sourceAi.m_22115_() : 0);
                                    }
                                }
                            }
                            if (entitytospawn instanceof LivingEntity _entity) {
                                if (_entity.m_21204_().m_22171_(Attributes.f_22281_)) {
                                    AttributeInstance _ai = _entity.m_21051_(Attributes.f_22281_);
                                    if (_ai != null) {
                                        AttributeInstance sourceAi = entity instanceof LivingEntity _sourceEntity && _sourceEntity.m_21204_().m_22171_(Attributes.f_22281_)
                                                ? _sourceEntity.m_21051_(Attributes.f_22281_)
                                                : null;
                                        _ai.m_22100_(sourceAi != null ? sourceAi.m_22115_() : 0);
                                    }
                                }
                            }
                            if (entitytospawn instanceof LivingEntity _entity) {
                                if (_entity.m_21204_().m_22171_(Attributes.f_22276_)) {
                                    AttributeInstance _ai = _entity.m_21051_(Attributes.f_22276_);
                                    if (_ai != null) {
                                        AttributeInstance sourceAi = entity instanceof LivingEntity _sourceEntity && _sourceEntity.m_21204_().m_22171_(Attributes.f_22276_)
                                                ? _sourceEntity.m_21051_(Attributes.f_22276_)
                                                : null;
                                        _ai.m_22100_((sourceAi != null ? sourceAi.m_22115_() : 0) * 40);
                                    }
                                }
                            }
                            if (entitytospawn instanceof LivingEntity _entity) {
                                if (_entity.m_21204_().m_22171_(Attributes.f_22277_)) {
                                    AttributeInstance _ai = _entity.m_21051_(Attributes.f_22277_);
                                    if (_ai != null)
                                        _ai.m_22100_(256);
                                }
                            }
                            if (entitytospawn instanceof LivingEntity _entity) {
                                if (_entity.m_21204_().m_22171_(Attributes.f_22278_)) {
                                    AttributeInstance _ai = _entity.m_21051_(Attributes.f_22278_);
                                    if (_ai != null) {
                                        AttributeInstance sourceAi = entity instanceof LivingEntity _sourceEntity && _sourceEntity.m_21204_().m_22171_(Attributes.f_22278_)
                                                ? _sourceEntity.m_21051_(Attributes.f_22278_)
                                                : null;
                                        _ai.m_22100_(sourceAi != null ? sourceAi.m_22115_() : 0);
                                    }
                                }
                            }
                            // Same order as the other branches: debuff after the copies, and the
                            // health call after the debuff.
                            applyCloneDebuff(entitytospawn, entity);
                            if (entitytospawn instanceof LivingEntity _entity)
                                _entity.m_21153_(entitytospawn instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1);
                            if (entitytospawn instanceof LivingEntity _entity) {
                                ItemStack _setstack = (entity instanceof LivingEntity _livEnt ? _livEnt.m_21205_() : ItemStack.f_41583_).m_41777_();
                                _setstack.m_41764_(1);
                                _entity.m_21008_(InteractionHand.MAIN_HAND, _setstack);
                                if (_entity instanceof Player _player)
                                    _player.m_150109_().m_6596_();
                            }
                            if (entitytospawn instanceof Player _player) {
                                _player.m_150109_().f_35975_.set(0, (entity instanceof LivingEntity _livEnt ? _livEnt.m_6844_(EquipmentSlot.FEET).m_41777_() : ItemStack.f_41583_));
                                _player.m_150109_().m_6596_();
                            } else if (entitytospawn instanceof LivingEntity _entity)
                                _entity.m_8061_(EquipmentSlot.FEET, (entity instanceof LivingEntity _livEnt ? _livEnt.m_6844_(EquipmentSlot.FEET).m_41777_() : ItemStack.f_41583_));
                            if (entitytospawn instanceof Player _player) {
                                _player.m_150109_().f_35975_.set(1, (entity instanceof LivingEntity _livEnt ? _livEnt.m_6844_(EquipmentSlot.LEGS).m_41777_() : ItemStack.f_41583_));
                                _player.m_150109_().m_6596_();
                            } else if (entitytospawn instanceof LivingEntity _entity)
                                _entity.m_8061_(EquipmentSlot.LEGS, (entity instanceof LivingEntity _livEnt ? _livEnt.m_6844_(EquipmentSlot.LEGS).m_41777_() : ItemStack.f_41583_));
                            if (entitytospawn instanceof Player _player) {
                                _player.m_150109_().f_35975_.set(2, (entity instanceof LivingEntity _livEnt ? _livEnt.m_6844_(EquipmentSlot.CHEST).m_41777_() : ItemStack.f_41583_));
                                _player.m_150109_().m_6596_();
                            } else if (entitytospawn instanceof LivingEntity _entity)
                                _entity.m_8061_(EquipmentSlot.CHEST, (entity instanceof LivingEntity _livEnt ? _livEnt.m_6844_(EquipmentSlot.CHEST).m_41777_() : ItemStack.f_41583_));
                            if (entitytospawn instanceof Player _player) {
                                _player.m_150109_().f_35975_.set(3, (entity instanceof LivingEntity _livEnt ? _livEnt.m_6844_(EquipmentSlot.HEAD).m_41777_() : ItemStack.f_41583_));
                                _player.m_150109_().m_6596_();
                            } else if (entitytospawn instanceof LivingEntity _entity)
                                _entity.m_8061_(EquipmentSlot.HEAD, (entity instanceof LivingEntity _livEnt ? _livEnt.m_6844_(EquipmentSlot.HEAD).m_41777_() : ItemStack.f_41583_));
                            entitytospawn.getPersistentData().m_128347_("friend_num", entity.getPersistentData().m_128459_("friend_num"));
                            entitytospawn.getPersistentData().m_128347_("friend_num2", entity.getPersistentData().m_128459_("friend_num"));
                            entitytospawn.getPersistentData().m_128347_("Tagged",
                                    (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique);
                            entitytospawn.getPersistentData().m_128347_("Tagged",
                                    (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique);
                            entitytospawn.getPersistentData().m_128359_("Owner", (entity.m_20149_()));
                            entitytospawn.getPersistentData().m_128359_("OWNER_UUID", entity.m_20149_());
                            if (entitytospawn instanceof TamableAnimal _toTame && entity instanceof Player _owner)
                                _toTame.m_21828_(_owner);
                            entitytospawn.getPersistentData().m_128379_("UseCursedTechnique", true);
                            entitytospawn.getPersistentData().m_128379_("JujutsuSorcerer", (entity.getPersistentData().m_128471_("JujutsuSorcerer")));
                            entitytospawn.getPersistentData().m_128379_("CursedSpirit", (entity.getPersistentData().m_128471_("CursedSpirit")));
                            entitytospawn.getPersistentData().m_128379_("CurseUser", (entity.getPersistentData().m_128471_("CurseUser")));
                            // Added to the level last; restoring world follows.
                            _level.m_7967_(entitytospawn);
                        }
                    }
                    world = _worldorig;
                }
            }
        }
    }

    // True if a living clone owned by this entity is loaded on the server (owner UUID, or the "Owner" tag as fallback).
    private static boolean hasActiveClone(LevelAccessor world, Entity owner) {
        // Outside a ServerLevel no clone is counted, so execute continues, then finds no
        // ServerLevel to spawn in either.
        if (!(world instanceof ServerLevel level))
            return false;

        UUID ownerId = owner.m_20148_();

        // Only clones that LiveClones still sees in a level of this same server are checked. That
        // covers every level of that server, not only the owner's dimension.
        for (CloneEntity clone : LiveClones.visible(level.m_7654_())) {
            // Clones whose m_6084_() is false are skipped and no longer block a new spawn.
            if (!clone.m_6084_())
                continue;

            UUID cloneOwner = clone.m_21805_();
            // When m_21805_() gives null, the "Owner" persistent string is tried instead; an empty
            // string is not parsed.
            if (cloneOwner == null) {
                String ownerStr = clone.getPersistentData().m_128461_("Owner");
                if (ownerStr != null && !ownerStr.isEmpty()) {
                    // A malformed string throws IllegalArgumentException, which is swallowed.
                    // cloneOwner stays null and this clone simply does not match.
                    try {
                        cloneOwner = UUID.fromString(ownerStr);
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }

            // ownerId.equals(null) is false, so a clone whose owner was found neither way never
            // matches. The first match returns true at once.
            if (ownerId.equals(cloneOwner))
                return true;
        }
        return false;
    }

    // Weakly tracks clones that joined a server level, so unloaded ones are dropped by the GC.
    @Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
    public static final class LiveClones {
        /**
         * A set view of a WeakHashMap. Nothing in this class removes entries; they vanish only
         * once a clone is garbage collected. Clones that are stale but still referenced are
         * filtered out in visible().
         */
        private static final Set<CloneEntity> CLONES = Collections.newSetFromMap(new WeakHashMap<>());

        /**
         * LOWEST priority runs this after handlers of higher priority. Because receiveCanceled is
         * left at its default of false, a join that an earlier handler cancelled is never
         * recorded.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public static void onJoin(EntityJoinLevelEvent event) {
            // Events whose level reports m_5776_() as true are ignored, so clones joining such a
            // level never enter CLONES.
            if (event.getLevel().m_5776_())
                return;
            // Only CloneEntity instances are kept; every other joining entity is ignored.
            if (event.getEntity() instanceof CloneEntity clone)
                CLONES.add(clone);
        }

        /**
         * Returns a new list of recorded clones that still sit in a ServerLevel of the given
         * server. Callers can change the list without touching CLONES.
         */
        public static List<CloneEntity> visible(MinecraftServer server) {
            List<CloneEntity> result = new ArrayList<>();
            // Iterates a copy of CLONES, so joins recorded or entries cleared by the collector
            // while the loop runs do not disturb it.
            for (CloneEntity clone : new ArrayList<>(CLONES)) {
                // An entry passes three tests. The clone's level is a ServerLevel, that level
                // belongs to this server, and m_8791_ called with the clone's m_20148_() returns
                // this very object, compared with == rather than equals. Any other result,
                // including null, leaves the clone out.
                if (clone.m_9236_() instanceof ServerLevel level
                        && level.m_7654_() == server
                        && level.m_8791_(clone.m_20148_()) == clone) {
                    result.add(clone);
                }
            }
            return result;
        }
    }

    /**
     * Scales the clone's stats down from the owner's and does nothing unless both are
     * LivingEntity. Each owner-based attribute changes only when the clone and owner both have it
     * and both instances are non-null. A missing one keeps whatever execute set before the call.
     */
    private static void applyCloneDebuff(Entity cloneEntity, Entity ownerEntity) {
        if (!(cloneEntity instanceof LivingEntity))
            return;
        if (!(ownerEntity instanceof LivingEntity))
            return;

        LivingEntity clone = (LivingEntity) cloneEntity;
        LivingEntity owner = (LivingEntity) ownerEntity;

        // f_22276_ needs only the clone to have it and is set to 100, whatever the owner's value.
        if (clone.m_21204_().m_22171_(Attributes.f_22276_)) {
            AttributeInstance attr = clone.m_21051_(Attributes.f_22276_);
            if (attr != null) {
                attr.m_22100_(100);
            }
        }

        // Thirty percent of the owner's f_22281_ with a floor of 0.5. An owner at 10 gives 3.0; an
        // owner at 1 gives 0.3, which is raised to 0.5.
        if (clone.m_21204_().m_22171_(Attributes.f_22281_) && owner.m_21204_().m_22171_(Attributes.f_22281_)) {
            AttributeInstance attr = clone.m_21051_(Attributes.f_22281_);
            AttributeInstance sourceAttr = owner.m_21051_(Attributes.f_22281_);
            if (attr != null && sourceAttr != null) {
                double ownerAtk = sourceAttr.m_22115_();
                attr.m_22100_(Math.max(0.5, ownerAtk * 0.3));
            }
        }

        // A quarter of the owner's f_22284_, never below 0. An owner at 20 gives 5.0, and a
        // negative owner value becomes 0.
        if (clone.m_21204_().m_22171_(Attributes.f_22284_) && owner.m_21204_().m_22171_(Attributes.f_22284_)) {
            AttributeInstance attr = clone.m_21051_(Attributes.f_22284_);
            AttributeInstance sourceAttr = owner.m_21051_(Attributes.f_22284_);
            if (attr != null && sourceAttr != null) {
                double ownerArmor = sourceAttr.m_22115_();
                attr.m_22100_(Math.max(0.0, ownerArmor * 0.25));
            }
        }

        // Same quarter rule for f_22285_: an owner at 8 gives 2.0.
        if (clone.m_21204_().m_22171_(Attributes.f_22285_) && owner.m_21204_().m_22171_(Attributes.f_22285_)) {
            AttributeInstance attr = clone.m_21051_(Attributes.f_22285_);
            AttributeInstance sourceAttr = owner.m_21051_(Attributes.f_22285_);
            if (attr != null && sourceAttr != null) {
                double ownerTough = sourceAttr.m_22115_();
                attr.m_22100_(Math.max(0.0, ownerTough * 0.25));
            }
        }

        // Half the owner's f_22279_ with a floor of 0.05. execute does not copy this attribute
        // first, so this is its only write here. An owner at 0.1 gives 0.05, and one at 0.3 gives
        // 0.15.
        if (clone.m_21204_().m_22171_(Attributes.f_22279_) && owner.m_21204_().m_22171_(Attributes.f_22279_)) {
            AttributeInstance attr = clone.m_21051_(Attributes.f_22279_);
            AttributeInstance sourceAttr = owner.m_21051_(Attributes.f_22279_);
            if (attr != null && sourceAttr != null) {
                double ownerSpeed = sourceAttr.m_22115_();
                attr.m_22100_(Math.max(0.05, ownerSpeed * 0.5));
            }
        }

        // f_22278_ becomes a quarter of the owner's value, floored at 0: an owner at 1.0 gives
        // 0.25.
        if (clone.m_21204_().m_22171_(Attributes.f_22278_) && owner.m_21204_().m_22171_(Attributes.f_22278_)) {
            AttributeInstance attr = clone.m_21051_(Attributes.f_22278_);
            AttributeInstance sourceAttr = owner.m_21051_(Attributes.f_22278_);
            if (attr != null && sourceAttr != null) {
                double ownerKb = sourceAttr.m_22115_();
                attr.m_22100_(Math.max(0.0, ownerKb * 0.25));
            }
        }

        // f_22282_ also drops to a quarter, floored at 0: an owner at 2 gives 0.5.
        if (clone.m_21204_().m_22171_(Attributes.f_22282_) && owner.m_21204_().m_22171_(Attributes.f_22282_)) {
            AttributeInstance attr = clone.m_21051_(Attributes.f_22282_);
            AttributeInstance sourceAttr = owner.m_21051_(Attributes.f_22282_);
            if (attr != null && sourceAttr != null) {
                double ownerAtkKb = sourceAttr.m_22115_();
                attr.m_22100_(Math.max(0.0, ownerAtkKb * 0.25));
            }
        }

        // The last step passes 100.0F to m_21153_. Each branch of execute makes its own m_21153_
        // call right after this method returns.
        clone.m_21153_(100.0F);
    }

}
