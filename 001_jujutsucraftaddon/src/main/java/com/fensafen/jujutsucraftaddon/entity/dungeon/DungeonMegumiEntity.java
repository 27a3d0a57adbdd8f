/*
 * Defines the Megumi dungeon boss on AbstractDungeonBossEntity. The constructor dresses it in a
 * hair helmet and the normal uniform. onBossSpawn seeds thirteen persistent-data keys on top of
 * the parent's spawn handling. executeAI hands each call to AIFushiguroMegumiProcedure. The
 * faction is left to the parent's default, as with Maki.
 */
package com.fensafen.jujutsucraftaddon.entity.dungeon;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.procedures.AIFushiguroMegumiProcedure;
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
 * Dungeon ボス: 伏黒恵。
 * 召喚時点で TenShadowsTechnique1..13 を解放する。
 * HAIR_FUSHIGURO_MEGUMI_HELMET + 制服。
 */
public class DungeonMegumiEntity extends AbstractDungeonBossEntity {

    /**
     * Packet constructor: the packet is ignored; DUNGEON_MEGUMI supplies the type.
     */
    public DungeonMegumiEntity(PlayMessages.SpawnEntity packet, Level world) {
        this(JujutsucraftaddonModEntities.DUNGEON_MEGUMI.get(), world);
    }

    public DungeonMegumiEntity(EntityType<DungeonMegumiEntity> type, Level world) {
        super(type, world);
        this.m_8061_(EquipmentSlot.HEAD,
                new ItemStack(JujutsucraftModItems.HAIR_FUSHIGURO_MEGUMI_HELMET.get()));
        this.m_8061_(EquipmentSlot.CHEST,
                new ItemStack(JujutsucraftModItems.UNIFORM_NORMAL_CHESTPLATE.get()));
        this.m_8061_(EquipmentSlot.LEGS,
                new ItemStack(JujutsucraftModItems.UNIFORM_NORMAL_LEGGINGS.get()));
        this.m_8061_(EquipmentSlot.FEET,
                new ItemStack(JujutsucraftModItems.UNIFORM_NORMAL_BOOTS.get()));
    }

    @Override
    protected String getDefaultTexture() { return "fushiguro_megumi"; }

    @Override
    protected void onBossSpawn() {
        // The parent's spawn handling runs first, so the technique keys are added after it rather
        // than replacing it.
        super.onBossSpawn();
        // Ten Shadows Technique1..13 のうち未設定のものを解放
        for (int i = 1; i <= 13; i++) {
            String key = "TenShadowsTechnique" + i;
            // A key is written with 1 only when the check does not find it, so a value already
            // stored under that key is left alone. Running the loop a second time changes nothing.
            if (!this.getPersistentData().m_128441_(key)) {
                this.getPersistentData().m_128347_(key, 1);
            }
        }
    }

    @Override
    protected void executeAI(LevelAccessor world, double x, double y, double z) {
        AIFushiguroMegumiProcedure.execute(world, x, y, z, this);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Sets five attributes. The values 500, 8 and 15 sit between Larue's 300, 4 and 8 and
        // Hanami's 800, 12 and 25.
        AttributeSupplier.Builder builder = Mob.m_21552_();
        builder = builder.m_22268_(Attributes.f_22279_, 0.3);
        builder = builder.m_22268_(Attributes.f_22276_, 500);
        builder = builder.m_22268_(Attributes.f_22284_, 8);
        builder = builder.m_22268_(Attributes.f_22281_, 15);
        builder = builder.m_22268_(Attributes.f_22277_, 64);
        return builder;
    }

    @Override
    protected BossEvent.BossBarColor getBossBarColor() { return BossEvent.BossBarColor.YELLOW; }
}
