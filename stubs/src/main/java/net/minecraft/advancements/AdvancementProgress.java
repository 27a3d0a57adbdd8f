// Stand-in for Minecraft: AdvancementProgress, with only what the mod calls.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracks completion per criterion in insertion order; update drops criteria missing from the map
 * and adds new ones undone.
 */
public class AdvancementProgress {
	private final Map<String, CriterionProgress> criteria = new LinkedHashMap<>();

	public AdvancementProgress() {
	}

	/** update: the criteria the advancement has. */
	public void m_8198_(Map<String, Criterion> criteria) {
		this.criteria.keySet().retainAll(criteria.keySet());
		for (String name : criteria.keySet())
			this.criteria.computeIfAbsent(name, k -> new CriterionProgress());
	}

	/** isDone */
	public boolean m_8193_() {
		// Done only when every criterion is, whereas Minecraft's needs just one done criterion in
		// each requirement group.
		if (criteria.isEmpty())
			return false;
		for (CriterionProgress p : criteria.values())
			if (!p.m_12911_())
				return false;
		return true;
	}

	/** hasProgress */
	public boolean m_8206_() {
		for (CriterionProgress p : criteria.values())
			if (p.m_12911_())
				return true;
		return false;
	}

	/** grantProgress */
	public boolean m_8196_(String name) {
		CriterionProgress p = criteria.get(name);
		if (p == null || p.m_12911_())
			return false;
		p.m_12912_();
		return true;
	}

	/** revokeProgress */
	public boolean m_8209_(String name) {
		CriterionProgress p = criteria.get(name);
		if (p == null || !p.m_12911_())
			return false;
		p.m_12913_();
		return true;
	}

	/** getCriterion */
	public CriterionProgress m_8214_(String name) {
		return criteria.get(name);
	}

	/** getRemainingCriteria */
	public Iterable<String> m_8219_() {
		List<String> list = new ArrayList<>();
		for (Map.Entry<String, CriterionProgress> e : criteria.entrySet())
			if (!e.getValue().m_12911_())
				list.add(e.getKey());
		return list;
	}

	/** getCompletedCriteria */
	public Iterable<String> m_8220_() {
		List<String> list = new ArrayList<>();
		for (Map.Entry<String, CriterionProgress> e : criteria.entrySet())
			if (e.getValue().m_12911_())
				list.add(e.getKey());
		return list;
	}

	public boolean isDone() {
		return m_8193_();
	}

	public Iterable<String> getRemainingCriteria() {
		return m_8219_();
	}

	public Iterable<String> getCompletedCriteria() {
		return m_8220_();
	}
}
