// Stand-in for GeckoLib: BakedGeoModel, with only what the mod calls.
package software.bernie.geckolib.cache.object;

/**
 * Holds only the bone list. GeckoLib's record also carries the model's properties.
 */
public record BakedGeoModel(java.util.List<software.bernie.geckolib.cache.object.GeoBone> topLevelBones) {
	public java.util.Optional<software.bernie.geckolib.cache.object.GeoBone> getBone(String name) {
		for (software.bernie.geckolib.cache.object.GeoBone bone : topLevelBones) {
			software.bernie.geckolib.cache.object.GeoBone childBone = searchForChildBone(bone, name);
			if (childBone != null)
				return java.util.Optional.of(childBone);
		}
		return java.util.Optional.empty();
	}

	public software.bernie.geckolib.cache.object.GeoBone searchForChildBone(software.bernie.geckolib.cache.object.GeoBone parent, String name) {
		if (parent.getName().equals(name))
			return parent;
		for (software.bernie.geckolib.cache.object.GeoBone bone : parent.getChildBones()) {
			software.bernie.geckolib.cache.object.GeoBone found = searchForChildBone(bone, name);
			if (found != null)
				return found;
		}
		return null;
	}
}
