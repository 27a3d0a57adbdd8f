// Stand-in for Minecraft: FormattedCharSequence, with only what the mod calls.
package net.minecraft.util;

public interface FormattedCharSequence {
	net.minecraft.util.FormattedCharSequence f_13691_ = new net.minecraft.util.FormattedCharSequence() {
		@Override
		public String toString() {
			return "";
		}
	};
}
