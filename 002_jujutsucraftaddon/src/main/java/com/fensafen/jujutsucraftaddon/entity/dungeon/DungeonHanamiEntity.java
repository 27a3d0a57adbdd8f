/*
 * Defines the Hanami dungeon boss and marks it as a curse user through its persistent data.
 * Construction equips an off-hand item, a head piece and leggings. Each m_6075_ call first runs
 * the base tick and then writes 1 if the CurseUser value reads 0. The AI step is delegated to
 * AIHanamiProcedure, and createAttributes with the yellow bar sets its stats and display.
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
 * 花御 - 呪霊ボス
 */
public class DungeonHanamiEntity extends AbstractDungeonBossEntity {

    @SuppressWarnings("unchecked")
    public DungeonHanamiEntity(PlayMessages.SpawnEntity packet, Level world) {
        this(JujutsucraftaddonModEntities.DUNGEON_HANAMI.get(), world);
    }

    public DungeonHanamiEntity(EntityType<DungeonHanamiEntity> type, Level world) {
        super(type, world);
        // Only the off hand, head and legs are filled; the main hand, chest and feet stay empty.
        m_8061_(EquipmentSlot.OFFHAND,
            new ItemStack(JujutsucraftModItems.HANAMI_HAND.get()));
        m_8061_(EquipmentSlot.HEAD,
            new ItemStack(JujutsucraftModItems.HANAMI_EYE_HELMET.get()));
        m_8061_(EquipmentSlot.LEGS,
            new ItemStack(JujutsucraftModItems.CLOTHES_TODO_AOI_LEGGINGS.get()));
    }

    @Override
    protected String getDefaultTexture() {
        return "hanami_skin";
    }

    @Override
    public void m_6075_() {
        // super.m_6075_() runs before the flag check, so on the call that first writes the flag,
        // the base logic still sees 0.
        super.m_6075_();
        // 呪霊として扱うためのフラグを立てる
        if (this.getPersistentData().m_128459_("CurseUser") == 0) {
            this.getPersistentData().m_128347_("CurseUser", 1);
        }
    }

    @Override
    protected void executeAI(LevelAccessor world, double x, double y, double z) {
        AIHanamiProcedure.execute(world, x, y, z, this);
    }

    public static AttributeSupplier.Builder createAttributes() {
        AttributeSupplier.Builder builder = Mob.m_21552_();
        builder = builder.m_22268_(Attributes.f_22279_, 0.3);
        // 800 sits between Geto's 450 and the 3000 bosses; Mahito, the other boss with the
        // CurseUser flag, uses 900.
        builder = builder.m_22268_(Attributes.f_22276_, 800.0);
        builder = builder.m_22268_(Attributes.f_22284_, 12.0);
        builder = builder.m_22268_(Attributes.f_22281_, 25.0);
        builder = builder.m_22268_(Attributes.f_22277_, 64.0);
        return builder;
    }

    @Override
    protected BossEvent.BossBarColor getBossBarColor() {
        // Yellow is used only by the two bosses that set the CurseUser flag, Hanami and Mahito.
        return BossEvent.BossBarColor.YELLOW;
    }
}
