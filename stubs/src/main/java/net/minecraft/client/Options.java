// Stand-in for Minecraft: Options, with only what the mod calls.
package net.minecraft.client;

/**
 * Client options as plain fields and OptionInstance holders with fixed defaults; values change
 * only through their setters, and nothing is read from or written to disk.
 */
public class Options {
	public boolean f_92062_;

	public boolean f_92083_;

	public boolean f_92126_ = true;

	public boolean f_263744_;

	public final net.minecraft.client.KeyMapping f_92085_ = new net.minecraft.client.KeyMapping("key.forward", 87, "key.categories.movement");

	public final net.minecraft.client.KeyMapping f_92086_ = new net.minecraft.client.KeyMapping("key.left", 65, "key.categories.movement");

	public final net.minecraft.client.KeyMapping f_92087_ = new net.minecraft.client.KeyMapping("key.back", 83, "key.categories.movement");

	public final net.minecraft.client.KeyMapping f_92088_ = new net.minecraft.client.KeyMapping("key.right", 68, "key.categories.movement");

	public final net.minecraft.client.KeyMapping f_92089_ = new net.minecraft.client.KeyMapping("key.jump", 32, "key.categories.movement");

	public final net.minecraft.client.KeyMapping f_92090_ = new net.minecraft.client.KeyMapping("key.sneak", 340, "key.categories.movement");

	public final net.minecraft.client.KeyMapping f_92092_ = new net.minecraft.client.KeyMapping("key.inventory", 69, "key.categories.inventory");

	private net.minecraft.client.CameraType cameraType = net.minecraft.client.CameraType.FIRST_PERSON;
	private final net.minecraft.client.OptionInstance<Boolean> bobView = new net.minecraft.client.OptionInstance<>("options.viewBobbing", true);
	private final net.minecraft.client.OptionInstance<Integer> fov = new net.minecraft.client.OptionInstance<>("options.fov", 70);
	private final net.minecraft.client.OptionInstance<Integer> guiScale = new net.minecraft.client.OptionInstance<>("options.guiScale", 0);
	private final net.minecraft.client.OptionInstance<Integer> renderDistance = new net.minecraft.client.OptionInstance<>("options.renderDistance", 12);
	private final net.minecraft.client.OptionInstance<Integer> framerateLimit = new net.minecraft.client.OptionInstance<>("options.framerateLimit", 120);
	private final net.minecraft.client.OptionInstance<net.minecraft.client.CloudStatus> cloudStatus = new net.minecraft.client.OptionInstance<>("options.renderClouds", net.minecraft.client.CloudStatus.FANCY);
	private final java.util.Map<net.minecraft.sounds.SoundSource, net.minecraft.client.OptionInstance<Double>> soundSourceVolumes = new java.util.EnumMap<>(net.minecraft.sounds.SoundSource.class);

	public Options() {
	}

	public net.minecraft.client.OptionInstance<Boolean> m_231817_() {
		return bobView;
	}

	public net.minecraft.client.OptionInstance<Integer> m_231837_() {
		return fov;
	}

	public net.minecraft.client.OptionInstance<Integer> m_231928_() {
		return guiScale;
	}

	public net.minecraft.client.OptionInstance<Integer> m_231984_() {
		return renderDistance;
	}

	public net.minecraft.client.OptionInstance<Integer> m_232035_() {
		return framerateLimit;
	}

	public net.minecraft.client.OptionInstance<net.minecraft.client.CloudStatus> m_232050_() {
		return cloudStatus;
	}

	public net.minecraft.client.OptionInstance<Double> m_246669_(net.minecraft.sounds.SoundSource source) {
		return soundSourceVolumes.computeIfAbsent(source, s -> new net.minecraft.client.OptionInstance<>("soundCategory." + s, 1.0D));
	}

	public float m_92147_(net.minecraft.sounds.SoundSource source) {
		return m_246669_(source).m_231551_().floatValue();
	}

	public int m_193772_() {
		return renderDistance.m_231551_();
	}

	public net.minecraft.client.CameraType m_92176_() {
		return cameraType;
	}

	public void m_92157_(net.minecraft.client.CameraType cameraType) {
		this.cameraType = cameraType;
	}

	/**
	 * Does nothing here; Minecraft's save writes every option to options.txt.
	 */
	public void m_92169_() {
	}

	public net.minecraft.client.OptionInstance<Integer> fov() {
		return m_231837_();
	}

	public net.minecraft.client.CameraType getCameraType() {
		return m_92176_();
	}

	public void setCameraType(net.minecraft.client.CameraType cameraType) {
		m_92157_(cameraType);
	}

	public net.minecraft.client.OptionInstance<Double> getSoundSourceOptionInstance(net.minecraft.sounds.SoundSource source) {
		return m_246669_(source);
	}
}
