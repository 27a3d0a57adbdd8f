// Stand-in for authlib: Property, with only what the mod calls.
package com.mojang.authlib.properties;

public class Property<T> {
	protected Property() {
	}
	public Property(String string, String string2, String string3) {
	}
}
