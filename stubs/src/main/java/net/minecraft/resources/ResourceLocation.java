// Stand-in for Minecraft: ResourceLocation, a "namespace:path" id ("minecraft" when no namespace is given).
package net.minecraft.resources;

/**
 * Unlike Minecraft's ResourceLocation, this class is not Comparable, so locations have no natural
 * order here.
 */
public class ResourceLocation {
	private final String namespace;
	private final String path;

	public ResourceLocation(String namespace, String path) {
		// Throws IllegalArgumentException where Minecraft throws ResourceLocationException, so
		// code that catches only the latter will not catch this.
		if (!validNamespace(namespace) || !validPath(path))
			throw new IllegalArgumentException("Non [a-z0-9_.-] character in namespace or non [a-z0-9/._-] character in path of location: " + namespace + ":" + path);
		this.namespace = namespace;
		this.path = path;
	}

	/** From "namespace:path", or "path" for the minecraft namespace. */
	public ResourceLocation(String id) {
		this(namespaceOf(id), pathOf(id));
	}

	private static String namespaceOf(String id) {
		int i = id.indexOf(':');
		return i > 0 ? id.substring(0, i) : "minecraft";
	}

	private static String pathOf(String id) {
		int i = id.indexOf(':');
		return i >= 0 ? id.substring(i + 1) : id;
	}

	private static boolean validNamespace(String s) {
		if (s == null)
			return false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '-'))
				return false;
		}
		return true;
	}

	private static boolean validPath(String s) {
		if (s == null)
			return false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '-' || c == '/'))
				return false;
		}
		return true;
	}

	/** tryParse: the id, or null when the text is not a valid one. */
	public static ResourceLocation m_135820_(String id) {
		if (id == null)
			return null;
		String namespace = namespaceOf(id);
		String path = pathOf(id);
		return validNamespace(namespace) && validPath(path) ? new ResourceLocation(namespace, path) : null;
	}

	/** getNamespace */
	public String m_135827_() {
		return namespace;
	}

	/** getPath */
	public String m_135815_() {
		return path;
	}

	// Readable names, as some of the mod's files call them.

	public static ResourceLocation tryParse(String id) {
		return m_135820_(id);
	}

	public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
		return new ResourceLocation(namespace, path);
	}

	public String getNamespace() {
		return m_135827_();
	}

	public String getPath() {
		return m_135815_();
	}

	@Override
	public boolean equals(Object o) {
		return this == o || o instanceof ResourceLocation r && namespace.equals(r.namespace) && path.equals(r.path);
	}

	@Override
	public int hashCode() {
		return 31 * namespace.hashCode() + path.hashCode();
	}

	@Override
	public String toString() {
		return namespace + ":" + path;
	}
}
