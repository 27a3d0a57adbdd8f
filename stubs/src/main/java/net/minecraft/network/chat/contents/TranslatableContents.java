// Stand-in for Minecraft: TranslatableContents, the content of a translatable component: a key and
// its arguments. No language is loaded, so the text is the key itself, with the arguments put in
// where the key holds %s or %1$s (as Minecraft does for a key it cannot find).
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public class TranslatableContents implements ComponentContents {
	private final String key;
	private final Object[] args;

	public TranslatableContents(String key, Object[] args) {
		this.key = key;
		this.args = args == null ? new Object[0] : args;
	}

	/** getKey */
	public String m_237508_() {
		return key;
	}

	@Override
	public String text() {
		if (key.indexOf('%') < 0)
			return key;
		StringBuilder sb = new StringBuilder();
		int next = 0;
		int i = 0;
		while (i < key.length()) {
			char c = key.charAt(i);
			if (c == '%' && i + 1 < key.length()) {
				char d = key.charAt(i + 1);
				if (d == '%') {
					sb.append('%');
					i += 2;
					continue;
				}
				if (d == 's') {
					sb.append(arg(next++));
					i += 2;
					continue;
				}
				int j = i + 1;
				while (j < key.length() && Character.isDigit(key.charAt(j)))
					j++;
				if (j > i + 1 && j + 1 < key.length() && key.charAt(j) == '$' && key.charAt(j + 1) == 's') {
					sb.append(arg(Integer.parseInt(key.substring(i + 1, j)) - 1));
					i = j + 2;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	private String arg(int index) {
		if (index < 0 || index >= args.length)
			return "";
		Object arg = args[index];
		return arg instanceof Component c ? c.getString() : String.valueOf(arg);
	}

	@Override
	public boolean equals(Object o) {
		return this == o || o instanceof TranslatableContents t && key.equals(t.key) && Arrays.equals(args, t.args);
	}

	@Override
	public int hashCode() {
		return 31 * key.hashCode() + Arrays.hashCode(args);
	}

	@Override
	public String toString() {
		return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
	}
}
