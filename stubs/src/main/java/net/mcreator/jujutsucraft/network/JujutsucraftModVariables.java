// Stand-in for the base mod's player/map variables: plain fields the addon reads and writes, saved with the player and carried over to the new player on PlayerEvent.Clone.
package net.mcreator.jujutsucraft.network;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public class JujutsucraftModVariables {
	public static final Capability<PlayerVariables> PLAYER_VARIABLES_CAPABILITY = CapabilityManager.get(new CapabilityToken<PlayerVariables>() {
	});

	/** Attaches one PlayerVariables to each player (not fake players), so getCapability finds a live object; saved with the player. */
	@Mod.EventBusSubscriber(modid = "jujutsucraft")
	private static class PlayerVariablesProvider implements ICapabilitySerializable<Tag> {
		@SubscribeEvent
		public static void onAttachCapabilities(AttachCapabilitiesEvent<Entity> event) {
			if (event.getObject() instanceof Player && !(event.getObject() instanceof FakePlayer))
				event.addCapability(new ResourceLocation("jujutsucraft", "player_variables"), new PlayerVariablesProvider());
		}

		private final PlayerVariables playerVariables = new PlayerVariables();
		private final LazyOptional<PlayerVariables> instance = LazyOptional.of(() -> playerVariables);

		@Override
		public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
			return cap == PLAYER_VARIABLES_CAPABILITY ? instance.cast() : LazyOptional.empty();
		}

		@Override
		public Tag serializeNBT() {
			return playerVariables.writeNBT();
		}

		@Override
		public void deserializeNBT(Tag nbt) {
			playerVariables.readNBT(nbt);
		}
	}

	/**
	 * The new player object (respawn, or return from the End) takes over the variables, as MCreator variables are
	 * copied: the technique and progression always, the state of the moment (selection, charge, current cursed energy,
	 * overlays) only when the player did not die.
	 */
	@Mod.EventBusSubscriber(modid = "jujutsucraft")
	public static class EventBusVariableHandlers {
		@SubscribeEvent
		public static void clonePlayer(PlayerEvent.Clone event) {
			event.getOriginal().revive();
			PlayerVariables original = event.getOriginal().getCapability(PLAYER_VARIABLES_CAPABILITY, null).orElse(new PlayerVariables());
			PlayerVariables clone = event.getEntity().getCapability(PLAYER_VARIABLES_CAPABILITY, null).orElse(new PlayerVariables());
			clone.PlayerCurseTechnique = original.PlayerCurseTechnique;
			clone.PlayerCurseTechnique2 = original.PlayerCurseTechnique2;
			clone.SecondTechnique = original.SecondTechnique;
			clone.PlayerCursePowerMAX = original.PlayerCursePowerMAX;
			clone.PlayerCursePowerFormer = original.PlayerCursePowerFormer;
			clone.PlayerLevel = original.PlayerLevel;
			clone.PlayerExperience = original.PlayerExperience;
			clone.PlayerFame = original.PlayerFame;
			clone.PlayerProfession = original.PlayerProfession;
			clone.FlagSixEyes = original.FlagSixEyes;
			clone.flag_sukuna = original.flag_sukuna;
			clone.friend_num_keep = original.friend_num_keep;
			if (!event.isWasDeath()) {
				clone.noChangeTechnique = original.noChangeTechnique;
				clone.PlayerSelectCurseTechnique = original.PlayerSelectCurseTechnique;
				clone.PlayerSelectCurseTechniqueName = original.PlayerSelectCurseTechniqueName;
				clone.PlayerSelectCurseTechniqueCost = original.PlayerSelectCurseTechniqueCost;
				clone.PlayerSelectCurseTechniqueCostOrgin = original.PlayerSelectCurseTechniqueCostOrgin;
				clone.PlayerTechniqueUsedNumber = original.PlayerTechniqueUsedNumber;
				clone.PassiveTechnique = original.PassiveTechnique;
				clone.PhysicalAttack = original.PhysicalAttack;
				clone.PlayerCursePower = original.PlayerCursePower;
				clone.PlayerCursePowerChange = original.PlayerCursePowerChange;
				clone.PlayerCharge = original.PlayerCharge;
				clone.PlayerFlag_A = original.PlayerFlag_A;
				clone.PlayerFlag_B = original.PlayerFlag_B;
				clone.BodyItem = original.BodyItem;
				clone.OVERLAY1 = original.OVERLAY1;
				clone.OVERLAY2 = original.OVERLAY2;
				clone.OverlayCost = original.OverlayCost;
				clone.OverlayCursePower = original.OverlayCursePower;
			}
		}
	}

	public static class PlayerVariables {
		public double PlayerCurseTechnique = 0;
		public double PlayerCurseTechnique2 = 0;
		public boolean SecondTechnique = false;
		public boolean noChangeTechnique = false;
		public double PlayerSelectCurseTechnique = 0;
		public String PlayerSelectCurseTechniqueName = "";
		public double PlayerSelectCurseTechniqueCost = 0;
		public double PlayerSelectCurseTechniqueCostOrgin = 0;
		public double PlayerTechniqueUsedNumber = 0;
		public boolean PassiveTechnique = false;
		public boolean PhysicalAttack = false;
		public double PlayerCursePower = 0;
		public double PlayerCursePowerMAX = 0;
		public double PlayerCursePowerFormer = 0;
		public double PlayerCursePowerChange = 0;
		public double PlayerCharge = 0;
		public double PlayerLevel = 0;
		public double PlayerExperience = 0;
		public double PlayerFame = 0;
		public double PlayerProfession = 0;
		public boolean FlagSixEyes = false;
		public boolean flag_sukuna = false;
		public boolean PlayerFlag_A = false;
		public boolean PlayerFlag_B = false;
		public ItemStack BodyItem = ItemStack.f_41583_;
		public double friend_num_keep = 0;
		public String OVERLAY1 = "";
		public String OVERLAY2 = "";
		public String OverlayCost = "";
		public String OverlayCursePower = "";

		/** Sends the variables to the player's own client (as the base mod does); other entities have none. */
		public void syncPlayerVariables(Entity entity) {
			if (entity instanceof net.minecraft.server.level.ServerPlayer serverPlayer)
				net.mcreator.jujutsucraft.JujutsucraftMod.PACKET_HANDLER.send(net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> serverPlayer), new PlayerVariablesSyncMessage(this, entity.m_19879_()));
		}

		/** All fields in one tag, under their own names. */
		public Tag writeNBT() {
			CompoundTag nbt = new CompoundTag();
			nbt.m_128347_("PlayerCurseTechnique", PlayerCurseTechnique);
			nbt.m_128347_("PlayerCurseTechnique2", PlayerCurseTechnique2);
			nbt.m_128379_("SecondTechnique", SecondTechnique);
			nbt.m_128379_("noChangeTechnique", noChangeTechnique);
			nbt.m_128347_("PlayerSelectCurseTechnique", PlayerSelectCurseTechnique);
			nbt.m_128359_("PlayerSelectCurseTechniqueName", PlayerSelectCurseTechniqueName);
			nbt.m_128347_("PlayerSelectCurseTechniqueCost", PlayerSelectCurseTechniqueCost);
			nbt.m_128347_("PlayerSelectCurseTechniqueCostOrgin", PlayerSelectCurseTechniqueCostOrgin);
			nbt.m_128347_("PlayerTechniqueUsedNumber", PlayerTechniqueUsedNumber);
			nbt.m_128379_("PassiveTechnique", PassiveTechnique);
			nbt.m_128379_("PhysicalAttack", PhysicalAttack);
			nbt.m_128347_("PlayerCursePower", PlayerCursePower);
			nbt.m_128347_("PlayerCursePowerMAX", PlayerCursePowerMAX);
			nbt.m_128347_("PlayerCursePowerFormer", PlayerCursePowerFormer);
			nbt.m_128347_("PlayerCursePowerChange", PlayerCursePowerChange);
			nbt.m_128347_("PlayerCharge", PlayerCharge);
			nbt.m_128347_("PlayerLevel", PlayerLevel);
			nbt.m_128347_("PlayerExperience", PlayerExperience);
			nbt.m_128347_("PlayerFame", PlayerFame);
			nbt.m_128347_("PlayerProfession", PlayerProfession);
			nbt.m_128379_("FlagSixEyes", FlagSixEyes);
			nbt.m_128379_("flag_sukuna", flag_sukuna);
			nbt.m_128379_("PlayerFlag_A", PlayerFlag_A);
			nbt.m_128379_("PlayerFlag_B", PlayerFlag_B);
			nbt.m_128365_("BodyItem", BodyItem.m_41739_(new CompoundTag()));
			nbt.m_128347_("friend_num_keep", friend_num_keep);
			nbt.m_128359_("OVERLAY1", OVERLAY1);
			nbt.m_128359_("OVERLAY2", OVERLAY2);
			nbt.m_128359_("OverlayCost", OverlayCost);
			nbt.m_128359_("OverlayCursePower", OverlayCursePower);
			return nbt;
		}

		/** Sets every field back from a tag writeNBT made. */
		public void readNBT(Tag tag) {
			CompoundTag nbt = (CompoundTag) tag;
			PlayerCurseTechnique = nbt.m_128459_("PlayerCurseTechnique");
			PlayerCurseTechnique2 = nbt.m_128459_("PlayerCurseTechnique2");
			SecondTechnique = nbt.m_128471_("SecondTechnique");
			noChangeTechnique = nbt.m_128471_("noChangeTechnique");
			PlayerSelectCurseTechnique = nbt.m_128459_("PlayerSelectCurseTechnique");
			PlayerSelectCurseTechniqueName = nbt.m_128461_("PlayerSelectCurseTechniqueName");
			PlayerSelectCurseTechniqueCost = nbt.m_128459_("PlayerSelectCurseTechniqueCost");
			PlayerSelectCurseTechniqueCostOrgin = nbt.m_128459_("PlayerSelectCurseTechniqueCostOrgin");
			PlayerTechniqueUsedNumber = nbt.m_128459_("PlayerTechniqueUsedNumber");
			PassiveTechnique = nbt.m_128471_("PassiveTechnique");
			PhysicalAttack = nbt.m_128471_("PhysicalAttack");
			PlayerCursePower = nbt.m_128459_("PlayerCursePower");
			PlayerCursePowerMAX = nbt.m_128459_("PlayerCursePowerMAX");
			PlayerCursePowerFormer = nbt.m_128459_("PlayerCursePowerFormer");
			PlayerCursePowerChange = nbt.m_128459_("PlayerCursePowerChange");
			PlayerCharge = nbt.m_128459_("PlayerCharge");
			PlayerLevel = nbt.m_128459_("PlayerLevel");
			PlayerExperience = nbt.m_128459_("PlayerExperience");
			PlayerFame = nbt.m_128459_("PlayerFame");
			PlayerProfession = nbt.m_128459_("PlayerProfession");
			FlagSixEyes = nbt.m_128471_("FlagSixEyes");
			flag_sukuna = nbt.m_128471_("flag_sukuna");
			PlayerFlag_A = nbt.m_128471_("PlayerFlag_A");
			PlayerFlag_B = nbt.m_128471_("PlayerFlag_B");
			BodyItem = ItemStack.m_41712_(nbt.m_128469_("BodyItem"));
			friend_num_keep = nbt.m_128459_("friend_num_keep");
			OVERLAY1 = nbt.m_128461_("OVERLAY1");
			OVERLAY2 = nbt.m_128461_("OVERLAY2");
			OverlayCost = nbt.m_128461_("OverlayCost");
			OverlayCursePower = nbt.m_128461_("OverlayCursePower");
		}
	}

	/** The message the base mod sends to show a player's variables to another client: it only holds them here. */
	public static class PlayerVariablesSyncMessage {
		public final PlayerVariables data;
		public final int target;

		public PlayerVariablesSyncMessage(PlayerVariables data, int target) {
			this.data = data;
			this.target = target;
		}
	}

	/** One shared instance; syncData sends nothing. */
	public static class MapVariables {
		private static final MapVariables INSTANCE = new MapVariables();
		public double DomainExpansionRadius = 0;
		public boolean config_doVanillaMobSpawning = false;

		/**
		 * The world argument is ignored, so every level, on client and server alike, gets this one
		 * static object, which is never saved or loaded with the world; MCreator's generated map
		 * variables instead live as saved data of the overworld on the server, with a separate
		 * copy on the client.
		 */
		public static MapVariables get(LevelAccessor world) {
			return INSTANCE;
		}

		/**
		 * Nothing is marked dirty or sent, so a value set here reaches no client and is not saved;
		 * the base mod's generated syncData marks its saved data dirty and sends it to the
		 * players.
		 */
		public void syncData(LevelAccessor world) {
		}
	}
}
