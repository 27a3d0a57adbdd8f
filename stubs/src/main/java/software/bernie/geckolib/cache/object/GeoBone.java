// Stand-in for GeckoLib: GeoBone, with only what the mod calls.
package software.bernie.geckolib.cache.object;

public class GeoBone implements software.bernie.geckolib.core.animatable.model.CoreGeoBone {
	private final software.bernie.geckolib.cache.object.GeoBone parent;
	private final String name;
	private final java.util.List<software.bernie.geckolib.cache.object.GeoBone> children = new java.util.ArrayList<>();
	private final java.util.List<software.bernie.geckolib.cache.object.GeoCube> cubes = new java.util.ArrayList<>();
	private final Boolean mirror;
	private final Double inflate;
	private final Boolean dontRender;
	private final Boolean reset;
	private software.bernie.geckolib.core.state.BoneSnapshot initialSnapshot;
	private boolean hidden;
	private boolean childrenHidden = false;
	private float scaleX = 1;
	private float scaleY = 1;
	private float scaleZ = 1;
	private float positionX;
	private float positionY;
	private float positionZ;
	private float pivotX;
	private float pivotY;
	private float pivotZ;
	private float rotX;
	private float rotY;
	private float rotZ;
	private boolean trackingMatrices;
	private final org.joml.Matrix4f modelSpaceMatrix = new org.joml.Matrix4f();
	private final org.joml.Matrix4f localSpaceMatrix = new org.joml.Matrix4f();
	private final org.joml.Matrix4f worldSpaceMatrix = new org.joml.Matrix4f();

	public GeoBone(software.bernie.geckolib.cache.object.GeoBone parent, String name, Boolean mirror, Double inflate, Boolean dontRender, Boolean reset) {
		this.parent = parent;
		this.name = name;
		this.mirror = mirror;
		this.inflate = inflate;
		this.dontRender = dontRender;
		this.reset = reset;
	}

	public String getName() {
		return name;
	}

	public software.bernie.geckolib.cache.object.GeoBone getParent() {
		return parent;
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

	public float getPosX() {
		return positionX;
	}

	public float getPosY() {
		return positionY;
	}

	public float getPosZ() {
		return positionZ;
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

	/**
	 * Setters in this stub only store the value; GeckoLib's GeoBone setters also mark the bone's
	 * rotation, position or scale as changed.
	 */
	public void setRotX(float value) {
		this.rotX = value;
	}

	public void setRotY(float value) {
		this.rotY = value;
	}

	public void setRotZ(float value) {
		this.rotZ = value;
	}

	public void setPosX(float value) {
		this.positionX = value;
	}

	public void setPosY(float value) {
		this.positionY = value;
	}

	public void setPosZ(float value) {
		this.positionZ = value;
	}

	public void setScaleX(float value) {
		this.scaleX = value;
	}

	public void setScaleY(float value) {
		this.scaleY = value;
	}

	public void setScaleZ(float value) {
		this.scaleZ = value;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
		setChildrenHidden(hidden);
	}

	public void setChildrenHidden(boolean hideChildren) {
		this.childrenHidden = hideChildren;
	}

	public void setPivotX(float value) {
		this.pivotX = value;
	}

	public void setPivotY(float value) {
		this.pivotY = value;
	}

	public void setPivotZ(float value) {
		this.pivotZ = value;
	}

	public float getPivotX() {
		return pivotX;
	}

	public float getPivotY() {
		return pivotY;
	}

	public float getPivotZ() {
		return pivotZ;
	}

	public boolean isHidingChildren() {
		return childrenHidden;
	}

	public void saveInitialSnapshot() {
		if (initialSnapshot == null)
			initialSnapshot = new software.bernie.geckolib.core.state.BoneSnapshot(this);
	}

	public software.bernie.geckolib.core.state.BoneSnapshot getInitialSnapshot() {
		if (initialSnapshot == null)
			saveInitialSnapshot();
		return initialSnapshot;
	}

	public java.util.List<software.bernie.geckolib.cache.object.GeoBone> getChildBones() {
		return children;
	}

	public java.util.List<software.bernie.geckolib.cache.object.GeoCube> getCubes() {
		return cubes;
	}

	public int hashCode() {
		return java.util.Objects.hash(name, parent != null ? parent.getName() : 0, cubes.size(), children.size());
	}
}
