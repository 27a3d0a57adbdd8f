/*
 * Defines a dungeon boss on AbstractDungeonBossEntity that wears Itadori uniform pieces from
 * construction, uses the itadori_yuji default texture, hands each AI step to
 * AIItadoriYujiProcedure and shows a red boss bar. Its base attribute values come from the static
 * createAttributes builder, not from the constructors.
 */
package com.fensafen.jujutsucraftaddon.entity.dungeon;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.procedures.AIItadoriYujiProcedure;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.network.PlayMessages;

public class DungeonYujiEntity extends AbstractDungeonBossEntity {

    /**
     * The packet's contents are never read. The type is taken from the DUNGEON_YUJI registry entry
     * and passed to the other constructor, so both paths end with the same armour.
     */
    public DungeonYujiEntity(PlayMessages.SpawnEntity packet, Level world) {
        this(JujutsucraftaddonModEntities.DUNGEON_YUJI.get(), world);
    }

    public DungeonYujiEntity(EntityType<DungeonYujiEntity> type, Level world) {
        super(type, world);
        // Armour is set on every construction, and the main hand is left empty, unlike the Yuta
        // boss.
        this.m_8061_(EquipmentSlot.CHEST, new ItemStack(JujutsucraftModItems.UNIFORM_ITADORI_CHESTPLATE.get()));
        this.m_8061_(EquipmentSlot.LEGS, new ItemStack(JujutsucraftModItems.UNIFORM_ITADORI_LEGGINGS.get()));
        this.m_8061_(EquipmentSlot.FEET, new ItemStack(JujutsucraftModItems.UNIFORM_NORMAL_BOOTS.get()));
    }

    @Override
    protected String getDefaultTexture() {
        return "itadori_yuji";
    }

    @Override
    protected void executeAI(LevelAccessor world, double x, double y, double z) {
        // Passes the given coordinates through unchanged with this entity as the acting mob, so
        // AIItadoriYujiProcedure decides each step's behaviour.
        AIItadoriYujiProcedure.execute(world, x, y, z, this);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Starts from the generic mob builder and overrides six attributes. f_22276_ is 3000 here
        // against 900 for the Yuki boss, and f_22278_ is set to 1.0, which the Yuki builder leaves
        // at its default.
        AttributeSupplier.Builder builder = Mob.m_21552_();
        builder = builder.m_22268_(Attributes.f_22279_, 0.3);
        builder = builder.m_22268_(Attributes.f_22276_, 3000);
        builder = builder.m_22268_(Attributes.f_22284_, 12);
        builder = builder.m_22268_(Attributes.f_22281_, 25);
        builder = builder.m_22268_(Attributes.f_22277_, 64);
        builder = builder.m_22268_(Attributes.f_22278_, 1.0);
        return builder;
    }

    @Override
    protected net.minecraft.world.BossEvent.BossBarColor getBossBarColor() {
        return net.minecraft.world.BossEvent.BossBarColor.RED;
    }
}
