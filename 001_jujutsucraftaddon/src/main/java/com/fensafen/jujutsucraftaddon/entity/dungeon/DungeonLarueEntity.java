/*
 * Defines the Larue dungeon boss as a thin AbstractDungeonBossEntity subclass that only supplies
 * hook values: a texture name, the CURSED_SPIRIT faction, a white boss bar and AILarueProcedure as
 * its AI. No equipment is set. Its attribute values match DungeonMeiMeiEntity exactly.
 */
package com.fensafen.jujutsucraftaddon.entity.dungeon;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import net.mcreator.jujutsucraft.procedures.AILarueProcedure;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.network.PlayMessages;

/**
 * Dungeon ボス: ラルゥ。
 * 装備なし。行動は AILarueProcedure に任せる。
 */
public class DungeonLarueEntity extends AbstractDungeonBossEntity {

    /**
     * Packet constructor: the packet is ignored and the DUNGEON_LARUE registry entry supplies the
     * type.
     */
    public DungeonLarueEntity(PlayMessages.SpawnEntity packet, Level world) {
        this(JujutsucraftaddonModEntities.DUNGEON_LARUE.get(), world);
    }

    public DungeonLarueEntity(EntityType<DungeonLarueEntity> type, Level world) {
        // No slots are filled here, so any equipment comes only from what the parent sets.
        super(type, world);
    }

    @Override
    protected String getDefaultTexture() { return "larue"; }

    @Override
    protected NpcFaction getFaction() { return NpcFaction.CURSED_SPIRIT; }

    @Override
    protected void executeAI(LevelAccessor world, double x, double y, double z) {
        AILarueProcedure.execute(world, x, y, z, this);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Uses the same five attributes as the other bosses that extend AbstractDungeonBossEntity.
        // The values 300, 4 and 8 put it with Mei Mei at the low end, against 3000, 12 and 25 for
        // Maki.
        AttributeSupplier.Builder builder = Mob.m_21552_();
        builder = builder.m_22268_(Attributes.f_22279_, 0.3);
        builder = builder.m_22268_(Attributes.f_22276_, 300);
        builder = builder.m_22268_(Attributes.f_22284_, 4);
        builder = builder.m_22268_(Attributes.f_22281_, 8);
        builder = builder.m_22268_(Attributes.f_22277_, 64);
        return builder;
    }

    @Override
    protected BossEvent.BossBarColor getBossBarColor() { return BossEvent.BossBarColor.WHITE; }
}
