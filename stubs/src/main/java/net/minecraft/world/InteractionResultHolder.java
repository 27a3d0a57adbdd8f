// Stand-in for Minecraft: InteractionResultHolder, with only what the mod calls.
package net.minecraft.world;

public class InteractionResultHolder<T> {
	private InteractionResult standInResult;
	private T standInObject;

	/**
	 * Leaves the result and the object null; Minecraft's class offers only the two-argument
	 * constructor.
	 */
	protected InteractionResultHolder() {
	}

	public InteractionResultHolder(InteractionResult result, T object) {
		this.standInResult = result;
		this.standInObject = object;
	}

	/** getResult */
	public InteractionResult m_19089_() {
		return standInResult;
	}

	/** getObject */
	public T m_19095_() {
		return standInObject;
	}

	/** success */
	public static <T> InteractionResultHolder<T> m_19090_(T object) {
		return new InteractionResultHolder<>(InteractionResult.SUCCESS, object);
	}
	/** consume */
	public static net.minecraft.world.InteractionResultHolder<net.minecraft.world.item.ItemStack> m_19096_(net.minecraft.world.item.ItemStack itemStack) {
		// consume, fail and pass take only an ItemStack here, where Minecraft's are generic over
		// the held object.
		return new InteractionResultHolder<>(InteractionResult.CONSUME, itemStack);
	}

	/** fail */
	public static net.minecraft.world.InteractionResultHolder<net.minecraft.world.item.ItemStack> m_19100_(net.minecraft.world.item.ItemStack itemStack) {
		return new InteractionResultHolder<>(InteractionResult.FAIL, itemStack);
	}

	/** pass */
	public static net.minecraft.world.InteractionResultHolder<net.minecraft.world.item.ItemStack> m_19098_(net.minecraft.world.item.ItemStack itemStack) {
		return new InteractionResultHolder<>(InteractionResult.PASS, itemStack);
	}
	/** sidedSuccess: SUCCESS on the client, CONSUME on the server. */
	public static net.minecraft.world.InteractionResultHolder<net.minecraft.world.item.ItemStack> m_19092_(net.minecraft.world.item.ItemStack itemStack, boolean clientSide) {
		return new InteractionResultHolder<>(clientSide ? InteractionResult.SUCCESS : InteractionResult.CONSUME, itemStack);
	}
}
