// Stand-in for Minecraft's renderer (Blaze3D): Uniform, with only what the mod calls.
package com.mojang.blaze3d.shaders;

/**
 * All setters here discard their values, unlike Minecraft's Uniform, which stores them for the
 * shader.
 */
public class Uniform {
	public Uniform() {
	}

	public void m_5889_(float x, float y, float z) {
	}

	public void m_5679_(org.joml.Matrix4f matrix) {
	}

	public void m_5985_(float x) {
	}

	public void m_7971_(float x, float y) {
	}

	public void m_142617_(int x) {
	}

	public void m_5805_(float x, float y, float z, float w) {
	}

	public void set(float x) {
		m_5985_(x);
	}

	public void set(float x, float y) {
		m_7971_(x, y);
	}

	public void set(float x, float y, float z) {
		m_5889_(x, y, z);
	}

	public void set(float x, float y, float z, float w) {
		m_5805_(x, y, z, w);
	}

	public void set(int x) {
		m_142617_(x);
	}

	public void set(org.joml.Matrix4f matrix) {
		m_5679_(matrix);
	}
}
