// Stand-in for Minecraft: DamageSource, with only what the mod calls.
package net.minecraft.world.damagesource;

public class DamageSource {
	private final net.minecraft.core.Holder<DamageType> type;
	private final net.minecraft.world.entity.Entity directEntity;
	private final net.minecraft.world.entity.Entity causingEntity;
	private final net.minecraft.world.phys.Vec3 damageSourcePosition;

	public DamageSource(net.minecraft.core.Holder<DamageType> type, net.minecraft.world.entity.Entity directEntity, net.minecraft.world.entity.Entity causingEntity, net.minecraft.world.phys.Vec3 position) {
		this.type = type;
		this.directEntity = directEntity;
		this.causingEntity = causingEntity;
		this.damageSourcePosition = position;
	}

	public DamageSource(net.minecraft.core.Holder<DamageType> type, net.minecraft.world.entity.Entity directEntity, net.minecraft.world.entity.Entity causingEntity) {
		this(type, directEntity, causingEntity, null);
	}

	public DamageSource(net.minecraft.core.Holder<DamageType> type, net.minecraft.world.phys.Vec3 position) {
		this(type, null, null, position);
	}

	public DamageSource(net.minecraft.core.Holder<DamageType> type, net.minecraft.world.entity.Entity entity) {
		this(type, entity, entity);
	}

	public DamageSource(net.minecraft.core.Holder<DamageType> type) {
		this(type, null, null, null);
	}

	/** getDirectEntity */
	public net.minecraft.world.entity.Entity m_7640_() {
		return directEntity;
	}

	/** getEntity: the entity that caused the damage. */
	public net.minecraft.world.entity.Entity m_7639_() {
		return causingEntity;
	}

	/** is(ResourceKey) */
	public boolean m_276093_(net.minecraft.resources.ResourceKey<DamageType> key) {
		return type != null && type.m_203543_().map(k -> k == key).orElse(false);
	}

	// The damage types of each tag asked for, as the game's data lists them, read once.
	private static final java.util.Map<net.minecraft.tags.TagKey<DamageType>, java.util.List<String>> TAGS = new java.util.concurrent.ConcurrentHashMap<>();

	/** is(TagKey): whether the tag's data (data/NS/tags/damage_type/PATH.json) lists the source's damage type; a tag no data defines lists none. */
	public boolean m_269533_(net.minecraft.tags.TagKey<DamageType> tag) {
		// Reads the tag's JSON from the classpath once per tag and checks the type against the
		// listed strings, where Minecraft asks the registry's bound tags; a # entry naming another
		// tag is not expanded, replace is ignored, and a null type gives false.
		return type != null && type.m_203543_().map(k -> TAGS.computeIfAbsent(tag, DamageSource::tagValues).contains(k.m_135782_().toString())).orElse(false);
	}

	private static java.util.List<String> tagValues(net.minecraft.tags.TagKey<DamageType> tag) {
		java.util.List<String> values = new java.util.ArrayList<>();
		try (java.io.InputStream in = DamageSource.class.getResourceAsStream("/data/" + tag.location().m_135827_() + "/tags/damage_type/" + tag.location().m_135815_() + ".json")) {
			if (in != null)
				for (com.google.gson.JsonElement value : com.google.gson.JsonParser.parseReader(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("values"))
					values.add(value.getAsString());
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
		return values;
	}

	/** getMsgId */
	public String m_19385_() {
		DamageType t = m_269415_();
		// Falls back to generic for a null type, where Minecraft reads msgId straight from the
		// type.
		return t == null ? "generic" : t.msgId();
	}

	@Override
	public String toString() {
		return "DamageSource (" + m_19385_() + ")";
	}

	/** type */
	public DamageType m_269415_() {
		return type == null ? null : type.m_203334_();
	}

	/** typeHolder */
	public net.minecraft.core.Holder<DamageType> m_269150_() {
		return type;
	}

	/** getSourcePosition */
	public net.minecraft.world.phys.Vec3 m_7270_() {
		if (damageSourcePosition != null)
			return damageSourcePosition;
		return directEntity == null ? null : directEntity.m_20182_();
	}

	/** getSourcePositionRaw: the position given when the source was made, if any. */
	public net.minecraft.world.phys.Vec3 m_269181_() {
		return damageSourcePosition;
	}

	public net.minecraft.world.entity.Entity getEntity() {
		return m_7639_();
	}

}
