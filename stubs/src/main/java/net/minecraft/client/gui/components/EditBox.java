// Stand-in for Minecraft: EditBox, with only what the mod calls.
package net.minecraft.client.gui.components;

public class EditBox extends net.minecraft.client.gui.components.AbstractWidget implements net.minecraft.client.gui.components.Renderable {
	// Stand-in state: the text and the rules for changing it.
	private String standInValue = "";
	private int standInMaxLength = 32;
	private boolean standInEditable = true;
	private java.util.function.Consumer<String> standInResponder;
	private java.util.function.Predicate<String> standInFilter = s -> true;

	protected EditBox() {
	}

	/** charTyped: a focused, editable box takes the character (within its max length and filter). */
	@Override
	public boolean m_5534_(char codePoint, int modifiers) {
		if (!m_93696_() || !standInEditable || !f_93624_)
			return false;
		standInSetValue(standInValue + codePoint);
		return true;
	}

	private void standInSetValue(String value) {
		if (value.length() > standInMaxLength)
			value = value.substring(0, standInMaxLength);
		if (!standInFilter.test(value))
			return;
		standInValue = value;
		if (standInResponder != null)
			standInResponder.accept(value);
	}

	/** mouseClicked: a click inside focuses the box. */
	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		boolean inside = f_93624_ && m_93680_(mouseX, mouseY);
		m_93692_(inside);
		return inside;
	}
	/** setMaxLength */
	public void m_94199_(int maxLength) {
		standInMaxLength = maxLength;
		if (standInValue.length() > maxLength)
			standInValue = standInValue.substring(0, maxLength);
	}

	/** setValue */
	public void m_94144_(String string) {
		if (standInFilter.test(string)) {
			standInValue = string.length() > standInMaxLength ? string.substring(0, standInMaxLength) : string;
			if (standInResponder != null)
				standInResponder.accept(standInValue);
		}
	}

	/** getValue */
	public String m_94155_() {
		return standInValue;
	}

	public void m_257771_(net.minecraft.network.chat.Component component) {
	}

	public void m_94202_(int iValue) {
	}

	/** setResponder */
	public void m_94151_(java.util.function.Consumer<String> responder) {
		standInResponder = responder;
	}

	public void m_94182_(boolean bValue) {
	}

	/** setFilter */
	public void m_94153_(java.util.function.Predicate<String> filter) {
		standInFilter = filter;
	}

	/** setVisible */
	public void m_94194_(boolean visible) {
		f_93624_ = visible;
	}

	/** setFocused */
	public void m_93692_(boolean focused) {
		super.m_93692_(focused);
	}

	/** isVisible */
	public boolean m_94213_() {
		return f_93624_;
	}

	/** setEditable */
	public void m_94186_(boolean editable) {
		standInEditable = editable;
	}

	public EditBox(net.minecraft.client.gui.Font font, int x, int y, int width, int height, net.minecraft.network.chat.Component message) {
		super(x, y, width, height, message);
	}

	public void m_94205_(int iValue) {
	}
	public void m_88315_(net.minecraft.client.gui.GuiGraphics guiGraphics, int iValue, int iValue2, float fValue) {
	}

	/** keyPressed: Backspace deletes the last character of a focused, editable box. */
	public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
		if (m_93696_() && standInEditable && keyCode == 259 && !standInValue.isEmpty()) {
			standInSetValue(standInValue.substring(0, standInValue.length() - 1));
			return true;
		}
		return false;
	}
}
