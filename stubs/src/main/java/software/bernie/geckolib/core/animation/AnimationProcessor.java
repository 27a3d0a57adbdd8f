// Stand-in for GeckoLib: AnimationProcessor, with only what the mod calls.
package software.bernie.geckolib.core.animation;

/**
 * Built without a model, unlike GeckoLib's processor, which takes its GeoModel, and it never ticks
 * animations: bones are only registered, each with its initial snapshot saved.
 */
public class AnimationProcessor<T extends software.bernie.geckolib.core.animatable.GeoAnimatable> {
	private final java.util.Map<String, software.bernie.geckolib.core.animatable.model.CoreGeoBone> bones = new java.util.LinkedHashMap<>();
	public boolean reloadAnimations = false;

	public AnimationProcessor() {
	}

	public static final class QueuedAnimation {
		private final software.bernie.geckolib.core.animation.Animation animation;
		private final software.bernie.geckolib.core.animation.Animation.LoopType loopType;

		public QueuedAnimation(software.bernie.geckolib.core.animation.Animation animation, software.bernie.geckolib.core.animation.Animation.LoopType loopType) {
			this.animation = animation;
			this.loopType = loopType;
		}

		public software.bernie.geckolib.core.animation.Animation animation() {
			return animation;
		}

		public software.bernie.geckolib.core.animation.Animation.LoopType loopType() {
			return loopType;
		}
	}

	public void setActiveModel(java.util.List<? extends software.bernie.geckolib.core.animatable.model.CoreGeoBone> modelBones) {
		bones.clear();
		for (software.bernie.geckolib.core.animatable.model.CoreGeoBone bone : modelBones)
			registerGeoBone(bone);
	}

	private void registerGeoBone(software.bernie.geckolib.core.animatable.model.CoreGeoBone bone) {
		bone.saveInitialSnapshot();
		bones.put(bone.getName(), bone);
		for (software.bernie.geckolib.core.animatable.model.CoreGeoBone child : bone.getChildBones())
			registerGeoBone(child);
	}

	public software.bernie.geckolib.core.animatable.model.CoreGeoBone getBone(String boneName) {
		return bones.get(boneName);
	}

}
