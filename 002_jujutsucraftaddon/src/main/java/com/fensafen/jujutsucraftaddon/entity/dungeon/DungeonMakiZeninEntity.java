/*
 * Defines the awakened Maki dungeon boss. It fills both hands and the chest, legs and feet slots,
 * shows a red boss bar, and passes its world, position and itself to AIZeninMakiProcedure on each
 * AI step. Equipment is set in the typed constructor, which the packet constructor reaches through
 * this(...), so every creation path gets the same items. createAttributes uses the 3000 tier and,
 * like Gojo and Hakari, sets f_22278_ to 1.0.
 */
package com.fensafen.jujutsucraftaddon.entity.dungeon;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.procedures.AIZeninMakiProcedure;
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
 * 禪院真希 - 覚醒ボス
 */
public class DungeonMakiZeninEntity extends AbstractDungeonBossEntity {

    /**
     * Silences the warning from the unchecked cast below, which narrows the registered
     * DUNGEON_MAKI_ZENIN type.
     */
    @SuppressWarnings("unchecked")
    public DungeonMakiZeninEntity(PlayMessages.SpawnEntity packet, Level world) {
        this((EntityType<DungeonMakiZeninEntity>) JujutsucraftaddonModEntities.DUNGEON_MAKI_ZENIN.get(), world);
    }

    public DungeonMakiZeninEntity(EntityType<DungeonMakiZeninEntity> type, Level world) {
        super(type, world);
        // This is the only boss in this set with items in both hands; the head slot stays empty.
        m_8061_(EquipmentSlot.MAINHAND,
            new ItemStack(JujutsucraftModItems.SPLIT_SOUL_KATANA.get()));
        m_8061_(EquipmentSlot.OFFHAND,
            new ItemStack(JujutsucraftModItems.DRAGON_BONE.get()));
        m_8061_(EquipmentSlot.CHEST,
            new ItemStack(JujutsucraftModItems.GLASSES_MAKI_CHESTPLATE.get()));
        m_8061_(EquipmentSlot.LEGS,
            new ItemStack(JujutsucraftModItems.GLASSES_MAKI_LEGGINGS.get()));
        m_8061_(EquipmentSlot.FEET,
            new ItemStack(JujutsucraftModItems.UNIFORM_NORMAL_BOOTS.get()));
    }

    @Override
    protected String getDefaultTexture() {
        return "zenin_maki_awaked";
    }

    @Override
    protected void executeAI(LevelAccessor world, double x, double y, double z) {
        // Each AI step is delegated with this entity as the last argument; the class adds no tick
        // or spawn logic of its own.
        AIZeninMakiProcedure.execute(world, x, y, z, this);
    }

    public static AttributeSupplier.Builder createAttributes() {
        AttributeSupplier.Builder builder = Mob.m_21552_();
        builder = builder.m_22268_(Attributes.f_22279_, 0.3);
        // Against Hakari's 3000, 15 and 20, it keeps 3000 but uses 12 and 25 for the next two
        // entries, the same pair Hanami uses.
        builder = builder.m_22268_(Attributes.f_22276_, 3000.0);
        builder = builder.m_22268_(Attributes.f_22284_, 12.0);
        builder = builder.m_22268_(Attributes.f_22281_, 25.0);
        builder = builder.m_22268_(Attributes.f_22277_, 64.0);
        builder = builder.m_22268_(Attributes.f_22278_, 1.0);
        return builder;
    }

    @Override
    protected BossEvent.BossBarColor getBossBarColor() {
        return BossEvent.BossBarColor.RED;
    }
}
