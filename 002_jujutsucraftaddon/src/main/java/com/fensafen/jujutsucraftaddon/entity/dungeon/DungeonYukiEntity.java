/*
 * Defines a dungeon boss on AbstractDungeonBossEntity with no equipment set, the tsukumo_yuki
 * default texture, AI steps handed to AITsukumoYukiProcedure and a yellow boss bar. It follows the
 * same layout as the other dungeon bosses, with lower values in its static attribute builder.
 */
package com.fensafen.jujutsucraftaddon.entity.dungeon;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import net.mcreator.jujutsucraft.procedures.AITsukumoYukiProcedure;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.network.PlayMessages;

public class DungeonYukiEntity extends AbstractDungeonBossEntity {

    /**
     * The spawn packet is ignored, and the type comes from the DUNGEON_YUKI registry entry.
     */
    public DungeonYukiEntity(PlayMessages.SpawnEntity packet, Level world) {
        this(JujutsucraftaddonModEntities.DUNGEON_YUKI.get(), world);
    }

    public DungeonYukiEntity(EntityType<DungeonYukiEntity> type, Level world) {
        super(type, world);
    }

    @Override
    protected String getDefaultTexture() {
        return "tsukumo_yuki";
    }

    @Override
    protected void executeAI(LevelAccessor world, double x, double y, double z) {
        AITsukumoYukiProcedure.execute(world, x, y, z, this);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Sets only five attributes, so f_22278_ keeps the generic mob default. f_22276_ of 900
        // and f_22281_ of 15 are the lowest among the dungeon bosses shown.
        AttributeSupplier.Builder builder = Mob.m_21552_();
        builder = builder.m_22268_(Attributes.f_22279_, 0.3);
        builder = builder.m_22268_(Attributes.f_22276_, 900);
        builder = builder.m_22268_(Attributes.f_22284_, 10);
        builder = builder.m_22268_(Attributes.f_22281_, 15);
        builder = builder.m_22268_(Attributes.f_22277_, 64);
        return builder;
    }

    @Override
    protected net.minecraft.world.BossEvent.BossBarColor getBossBarColor() {
        return net.minecraft.world.BossEvent.BossBarColor.YELLOW;
    }
}
