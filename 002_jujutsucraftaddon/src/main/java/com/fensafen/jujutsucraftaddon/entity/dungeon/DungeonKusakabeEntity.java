/*
 * Defines the Kusakabe dungeon boss: it holds a sword in the main hand, wears chest, leg and boot
 * pieces, uses a white boss bar, and passes its world, position and itself to
 * AIKusakabeAtsuyaProcedure on each AI step. No spawn effects or tick override are added, so the
 * rest of its behaviour comes from AbstractDungeonBossEntity. Its stats tie with Larue's for the
 * lowest in this set.
 */
package com.fensafen.jujutsucraftaddon.entity.dungeon;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.procedures.AIKusakabeAtsuyaProcedure;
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
 * 日下部篤也 - ボス
 */
public class DungeonKusakabeEntity extends AbstractDungeonBossEntity {

    @SuppressWarnings("unchecked")
    public DungeonKusakabeEntity(PlayMessages.SpawnEntity packet, Level world) {
        // Packet path: only the registered DUNGEON_KUSAKABE type is forwarded, so equipment is
        // still set by the typed constructor.
        this(JujutsucraftaddonModEntities.DUNGEON_KUSAKABE.get(), world);
    }

    public DungeonKusakabeEntity(EntityType<DungeonKusakabeEntity> type, Level world) {
        super(type, world);
        // The main hand is filled, unlike Geto and Gojo; the head slot and off hand stay empty.
        // The boots are the same item Maki wears.
        m_8061_(EquipmentSlot.MAINHAND,
            new ItemStack(JujutsucraftModItems.SWORD_KUSAKABE.get()));
        m_8061_(EquipmentSlot.CHEST,
            new ItemStack(JujutsucraftModItems.CLOTHES_KUSAKABE_CHESTPLATE.get()));
        m_8061_(EquipmentSlot.LEGS,
            new ItemStack(JujutsucraftModItems.CLOTHES_KUSAKABE_LEGGINGS.get()));
        m_8061_(EquipmentSlot.FEET,
            new ItemStack(JujutsucraftModItems.UNIFORM_NORMAL_BOOTS.get()));
    }

    @Override
    protected String getDefaultTexture() {
        return "kusakabe_atsuya";
    }

    @Override
    protected void executeAI(LevelAccessor world, double x, double y, double z) {
        AIKusakabeAtsuyaProcedure.execute(world, x, y, z, this);
    }

    public static AttributeSupplier.Builder createAttributes() {
        AttributeSupplier.Builder builder = Mob.m_21552_();
        builder = builder.m_22268_(Attributes.f_22279_, 0.3);
        // 300, 4 and 8 are the smallest values in this set for these three entries, tied with
        // Larue. Geto, the other boss with a white bar, uses 450, 6 and 12.
        builder = builder.m_22268_(Attributes.f_22276_, 300.0);
        builder = builder.m_22268_(Attributes.f_22284_, 4.0);
        builder = builder.m_22268_(Attributes.f_22281_, 8.0);
        builder = builder.m_22268_(Attributes.f_22277_, 64.0);
        return builder;
    }

    @Override
    protected BossEvent.BossBarColor getBossBarColor() {
        return BossEvent.BossBarColor.WHITE;
    }
}
