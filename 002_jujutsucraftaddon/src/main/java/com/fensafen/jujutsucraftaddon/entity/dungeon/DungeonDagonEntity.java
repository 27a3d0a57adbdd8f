/*
 * Dagon boss built on the dungeon boss base. It wears a head and a chest piece, starts with the
 * "dagon1" texture, and runs AIDagonProcedure on each tick through executeAI. Its tick also holds
 * the CurseUser persistent value at 1 once the base tick has finished. Like Choso, it uses a
 * YELLOW bar and therefore the YELLOW effect tier, and it keeps the default SORCERER faction.
 */
package com.fensafen.jujutsucraftaddon.entity.dungeon;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.procedures.AIDagonProcedure;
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

public class DungeonDagonEntity extends AbstractDungeonBossEntity {

	public DungeonDagonEntity(PlayMessages.SpawnEntity packet, Level world) {
		// Network spawn constructor: it delegates with the registered DUNGEON_DAGON type.
		this(JujutsucraftaddonModEntities.DUNGEON_DAGON.get(), world);
	}

	public DungeonDagonEntity(EntityType<DungeonDagonEntity> type, Level world) {
		// Only HEAD and CHEST are filled here; the other armor slots are left as the base
		// constructor set them.
		super(type, world);
		// Dagon's gear in the armor slots
		this.m_8061_(EquipmentSlot.HEAD, new ItemStack(JujutsucraftModItems.CLOTHES_DAGON_HELMET.get()));
		this.m_8061_(EquipmentSlot.CHEST, new ItemStack(JujutsucraftModItems.CLOTHES_DAGON_CHESTPLATE.get()));
	}

	@Override
	protected String getDefaultTexture() {
		return "dagon1";
	}

	@Override
	public void m_6075_() {
		// super runs first, and that includes executeAI. So on a tick where CurseUser is restored,
		// the AI procedure has already run while the value was 0.
		super.m_6075_();
		if (this.getPersistentData().m_128459_("CurseUser") == 0) {
			this.getPersistentData().m_128347_("CurseUser", 1);
		}
	}

	@Override
	protected void executeAI(LevelAccessor world, double x, double y, double z) {
		// Delegate to JJK's Dagon AI procedure
		AIDagonProcedure.execute(world, x, y, z, this);
	}

	/**
	 * Creates attributes for the Dagon boss.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		// Same values as Choso except f_22281_, which is 20 here instead of 15.
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.3d);
		builder = builder.m_22268_(Attributes.f_22276_, 600d);
		builder = builder.m_22268_(Attributes.f_22284_, 8.0d);
		builder = builder.m_22268_(Attributes.f_22281_, 20.0d);
		builder = builder.m_22268_(Attributes.f_22277_, 64.0d);
		return builder;
	}

	@Override
	protected BossEvent.BossBarColor getBossBarColor() {
		// Gives the same YELLOW effect tier as Choso.
		return BossEvent.BossBarColor.YELLOW;
	}

}
