// Stand-in for Minecraft: Advancement, with only what the mod calls.
package net.minecraft.advancements;

/**
 * Keeps only id, parent and criteria, unlike Minecraft's, which also holds rewards.
 */
public class Advancement {
	private final net.minecraft.resources.ResourceLocation id;
	private final Advancement parent;
	private final java.util.Map<String, Criterion> criteria;

	public Advancement(net.minecraft.resources.ResourceLocation id, Advancement parent, java.util.Map<String, Criterion> criteria) {
		this.id = id;
		this.parent = parent;
		this.criteria = criteria;
	}

	/** getId */
	public net.minecraft.resources.ResourceLocation m_138327_() {
		return id;
	}

	/** getParent */
	public Advancement m_138319_() {
		return parent;
	}

	/** getCriteria */
	public java.util.Map<String, Criterion> m_138325_() {
		return criteria;
	}
}
