// Stand-in for authlib: GameProfile, with only what the mod calls.
package com.mojang.authlib;

public class GameProfile {
	private java.util.UUID id;
	private String name;

	protected GameProfile() {
	}
	public String getName() {
		return name;
	}

	public java.util.UUID getId() {
		return id;
	}

	private final com.mojang.authlib.properties.PropertyMap properties = new com.mojang.authlib.properties.PropertyMap();

	public com.mojang.authlib.properties.PropertyMap getProperties() {
		return properties;
	}
	/**
	 * Accepts a null id with a blank name; authlib throws IllegalArgumentException there.
	 */
	public GameProfile(java.util.UUID uUID, String string) {
		this.id = uUID;
		this.name = string;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GameProfile p && java.util.Objects.equals(id, p.id) && java.util.Objects.equals(name, p.name);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(id, name);
	}

	@Override
	public String toString() {
		return "GameProfile[id=" + id + ", name=" + name + "]";
	}
}
