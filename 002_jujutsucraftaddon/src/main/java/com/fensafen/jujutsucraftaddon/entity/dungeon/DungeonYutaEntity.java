/*
 * Defines a dungeon boss on AbstractDungeonBossEntity that is built holding the Okkotsu sword and
 * wearing uniform armour. It uses the okkotsu_yuta default texture, hands each AI step to
 * AIOkkotsuProcedure and shows a red boss bar. Its base attribute values come from the static
 * createAttributes builder, separate from the constructors.
 */
package com.fensafen.jujutsucraftaddon.entity.dungeon;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.procedures.AIOkkotsuProcedure;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.network.PlayMessages;

public class DungeonYutaEntity extends AbstractDungeonBossEntity {

    /**
     * The packet's contents are never read. The registered DUNGEON_YUTA type is passed on, so both
     * constructors end with the same loadout.
     */
    public DungeonYutaEntity(PlayMessages.SpawnEntity packet, Level world) {
        this(JujutsucraftaddonModEntities.DUNGEON_YUTA.get(), world);
    }

    public DungeonYutaEntity(EntityType<DungeonYutaEntity> type, Level world) {
        super(type, world);
        // This is the only boss shown here that fills the main hand. The leggings and boots are
        // the normal uniform pieces, while the chestplate is Okkotsu's own.
        this.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(JujutsucraftModItems.SWORD_OKKOTSU_YUTA.get()));
        this.m_8061_(EquipmentSlot.CHEST, new ItemStack(JujutsucraftModItems.UNIFORM_OKKOTSU_CHESTPLATE.get()));
        this.m_8061_(EquipmentSlot.LEGS, new ItemStack(JujutsucraftModItems.UNIFORM_NORMAL_LEGGINGS.get()));
        this.m_8061_(EquipmentSlot.FEET, new ItemStack(JujutsucraftModItems.UNIFORM_NORMAL_BOOTS.get()));
    }

    @Override
    protected String getDefaultTexture() {
        return "okkotsu_yuta";
    }

    @Override
    protected void executeAI(LevelAccessor world, double x, double y, double z) {
        // Passes the coordinates through unchanged with this entity as the acting mob, so
        // AIOkkotsuProcedure decides each step's behaviour.
        AIOkkotsuProcedure.execute(world, x, y, z, this);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Sets the same six attributes as the Yuji boss, with a matching f_22276_ of 3000. Here
        // f_22284_ is 15 rather than 12, and f_22281_ is 20 rather than 25.
        AttributeSupplier.Builder builder = Mob.m_21552_();
        builder = builder.m_22268_(Attributes.f_22279_, 0.3);
        builder = builder.m_22268_(Attributes.f_22276_, 3000);
        builder = builder.m_22268_(Attributes.f_22284_, 15);
        builder = builder.m_22268_(Attributes.f_22281_, 20);
        builder = builder.m_22268_(Attributes.f_22277_, 64);
        builder = builder.m_22268_(Attributes.f_22278_, 1.0);
        return builder;
    }

    @Override
    protected net.minecraft.world.BossEvent.BossBarColor getBossBarColor() {
        return net.minecraft.world.BossEvent.BossBarColor.RED;
    }
}
