/*
 * Defines a dungeon boss by plugging fixed data into AbstractDungeonBossEntity: a texture key, a
 * white boss bar, three worn items, and an AI step that hands the entity and its coordinates to
 * AIGetoSchoolDaysProcedure. Both constructors end in the typed one, so the equipment is set
 * however the entity is created. The static createAttributes supplies the base stat values for the
 * entity type.
 */
package com.fensafen.jujutsucraftaddon.entity.dungeon;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.procedures.AIGetoSchoolDaysProcedure;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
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
 * 夏油傑 - 高校時代ボス
 */
public class DungeonGetoEntity extends AbstractDungeonBossEntity {

    @SuppressWarnings("unchecked")
    public DungeonGetoEntity(PlayMessages.SpawnEntity packet, Level world) {
        // Packet spawn path: the packet's contents are not read. The registered DUNGEON_GETO type
        // is looked up and passed on, so the equipment setup below also runs for entities built
        // from a spawn packet.
        this(JujutsucraftaddonModEntities.DUNGEON_GETO.get(), world);
    }

    public DungeonGetoEntity(EntityType<DungeonGetoEntity> type, Level world) {
        super(type, world);
        // Only chest, legs and feet are filled; the head slot and both hands stay empty. The boots
        // are the same item Gojo wears.
        m_8061_(EquipmentSlot.CHEST,
            new ItemStack(JujutsucraftModItems.UNIFORM_NORMAL_CHESTPLATE.get()));
        m_8061_(EquipmentSlot.LEGS,
            new ItemStack(JujutsucraftModItems.UNIFORM_GETO_LEGGINGS.get()));
        m_8061_(EquipmentSlot.FEET,
            new ItemStack(JujutsucraftModItems.UNIFORM_GOJO_BOOTS.get()));
    }

    // 死亡時の特殊ドロップなし
    @Override
    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {}

    @Override
    protected String getDefaultTexture() {
        return "geto_suguru_school";
    }

    @Override
    protected void executeAI(LevelAccessor world, double x, double y, double z) {
        // The base class calls this with this entity's world and position; the boss's own
        // behaviour for each AI step is left entirely to the shared procedure.
        AIGetoSchoolDaysProcedure.execute(world, x, y, z, this);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Each m_22268_ call returns the builder, and the result is reassigned so the chain
        // continues on it. The five values in order are 0.3, 450, 6, 12 and 64.
        AttributeSupplier.Builder builder = Mob.m_21552_();
        builder = builder.m_22268_(Attributes.f_22279_, 0.3);
        // 450 is low against the 3000 used by Gojo, Hakari and Maki, and it is the lowest value
        // here apart from Kusakabe and Larue at 300.
        builder = builder.m_22268_(Attributes.f_22276_, 450.0); // 低HP
        builder = builder.m_22268_(Attributes.f_22284_, 6.0);
        builder = builder.m_22268_(Attributes.f_22281_, 12.0);
        builder = builder.m_22268_(Attributes.f_22277_, 64.0);
        return builder;
    }

    @Override
    protected BossEvent.BossBarColor getBossBarColor() {
        // White is shared with Kusakabe and Larue, while the 3000-value bosses use red.
        return BossEvent.BossBarColor.WHITE;
    }
}
