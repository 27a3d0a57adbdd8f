/*
 * Defines the Mahito dungeon boss: it wears nothing, uses a yellow bar, and delegates each AI step
 * to AIMahitoProcedure. Like Hanami, it overrides m_6075_ to run the base tick and then set the
 * persistent CurseUser value to 1 whenever it reads 0, so the flag is restored on later calls even
 * if something clears it. Both constructors end in the typed one, which only calls the base
 * constructor.
 */
package com.fensafen.jujutsucraftaddon.entity.dungeon;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import net.mcreator.jujutsucraft.procedures.AIMahitoProcedure;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.network.PlayMessages;

/**
 * 真人 - 呪霊ボス
 */
public class DungeonMahitoEntity extends AbstractDungeonBossEntity {

    @SuppressWarnings("unchecked")
    public DungeonMahitoEntity(PlayMessages.SpawnEntity packet, Level world) {
        // Packet path: only the registered DUNGEON_MAHITO type is forwarded; the packet contents
        // are not read.
        this(JujutsucraftaddonModEntities.DUNGEON_MAHITO.get(), world);
    }

    public DungeonMahitoEntity(EntityType<DungeonMahitoEntity> type, Level world) {
        super(type, world);
    }

    @Override
    protected String getDefaultTexture() {
        return "mahito";
    }

    @Override
    public void m_6075_() {
        // The base tick runs first, so on the call that first sets the flag, the base logic still
        // sees 0.
        super.m_6075_();
        // 呪霊として扱うためのフラグを立てる
        if (this.getPersistentData().m_128459_("CurseUser") == 0) {
            this.getPersistentData().m_128347_("CurseUser", 1);
        }
    }

    @Override
    protected void executeAI(LevelAccessor world, double x, double y, double z) {
        AIMahitoProcedure.execute(world, x, y, z, this);
    }

    public static AttributeSupplier.Builder createAttributes() {
        AttributeSupplier.Builder builder = Mob.m_21552_();
        builder = builder.m_22268_(Attributes.f_22279_, 0.3);
        // 900 is the highest value here among the bosses below 3000, paired with 10 and 20 for the
        // next two entries.
        builder = builder.m_22268_(Attributes.f_22276_, 900.0);
        builder = builder.m_22268_(Attributes.f_22284_, 10.0);
        builder = builder.m_22268_(Attributes.f_22281_, 20.0);
        builder = builder.m_22268_(Attributes.f_22277_, 64.0);
        return builder;
    }

    @Override
    protected BossEvent.BossBarColor getBossBarColor() {
        return BossEvent.BossBarColor.YELLOW;
    }
}
