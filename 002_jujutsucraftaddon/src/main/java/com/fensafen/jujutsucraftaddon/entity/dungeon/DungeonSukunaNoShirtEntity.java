/*
 * Defines a lower-tier variant of DungeonSukunaEntity. It uses the same AI procedure and the same
 * CurseUser and FlagSukuna flags, but it has no equipment, a weaker permanent effect, no
 * TenShadowsTechnique keys, and smaller stats with a yellow bar. The effect is added when the
 * parent's spawn hook fires, and the flags are rewritten on each tick after the parent tick.
 */
package com.fensafen.jujutsucraftaddon.entity.dungeon;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.AISukunaProcedure;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.network.PlayMessages;

/**
 * Sukuna No Shirt Dungeon Boss
 * HP: 700, Power: 20, Armor: 10, Speed: 0.3
 */
public class DungeonSukunaNoShirtEntity extends AbstractDungeonBossEntity {

    public DungeonSukunaNoShirtEntity(PlayMessages.SpawnEntity packet, Level world) {
        // The packet is ignored. The registered DUNGEON_SUKUNA_NO_SHIRT type is passed to the main
        // constructor.
        this(JujutsucraftaddonModEntities.DUNGEON_SUKUNA_NO_SHIRT.get(), world);
    }

    public DungeonSukunaNoShirtEntity(EntityType<DungeonSukunaNoShirtEntity> type, Level world) {
        // No equipment is set, so every slot starts empty, which differs from
        // DungeonSukunaEntity's outfit.
        super(type, world);
    }

    @Override
    protected String getDefaultTexture() {
        return "sukunanoshirt";
    }

    @Override
    protected void onBossSpawn() {
        // The parent's spawn logic runs before the effect is added. The effect lasts forever
        // (duration -1), is non-ambient and shows no particles.
        super.onBossSpawn();
        // Sukuna No Shirt starts with Sukuna Effect level 10 (9)
        this.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.SUKUNA_EFFECT.get(), -1, 9, false, false));
    }

    @Override
    public void m_6075_() {
        // Because the parent tick comes first, its work on the first tick runs before these flags
        // exist.
        super.m_6075_();
        // Only an exact 0, which includes a missing key, is raised to 1; a negative value
        // persists.
        if (this.getPersistentData().m_128459_("CurseUser") == 0.0D) {
            this.getPersistentData().m_128347_("CurseUser", 1.0D);
        }
        // FlagSukuna follows the same exact-zero rule as CurseUser.
        if (this.getPersistentData().m_128459_("FlagSukuna") == 0.0D) {
            this.getPersistentData().m_128347_("FlagSukuna", 1.0D);
        }
    }

    @Override
    protected void executeAI(LevelAccessor world, double old_x, double old_y, double old_z) {
        // Shares AISukunaProcedure with DungeonSukunaEntity, but this entity carries a lower
        // effect amplifier and sets no TenShadowsTechnique keys.
        AISukunaProcedure.execute(world, old_x, old_y, old_z, this);
    }

    public static AttributeSupplier.Builder createAttributes() {
        AttributeSupplier.Builder builder = Mob.m_21552_();
        builder = builder.m_22268_(Attributes.f_22279_, 0.3D);
        builder = builder.m_22268_(Attributes.f_22276_, 700.0D);  // HP: 700
        builder = builder.m_22268_(Attributes.f_22284_, 10.0D);   // Armor: 10
        builder = builder.m_22268_(Attributes.f_22281_, 20.0D);   // Power: 20
        // A follow range of 64 is the distance within which the boss can track targets.
        builder = builder.m_22268_(Attributes.f_22277_, 64.0D);
        return builder;
    }

    @Override
    protected BossEvent.BossBarColor getBossBarColor() {
        return BossEvent.BossBarColor.YELLOW;
    }
}
