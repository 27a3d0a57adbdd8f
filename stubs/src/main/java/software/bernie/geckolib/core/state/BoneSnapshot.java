// Stand-in for GeckoLib: BoneSnapshot, with only what the mod calls.
package software.bernie.geckolib.core.state;

public class BoneSnapshot {
	private final software.bernie.geckolib.core.animatable.model.CoreGeoBone bone;
	private float scaleX;
	private float scaleY;
	private float scaleZ;
	/**
	 * The offsets are captured but have no getters here, unlike GeckoLib's snapshot, which exposes
	 * them.
	 */
	private float offsetPosX;
	private float offsetPosY;
	private float offsetPosZ;
	private float rotX;
	private float rotY;
	private float rotZ;

	public BoneSnapshot(software.bernie.geckolib.core.animatable.model.CoreGeoBone bone) {
		this.bone = bone;
		this.rotX = bone.getRotX();
		this.rotY = bone.getRotY();
		this.rotZ = bone.getRotZ();
		this.offsetPosX = bone.getPosX();
		this.offsetPosY = bone.getPosY();
		this.offsetPosZ = bone.getPosZ();
		this.scaleX = bone.getScaleX();
		this.scaleY = bone.getScaleY();
		this.scaleZ = bone.getScaleZ();
	}

	public software.bernie.geckolib.core.animatable.model.CoreGeoBone getBone() {
		return bone;
	}

	public float getScaleX() {
		return scaleX;
	}

	public float getScaleY() {
		return scaleY;
	}

	public float getScaleZ() {
		return scaleZ;
	}

	public float getRotX() {
		return rotX;
	}

	public float getRotY() {
		return rotY;
	}

	public float getRotZ() {
		return rotZ;
	}
}
