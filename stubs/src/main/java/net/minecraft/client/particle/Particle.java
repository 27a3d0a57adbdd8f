// Stand-in for Minecraft: Particle, with only what the mod calls.
package net.minecraft.client.particle;

public abstract class Particle {
	protected final net.minecraft.client.multiplayer.ClientLevel f_107208_;
	protected double f_107209_;
	protected double f_107210_;
	protected double f_107211_;
	protected double f_107212_;
	protected double f_107213_;
	protected double f_107214_;
	protected double f_107215_;
	protected double f_107216_;
	protected double f_107217_;
	private net.minecraft.world.phys.AABB bb;
	protected boolean f_107219_ = true;
	protected boolean f_107220_;
	protected float f_107221_ = 0.6F;
	protected float f_107222_ = 1.8F;
	protected final net.minecraft.util.RandomSource f_107223_ = net.minecraft.util.RandomSource.m_216327_();
	protected int f_107224_;
	protected int f_107225_;
	protected float f_107226_;
	protected float f_107227_ = 1.0F;
	protected float f_107228_ = 1.0F;
	protected float f_107229_ = 1.0F;
	protected float f_107230_ = 1.0F;
	protected float f_107231_;
	protected float f_107204_;
	protected float f_172258_ = 0.98F;

	protected Particle(net.minecraft.client.multiplayer.ClientLevel level, double x, double y, double z) {
		this.f_107208_ = level;
		this.m_107250_(0.2F, 0.2F);
		this.m_107264_(x, y, z);
		this.f_107209_ = x;
		this.f_107210_ = y;
		this.f_107211_ = z;
		this.f_107225_ = (int) (4.0F / (this.f_107223_.m_188501_() * 0.9F + 0.1F));
	}

	public Particle(net.minecraft.client.multiplayer.ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
		this(level, x, y, z);
		// Speeds are stored as given, unlike Minecraft, which adds random spread and rescales
		// them.
		this.f_107215_ = xSpeed;
		this.f_107216_ = ySpeed;
		this.f_107217_ = zSpeed;
	}

	public void m_172260_(double xd, double yd, double zd) {
		this.f_107215_ = xd;
		this.f_107216_ = yd;
		this.f_107217_ = zd;
	}

	public net.minecraft.client.particle.Particle m_6569_(float scale) {
		this.m_107250_(0.2F * scale, 0.2F * scale);
		return this;
	}

	public net.minecraft.client.particle.Particle scale(float scale) {
		return m_6569_(scale);
	}

	public void m_107253_(float r, float g, float b) {
		this.f_107227_ = r;
		this.f_107228_ = g;
		this.f_107229_ = b;
	}

	public void m_107257_(int lifetime) {
		this.f_107225_ = lifetime;
	}

	public void m_5989_() {
		this.f_107209_ = this.f_107212_;
		this.f_107210_ = this.f_107213_;
		this.f_107211_ = this.f_107214_;
		if (this.f_107224_++ >= this.f_107225_) {
			this.m_107274_();
		} else {
			this.f_107216_ -= 0.04D * (double) this.f_107226_;
			this.m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);
			this.f_107215_ *= this.f_172258_;
			this.f_107216_ *= this.f_172258_;
			this.f_107217_ *= this.f_172258_;
		}
	}

	public abstract void m_5744_(com.mojang.blaze3d.vertex.VertexConsumer buffer, net.minecraft.client.Camera camera, float partialTick);

	public abstract net.minecraft.client.particle.ParticleRenderType m_7556_();

	public void m_107274_() {
		this.f_107220_ = true;
	}

	protected void m_107250_(float width, float height) {
		this.f_107221_ = width;
		this.f_107222_ = height;
		m_107264_(this.f_107212_, this.f_107213_, this.f_107214_);
	}

	public void m_107264_(double x, double y, double z) {
		this.f_107212_ = x;
		this.f_107213_ = y;
		this.f_107214_ = z;
		float halfWidth = this.f_107221_ / 2.0F;
		this.bb = new net.minecraft.world.phys.AABB(x - halfWidth, y, z - halfWidth, x + halfWidth, y + this.f_107222_, z + halfWidth);
	}

	public void m_6257_(double x, double y, double z) {
		// Moves with no collision or ground checks, unlike Minecraft, which collides with blocks
		// when physics is on.
		this.m_107264_(this.f_107212_ + x, this.f_107213_ + y, this.f_107214_ + z);
	}

	protected int m_6355_(float partialTick) {
		// A fixed value here, unlike Minecraft, which reads the light at the particle's position.
		return net.minecraft.client.renderer.LightTexture.f_173040_;
	}

	public void remove() {
		m_107274_();
	}

	public boolean m_107276_() {
		return !this.f_107220_;
	}

	public boolean isAlive() {
		return m_107276_();
	}

	public net.minecraft.world.phys.AABB m_107277_() {
		return this.bb;
	}

}
