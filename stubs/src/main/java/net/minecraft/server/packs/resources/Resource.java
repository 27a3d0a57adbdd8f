// Stand-in for Minecraft: Resource, with only what the mod calls.
package net.minecraft.server.packs.resources;

public class Resource {
	private final java.net.URL url;

	public Resource(java.net.URL url) {
		this.url = url;
	}

	/** open */
	public java.io.InputStream m_215507_() throws java.io.IOException {
		return url.openStream();
	}

	/** openAsReader */
	public java.io.BufferedReader m_215508_() throws java.io.IOException {
		return new java.io.BufferedReader(new java.io.InputStreamReader(m_215507_(), java.nio.charset.StandardCharsets.UTF_8));
	}
}
