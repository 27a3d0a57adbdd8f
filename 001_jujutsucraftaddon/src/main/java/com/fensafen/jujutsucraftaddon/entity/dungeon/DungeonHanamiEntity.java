/*
 * Defines the Hanami dungeon boss by filling the hooks of AbstractDungeonBossEntity: a texture
 * name, the CURSED_SPIRIT faction, a yellow boss bar, and an executeAI that hands each call to
 * AIHanamiProcedure. The main constructor sets three equipment slots. A static builder supplies
 * the attribute values.
 */
package com.fensafen.jujutsucraftaddon.entity.dungeon;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.procedures.AIHanamiProcedure;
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
 * Dungeon ボス: 花御。
 * HANAMI_HAND をオフハンドに持ち、HANAMI_EYE_HELMET と todo_aoi のレギンスを装備する。
 */
public class DungeonHanamiEntity extends AbstractDungeonBossEntity {

    /**
     * Packet constructor: the packet is not read; the type comes from the DUNGEON_HANAMI registry
     * entry.
     */
    public DungeonHanamiEntity(PlayMessages.SpawnEntity packet, Level world) {
        this(JujutsucraftaddonModEntities.DUNGEON_HANAMI.get(), world);
    }

    /**
     * Only offhand, head and legs are filled; main hand, chest and feet stay as the parent leaves
     * them.
     */
    public DungeonHanamiEntity(EntityType<DungeonHanamiEntity> type, Level world) {
        super(type, world);
        this.m_8061_(EquipmentSlot.OFFHAND,
                new ItemStack(JujutsucraftModItems.HANAMI_HAND.get()));
        this.m_8061_(EquipmentSlot.HEAD,
                new ItemStack(JujutsucraftModItems.HANAMI_EYE_HELMET.get()));
        this.m_8061_(EquipmentSlot.LEGS,
                new ItemStack(JujutsucraftModItems.CLOTHES_TODO_AOI_LEGGINGS.get()));
    }

    @Override
    protected String getDefaultTexture() { return "hanami_skin"; }

    @Override
    protected NpcFaction getFaction() { return NpcFaction.CURSED_SPIRIT; }

    @Override
    protected void executeAI(LevelAccessor world, double x, double y, double z) {
        // Passes the position and this entity straight through; any targeting or attack choice is
        // made inside AIHanamiProcedure.
        AIHanamiProcedure.execute(world, x, y, z, this);
    }

    /**
     * Sets five attributes over the base mob set. Unlike Gojo and Maki, no f_22278_ value is
     * added, so that attribute keeps its base default.
     */
    public static AttributeSupplier.Builder createAttributes() {
        AttributeSupplier.Builder builder = Mob.m_21552_();
        builder = builder.m_22268_(Attributes.f_22279_, 0.3);
        builder = builder.m_22268_(Attributes.f_22276_, 800);
        builder = builder.m_22268_(Attributes.f_22284_, 12);
        builder = builder.m_22268_(Attributes.f_22281_, 25);
        builder = builder.m_22268_(Attributes.f_22277_, 64);
        return builder;
    }

    @Override
    protected BossEvent.BossBarColor getBossBarColor() { return BossEvent.BossBarColor.YELLOW; }
}
