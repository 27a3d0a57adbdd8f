// Stand-in for authlib: PropertyMap, with only what the mod calls.
package com.mojang.authlib.properties;

public class PropertyMap extends com.google.common.collect.ForwardingMultimap<String, Property> {
	private final com.google.common.collect.Multimap<String, Property> properties = com.google.common.collect.LinkedHashMultimap.create();

	public PropertyMap() {
	}

	@Override
	protected com.google.common.collect.Multimap<String, Property> delegate() {
		return properties;
	}
}
