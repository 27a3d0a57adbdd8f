/*
 * Defines the Rozetsu dungeon boss as a minimal AbstractDungeonBossEntity subclass: no equipment,
 * the CURSED_SPIRIT faction, a yellow boss bar and AIRozetsuProcedure as the AI. Spawn handling is
 * inherited from the parent unchanged.
 */
package com.fensafen.jujutsucraftaddon.entity.dungeon;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import net.mcreator.jujutsucraft.procedures.AIRozetsuProcedure;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.network.PlayMessages;

/**
 * Dungeon ボス: Rozetsu。
 * 独自装備なし、行動は AIRozetsuProcedure に任せる。
 */
public class DungeonRozetsuEntity extends AbstractDungeonBossEntity {

    /**
     * Packet constructor: the packet is ignored and DUNGEON_ROZETSU supplies the type.
     */
    public DungeonRozetsuEntity(PlayMessages.SpawnEntity packet, Level world) {
        this(JujutsucraftaddonModEntities.DUNGEON_ROZETSU.get(), world);
    }

    public DungeonRozetsuEntity(EntityType<DungeonRozetsuEntity> type, Level world) {
        // Nothing is equipped here, so any equipment comes only from the parent.
        super(type, world);
    }

    @Override
    protected String getDefaultTexture() { return "rozetsu"; }

    @Override
    protected NpcFaction getFaction() { return NpcFaction.CURSED_SPIRIT; }

    @Override
    protected void executeAI(LevelAccessor world, double x, double y, double z) {
        AIRozetsuProcedure.execute(world, x, y, z, this);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // The values 550, 8 and 12 match no other boss here. Its f_22276_ of 550 is above Megumi's
        // 500, but its f_22281_ of 12 is below Megumi's 15.
        AttributeSupplier.Builder builder = Mob.m_21552_();
        builder = builder.m_22268_(Attributes.f_22279_, 0.3);
        builder = builder.m_22268_(Attributes.f_22276_, 550);
        builder = builder.m_22268_(Attributes.f_22284_, 8);
        builder = builder.m_22268_(Attributes.f_22281_, 12);
        builder = builder.m_22268_(Attributes.f_22277_, 64);
        return builder;
    }

    @Override
    protected BossEvent.BossBarColor getBossBarColor() { return BossEvent.BossBarColor.YELLOW; }
}
