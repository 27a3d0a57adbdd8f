// Stand-in for GeckoLib: DataTickets, with only what the mod calls.
package software.bernie.geckolib.constant;

/**
 * Declares only six of GeckoLib's tickets.
 */
public final class DataTickets {
	private DataTickets() {
	}

	public static final software.bernie.geckolib.core.object.DataTicket<Double> TICK = new software.bernie.geckolib.core.object.DataTicket<>("tick", Double.class);

	public static final software.bernie.geckolib.core.object.DataTicket<net.minecraft.world.item.ItemDisplayContext> ITEM_RENDER_PERSPECTIVE = new software.bernie.geckolib.core.object.DataTicket<>("item_render_perspective", net.minecraft.world.item.ItemDisplayContext.class);

	public static final software.bernie.geckolib.core.object.DataTicket<net.minecraft.world.entity.Entity> ENTITY = new software.bernie.geckolib.core.object.DataTicket<>("entity", net.minecraft.world.entity.Entity.class);

	public static final software.bernie.geckolib.core.object.DataTicket<net.minecraft.world.entity.EquipmentSlot> EQUIPMENT_SLOT = new software.bernie.geckolib.core.object.DataTicket<>("equipment_slot", net.minecraft.world.entity.EquipmentSlot.class);

	public static final software.bernie.geckolib.core.object.DataTicket<software.bernie.geckolib.model.data.EntityModelData> ENTITY_MODEL_DATA = new software.bernie.geckolib.core.object.DataTicket<>("entity_model_data", software.bernie.geckolib.model.data.EntityModelData.class);

	public static final software.bernie.geckolib.core.object.DataTicket<Boolean> HAS_GLINT = new software.bernie.geckolib.core.object.DataTicket<>("has_glint", Boolean.class);
}
