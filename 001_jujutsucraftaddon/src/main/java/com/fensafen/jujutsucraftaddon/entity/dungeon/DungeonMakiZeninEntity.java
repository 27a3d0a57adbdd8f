/*
 * Defines the awakened Maki dungeon boss on AbstractDungeonBossEntity. It fills six equipment
 * slots, head, both hands, chest, legs and feet, and delegates behaviour to AIZeninMakiProcedure.
 * It supplies a texture, the AI, attributes and a red boss bar. Unlike the cursed-spirit bosses it
 * does not override getFaction, so its faction is whatever AbstractDungeonBossEntity returns by
 * default.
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
 * Dungeon ボス: 覚醒後の禪院真希。
 * SPLIT_SOUL_KATANA と DRAGON_BONE を両手に持ち、行動は AIZeninMakiProcedure に任せる。
 */
public class DungeonMakiZeninEntity extends AbstractDungeonBossEntity {

    /**
     * Packet constructor: the packet is not read; the type is looked up from DUNGEON_MAKI_ZENIN.
     */
    public DungeonMakiZeninEntity(PlayMessages.SpawnEntity packet, Level world) {
        this(JujutsucraftaddonModEntities.DUNGEON_MAKI_ZENIN.get(), world);
    }

    public DungeonMakiZeninEntity(EntityType<DungeonMakiZeninEntity> type, Level world) {
        // The katana goes in the main hand and the bone in the offhand. Boots come from the normal
        // uniform, while head, chest and legs use the GLASSES_MAKI pieces.
        super(type, world);
        this.m_8061_(EquipmentSlot.HEAD,
                new ItemStack(JujutsucraftModItems.GLASSES_MAKI_HELMET.get()));
        this.m_8061_(EquipmentSlot.MAINHAND,
                new ItemStack(JujutsucraftModItems.SPLIT_SOUL_KATANA.get()));
        this.m_8061_(EquipmentSlot.OFFHAND,
                new ItemStack(JujutsucraftModItems.DRAGON_BONE.get()));
        this.m_8061_(EquipmentSlot.CHEST,
                new ItemStack(JujutsucraftModItems.GLASSES_MAKI_CHESTPLATE.get()));
        this.m_8061_(EquipmentSlot.LEGS,
                new ItemStack(JujutsucraftModItems.GLASSES_MAKI_LEGGINGS.get()));
        this.m_8061_(EquipmentSlot.FEET,
                new ItemStack(JujutsucraftModItems.UNIFORM_NORMAL_BOOTS.get()));
    }

    @Override
    protected String getDefaultTexture() { return "zenin_maki_awaked"; }

    @Override
    protected void executeAI(LevelAccessor world, double x, double y, double z) {
        // Each AI call is forwarded with the position and this entity; nothing is added before or
        // after the procedure.
        AIZeninMakiProcedure.execute(world, x, y, z, this);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Follows Gojo's six-attribute layout, including the extra f_22278_ value of 1 that the
        // five-attribute bosses lack. Its f_22276_ of 3000 ties Gojo, while its 12 and 25 equal
        // Hanami's.
        AttributeSupplier.Builder builder = Mob.m_21552_();
        builder = builder.m_22268_(Attributes.f_22279_, 0.3);
        builder = builder.m_22268_(Attributes.f_22276_, 3000);
        builder = builder.m_22268_(Attributes.f_22284_, 12);
        builder = builder.m_22268_(Attributes.f_22281_, 25);
        builder = builder.m_22268_(Attributes.f_22277_, 64);
        builder = builder.m_22268_(Attributes.f_22278_, 1);
        return builder;
    }

    @Override
    protected BossEvent.BossBarColor getBossBarColor() { return BossEvent.BossBarColor.RED; }
}
