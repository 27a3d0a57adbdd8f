// Stand-in for Minecraft: GuiGraphics, with only what the mod calls.
package net.minecraft.client.gui;

public class GuiGraphics {
	private final com.mojang.blaze3d.vertex.PoseStack standInPose = new com.mojang.blaze3d.vertex.PoseStack();
	private final java.util.List<String> standInTexts = new java.util.ArrayList<>();
	private net.minecraft.client.renderer.MultiBufferSource.BufferSource standInBuffers = net.minecraft.client.renderer.MultiBufferSource.m_109898_(new com.mojang.blaze3d.vertex.BufferBuilder(256));

	protected GuiGraphics() {
	}

	public GuiGraphics(net.minecraft.client.Minecraft minecraft, net.minecraft.client.renderer.MultiBufferSource.BufferSource bufferSource) {
		this();
		if (bufferSource != null)
			this.standInBuffers = bufferSource;
	}

	/** Stand-in: graphics that draw nothing but note each text drawn, with where (so the game can show a screen). */
	public static GuiGraphics standInRecorder() {
		return new GuiGraphics();
	}

	/** Stand-in: the texts drawn so far, as "x,y text" (x is the centre for centred texts, marked with "c"). */
	public java.util.List<String> standInTexts() {
		return standInTexts;
	}

	private void standInText(String text, int x, int y, boolean centred) {
		if (text == null || text.isBlank())
			return;
		org.joml.Vector4f at = new org.joml.Vector4f(x, y, 0.0F, 1.0F).mul(standInPose.m_85850_().m_252922_());
		standInTexts.add((centred ? "c" : "") + Math.round(at.x) + "," + Math.round(at.y) + " " + text);
	}
	public void m_280509_(int iValue, int iValue2, int iValue3, int iValue4, int iValue5) {
	}

	/** pose */
	public com.mojang.blaze3d.vertex.PoseStack m_280168_() {
		return standInPose;
	}

	public void m_280262_() {
	}

	public void m_280588_(int iValue, int iValue2, int iValue3, int iValue4) {
	}

	public void m_280618_() {
	}

	public void m_280246_(float fValue, float fValue2, float fValue3, float fValue4) {
	}

	public void m_280411_(net.minecraft.resources.ResourceLocation resourceLocation, int iValue, int iValue2, int iValue3, int iValue4, float fValue, float fValue2, int iValue5, int iValue6, int iValue7, int iValue8) {
	}

	/** drawManaged: runs the drawing. */
	public void m_286007_(Runnable runnable) {
		runnable.run();
	}

	/** drawString */
	public void m_280056_(net.minecraft.client.gui.Font font, String text, int x, int y, int color, boolean dropShadow) {
		standInText(text, x, y, false);
	}

	public void m_280637_(int iValue, int iValue2, int iValue3, int iValue4, int iValue5) {
	}

	/** drawString of a formatted sequence (the stand-in's sequences give their text as toString) */
	public void m_280649_(net.minecraft.client.gui.Font font, net.minecraft.util.FormattedCharSequence formattedCharSequence, int x, int y, int color, boolean dropShadow) {
		standInText(formattedCharSequence == null ? null : formattedCharSequence.toString(), x, y, false);
	}

	public void m_280024_(int iValue, int iValue2, int iValue3, int iValue4, int iValue5, int iValue6) {
	}

	/** drawString */
	public void m_280614_(net.minecraft.client.gui.Font font, net.minecraft.network.chat.Component component, int x, int y, int color, boolean dropShadow) {
		standInText(component == null ? null : component.getString(), x, y, false);
	}

	public void m_280480_(net.minecraft.world.item.ItemStack itemStack, int iValue, int iValue2) {
	}

	public void m_280218_(net.minecraft.resources.ResourceLocation resourceLocation, int iValue, int iValue2, int iValue3, int iValue4, int iValue5, int iValue6) {
	}

	public void m_280203_(net.minecraft.world.item.ItemStack itemStack, int iValue, int iValue2) {
	}

	public void m_280163_(net.minecraft.resources.ResourceLocation resourceLocation, int iValue, int iValue2, float fValue, float fValue2, int iValue3, int iValue4, int iValue5, int iValue6) {
	}

	/** drawString */
	public void m_280488_(net.minecraft.client.gui.Font font, String text, int x, int y, int color) {
		standInText(text, x, y, false);
	}

	/** guiWidth: the GUI-scaled width of the window */
	public int m_280182_() {
		return net.minecraft.client.Minecraft.STANDIN_WIDTH;
	}

	/** guiHeight */
	public int m_280206_() {
		return net.minecraft.client.Minecraft.STANDIN_HEIGHT;
	}

	/** drawCenteredString */
	public void m_280137_(net.minecraft.client.gui.Font font, String text, int centerX, int y, int color) {
		standInText(text, centerX, y, true);
	}
	/** renderComponentTooltip: the lines are noted where the tooltip shows them (12 right of and 12 above the pointer, 10 apart, 2 more after the first). */
	public void m_280666_(net.minecraft.client.gui.Font font, java.util.List<net.minecraft.network.chat.Component> list, int mouseX, int mouseY) {
		for (int i = 0; list != null && i < list.size(); i++)
			standInText(list.get(i) == null ? null : list.get(i).getString(), mouseX + 12, mouseY - 12 + i * 10 + (i > 0 ? 2 : 0), false);
	}

	public void m_280245_(net.minecraft.client.gui.Font font, java.util.List<net.minecraft.util.FormattedCharSequence> list, int iValue, int iValue2) {
	}

	public void m_280153_(net.minecraft.client.gui.Font font, net.minecraft.world.item.ItemStack itemStack, int iValue, int iValue2) {
	}

	public void m_280370_(net.minecraft.client.gui.Font font, net.minecraft.world.item.ItemStack itemStack, int iValue, int iValue2) {
	}

	/** drawCenteredString */
	public void m_280653_(net.minecraft.client.gui.Font font, net.minecraft.network.chat.Component component, int centerX, int y, int color) {
		standInText(component == null ? null : component.getString(), centerX, y, true);
	}

	/** bufferSource: where the drawing's vertices go (the stand-in's buffers keep none). */
	public net.minecraft.client.renderer.MultiBufferSource.BufferSource m_280091_() {
		return standInBuffers;
	}

	public void m_280557_(net.minecraft.client.gui.Font font, net.minecraft.network.chat.Component component, int iValue, int iValue2) {
	}

	public void m_280677_(net.minecraft.client.gui.Font font, java.util.List<net.minecraft.network.chat.Component> list, java.util.Optional<?> optional, int iValue, int iValue2) {
	}
	/** drawString with shadow; returns where the text ends (the stand-in does not measure text, so its x). */
	public int m_280430_(net.minecraft.client.gui.Font font, net.minecraft.network.chat.Component component, int x, int y, int color) {
		m_280614_(font, component, x, y, color, true);
		return x;
	}
	/** drawString (readable name; hands on to m_280430_) */
	public int drawString(net.minecraft.client.gui.Font font, net.minecraft.network.chat.Component component, int x, int y, int color) {
		return m_280430_(font, component, x, y, color);
	}
}
