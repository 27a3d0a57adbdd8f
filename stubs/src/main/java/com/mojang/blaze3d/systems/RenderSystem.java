// Stand-in for Minecraft's renderer (Blaze3D): RenderSystem, with only what the mod calls.
package com.mojang.blaze3d.systems;

public class RenderSystem {
	private static final float[] SHADER_COLOR = new float[] {1.0F, 1.0F, 1.0F, 1.0F};
	private static java.util.function.Supplier<net.minecraft.client.renderer.ShaderInstance> shader = () -> null;

	protected RenderSystem() {
	}

	public static void enableBlend() {
	}

	public static void defaultBlendFunc() {
	}

	public static void disableBlend() {
	}

	public static void disableDepthTest() {
	}

	public static void resetTextureMatrix() {
	}

	public static int getShaderTexture(int slot) {
		return 0;
	}

	public static net.minecraft.client.renderer.ShaderInstance getShader() {
		return shader.get();
	}

	public static void blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
	}

	public static void blendFuncSeparate(com.mojang.blaze3d.platform.GlStateManager.SourceFactor srcRgb, com.mojang.blaze3d.platform.GlStateManager.DestFactor dstRgb, com.mojang.blaze3d.platform.GlStateManager.SourceFactor srcAlpha, com.mojang.blaze3d.platform.GlStateManager.DestFactor dstAlpha) {
	}

	public static void blendFunc(int src, int dst) {
	}

	public static void blendFunc(com.mojang.blaze3d.platform.GlStateManager.SourceFactor src, com.mojang.blaze3d.platform.GlStateManager.DestFactor dst) {
	}

	public static void enableDepthTest() {
	}

	public static void enableCull() {
	}

	public static void disableCull() {
	}

	public static void depthMask(boolean flag) {
	}

	public static void depthFunc(int func) {
	}

	public static void viewport(int x, int y, int width, int height) {
	}

	public static void setShaderTexture(int slot, net.minecraft.resources.ResourceLocation texture) {
	}

	public static void setShaderTexture(int slot, int textureId) {
	}

	public static void setShader(java.util.function.Supplier<net.minecraft.client.renderer.ShaderInstance> supplier) {
		shader = supplier;
	}

	public static void blendEquation(int mode) {
	}

	public static org.joml.Matrix3f getInverseViewRotationMatrix() {
		return new org.joml.Matrix3f();
	}

	public static float[] getShaderColor() {
		return SHADER_COLOR;
	}

	public static void setShaderColor(float r, float g, float b, float a) {
		SHADER_COLOR[0] = r;
		SHADER_COLOR[1] = g;
		SHADER_COLOR[2] = b;
		SHADER_COLOR[3] = a;
	}

	public static void lineWidth(float width) {
	}

	public static org.joml.Matrix4f getModelViewMatrix() {
		return new org.joml.Matrix4f();
	}

	public static org.joml.Matrix4f getProjectionMatrix() {
		return new org.joml.Matrix4f();
	}

	public static void assertOnRenderThread() {
	}

	public static void backupProjectionMatrix() {
	}

	/**
	 * Returns a new stack on each call here, so changes to it are lost, unlike Minecraft's single
	 * shared model-view stack.
	 */
	public static com.mojang.blaze3d.vertex.PoseStack getModelViewStack() {
		return new com.mojang.blaze3d.vertex.PoseStack();
	}

	public static void applyModelViewMatrix() {
	}

	public static void restoreProjectionMatrix() {
	}

	/**
	 * Always true here, where Minecraft checks whether the current thread is the render thread.
	 */
	public static boolean isOnRenderThread() {
		return true;
	}

	/**
	 * Runs the call at once here, where Minecraft queues it to run later on the render thread.
	 */
	public static void recordRenderCall(com.mojang.blaze3d.pipeline.RenderCall call) {
		call.m_83909_();
	}

	public static void activeTexture(int texture) {
	}

	public static void bindTexture(int texture) {
	}

	public static void setProjectionMatrix(org.joml.Matrix4f matrix, com.mojang.blaze3d.vertex.VertexSorting sorting) {
	}

	public static void clear(int mask, boolean onOsx) {
	}
}
