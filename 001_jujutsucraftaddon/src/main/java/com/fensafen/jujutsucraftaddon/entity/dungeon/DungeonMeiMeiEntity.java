/*
 * Defines the Mei Mei dungeon boss on AbstractDungeonBossEntity. It holds MEI_MEI_AXE in the main
 * hand and runs AIMeiMeiProcedure each time the parent calls executeAI. Its onBossSpawn extends
 * the parent's by summoning crows, on the server level only. Its attributes and white boss bar
 * match the Larue boss.
 */
package com.fensafen.jujutsucraftaddon.entity.dungeon;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.procedures.AIMeiMeiProcedure;
import net.mcreator.jujutsucraft.procedures.SummonCrowProcedure;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.network.PlayMessages;

/**
 * Dungeon ボス: 冥冥。
 * MEI_MEI_AXE (斧) が主武器。
 * 召喚時には SummonCrowProcedure 経由でカラスを出す。
 */
public class DungeonMeiMeiEntity extends AbstractDungeonBossEntity {

    /**
     * Packet constructor: the packet is not read; DUNGEON_MEI_MEI supplies the type.
     */
    public DungeonMeiMeiEntity(PlayMessages.SpawnEntity packet, Level world) {
        this(JujutsucraftaddonModEntities.DUNGEON_MEI_MEI.get(), world);
    }

    public DungeonMeiMeiEntity(EntityType<DungeonMeiMeiEntity> type, Level world) {
        // Only the main hand is filled; every other slot stays as the parent leaves it.
        super(type, world);
        this.m_8061_(EquipmentSlot.MAINHAND,
                new ItemStack(JujutsucraftModItems.MEI_MEI_AXE.get()));
    }

    @Override
    protected String getDefaultTexture() { return "meimei"; }

    @Override
    protected void onBossSpawn() {
        // The parent's spawn handling runs before the crows are summoned.
        super.onBossSpawn();
        // 初期カラスを配置
        try {
            // The level check limits summoning to a server level, so on any other level nothing
            // happens. The procedure receives this entity and its three coordinates. Any Throwable
            // it raises, errors included, is caught and dropped, so a failed summon does not
            // propagate out of onBossSpawn.
            if (this.m_9236_() instanceof ServerLevel srv)
                SummonCrowProcedure.execute(
                        srv, this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
        } catch (Throwable e) {
            // 召喚失敗は無視する
        }
    }

    @Override
    protected void executeAI(LevelAccessor world, double x, double y, double z) {
        AIMeiMeiProcedure.execute(world, x, y, z, this);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Uses values identical to DungeonLarueEntity: 300, 4 and 8 in the f_22276_, f_22284_ and
        // f_22281_ slots.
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
