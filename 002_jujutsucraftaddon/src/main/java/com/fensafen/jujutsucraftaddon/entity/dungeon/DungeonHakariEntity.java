/*
 * Defines the Hakari dungeon boss: four armour pieces from head to feet, a texture key, a red boss
 * bar, and an AI step that passes the world, the position and the entity to AIHakariProcedure. It
 * adds no spawn-time effects or tick hooks, so everything beyond equipment and stats comes from
 * AbstractDungeonBossEntity and that procedure. createAttributes matches Gojo and Maki in using
 * 3000 and in setting f_22278_.
 */
package com.fensafen.jujutsucraftaddon.entity.dungeon;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.procedures.AIHakariProcedure;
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
 * 秤金次 - ボス
 */
public class DungeonHakariEntity extends AbstractDungeonBossEntity {

    @SuppressWarnings("unchecked")
    public DungeonHakariEntity(PlayMessages.SpawnEntity packet, Level world) {
        // Packet path: the packet is ignored and the registered DUNGEON_HAKARI type is forwarded,
        // so the equipment setup in the typed constructor still runs.
        this(JujutsucraftaddonModEntities.DUNGEON_HAKARI.get(), world);
    }

    public DungeonHakariEntity(EntityType<DungeonHakariEntity> type, Level world) {
        super(type, world);
        // This is the only boss in this set that fills all four armour slots; both hands stay
        // empty.
        m_8061_(EquipmentSlot.HEAD,
            new ItemStack(JujutsucraftModItems.CLOTHES_HAKARI_KINJI_HELMET.get()));
        m_8061_(EquipmentSlot.CHEST,
            new ItemStack(JujutsucraftModItems.CLOTHES_HAKARI_KINJI_CHESTPLATE.get()));
        m_8061_(EquipmentSlot.LEGS,
            new ItemStack(JujutsucraftModItems.CLOTHES_HAKARI_KINJI_LEGGINGS.get()));
        m_8061_(EquipmentSlot.FEET,
            new ItemStack(JujutsucraftModItems.CLOTHES_HAKARI_KINJI_BOOTS.get()));
    }

    @Override
    protected String getDefaultTexture() {
        return "hakari_kinji";
    }

    @Override
    protected void executeAI(LevelAccessor world, double x, double y, double z) {
        // Each AI step is handed off with this entity as the last argument; nothing else in this
        // class changes per tick.
        AIHakariProcedure.execute(world, x, y, z, this);
    }

    public static AttributeSupplier.Builder createAttributes() {
        AttributeSupplier.Builder builder = Mob.m_21552_();
        builder = builder.m_22268_(Attributes.f_22279_, 0.3);
        // It keeps Gojo's 3000 here, but the next two entries are lower: 15 instead of 20, and 20
        // instead of 40.
        builder = builder.m_22268_(Attributes.f_22276_, 3000.0);
        builder = builder.m_22268_(Attributes.f_22284_, 15.0);
        builder = builder.m_22268_(Attributes.f_22281_, 20.0);
        builder = builder.m_22268_(Attributes.f_22277_, 64.0);
        builder = builder.m_22268_(Attributes.f_22278_, 1.0);
        return builder;
    }

    @Override
    protected BossEvent.BossBarColor getBossBarColor() {
        return BossEvent.BossBarColor.RED;
    }
}
