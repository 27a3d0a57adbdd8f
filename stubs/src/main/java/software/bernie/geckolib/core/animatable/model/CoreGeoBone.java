// Stand-in for GeckoLib: CoreGeoBone, with only what the mod calls.
package software.bernie.geckolib.core.animatable.model;

public interface CoreGeoBone {
	String getName();

	software.bernie.geckolib.core.animatable.model.CoreGeoBone getParent();

	float getRotX();

	float getRotY();

	float getRotZ();

	float getPosX();

	float getPosY();

	float getPosZ();

	float getScaleX();

	float getScaleY();

	float getScaleZ();

	void setRotX(float value);

	void setRotY(float value);

	void setRotZ(float value);

	default void updateRotation(float xRot, float yRot, float zRot) {
		setRotX(xRot);
		setRotY(yRot);
		setRotZ(zRot);
	}

	void setPosX(float value);

	void setPosY(float value);

	void setPosZ(float value);

	default void updatePosition(float posX, float posY, float posZ) {
		setPosX(posX);
		setPosY(posY);
		setPosZ(posZ);
	}

	void setScaleX(float value);

	void setScaleY(float value);

	void setScaleZ(float value);

	default void updateScale(float scaleX, float scaleY, float scaleZ) {
		setScaleX(scaleX);
		setScaleY(scaleY);
		setScaleZ(scaleZ);
	}

	void setPivotX(float value);

	void setPivotY(float value);

	void setPivotZ(float value);

	default void updatePivot(float pivotX, float pivotY, float pivotZ) {
		setPivotX(pivotX);
		setPivotY(pivotY);
		setPivotZ(pivotZ);
	}

	float getPivotX();

	float getPivotY();

	float getPivotZ();

	boolean isHidden();

	boolean isHidingChildren();

	void setHidden(boolean hidden);

	void setChildrenHidden(boolean hideChildren);

	void saveInitialSnapshot();

	software.bernie.geckolib.core.state.BoneSnapshot getInitialSnapshot();

	default software.bernie.geckolib.core.state.BoneSnapshot saveSnapshot() {
		return new software.bernie.geckolib.core.state.BoneSnapshot(this);
	}

	java.util.List<? extends software.bernie.geckolib.core.animatable.model.CoreGeoBone> getChildBones();

	/**
	 * Empty defaults here; GeckoLib's GeoBone implements these by setting and clearing per-bone
	 * change flags.
	 */
	default void markScaleAsChanged() {
	}

	default void markRotationAsChanged() {
	}

	default void markPositionAsChanged() {
	}

	default void resetStateChanges() {
	}
}
