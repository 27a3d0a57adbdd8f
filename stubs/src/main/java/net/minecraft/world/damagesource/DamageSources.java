// Stand-in for Minecraft: DamageSources, the level's makers of damage sources.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
	private final RegistryAccess registries;

	public DamageSources(RegistryAccess registries) {
		this.registries = registries;
	}

	/**
	 * Looks the type up in the registry on every call, and each maker returns a new DamageSource,
	 * whereas Minecraft's class fetches the registry once and hands out one stored source apiece
	 * for the fixed kinds such as generic and magic.
	 */
	private Holder.Reference<DamageType> type(ResourceKey<DamageType> key) {
		return registries.<DamageType>m_175515_(Registries.f_268580_).m_246971_(key);
	}

	/** source */
	public DamageSource m_269079_(ResourceKey<DamageType> key) {
		return new DamageSource(type(key));
	}

	/** source, with a direct cause */
	public DamageSource m_268998_(ResourceKey<DamageType> key, Entity entity) {
		return new DamageSource(type(key), entity);
	}

	/** source, with a direct and an indirect cause */
	public DamageSource m_269298_(ResourceKey<DamageType> key, Entity direct, Entity causing) {
		return new DamageSource(type(key), direct, causing);
	}

	/** generic */
	public DamageSource m_269264_() {
		return m_269079_(DamageTypes.f_268724_);
	}

	/** magic */
	public DamageSource m_269425_() {
		return m_269079_(DamageTypes.f_268515_);
	}

	/** indirectMagic */
	public DamageSource m_269104_(Entity direct, Entity causing) {
		return m_269298_(DamageTypes.f_268530_, direct, causing);
	}

	/** thrown */
	public DamageSource m_269036_(Entity direct, Entity causing) {
		return m_269298_(DamageTypes.f_268722_, direct, causing);
	}

	/** fellOutOfWorld */
	public DamageSource m_269318_() {
		return m_269079_(DamageTypes.f_268671_);
	}

	/** lightningBolt */
	public DamageSource m_269548_() {
		return m_269079_(DamageTypes.f_268450_);
	}

	/** mobAttack */
	public DamageSource m_269333_(LivingEntity mob) {
		return m_268998_(DamageTypes.f_268464_, mob);
	}

	/** playerAttack */
	public DamageSource m_269075_(Player player) {
		return m_268998_(DamageTypes.f_268566_, player);
	}

	public DamageSource magic() {
		return m_269425_();
	}

	public DamageSource mobAttack(LivingEntity mob) {
		return m_269333_(mob);
	}

	public DamageSource playerAttack(Player player) {
		return m_269075_(player);
	}

	/** genericKill */
	public DamageSource m_287172_() {
		return m_269079_(DamageTypes.f_286979_);
	}

	/** trident */
	public DamageSource m_269525_(Entity direct, Entity causing) {
		return m_269298_(DamageTypes.f_268739_, direct, causing);
	}
}
