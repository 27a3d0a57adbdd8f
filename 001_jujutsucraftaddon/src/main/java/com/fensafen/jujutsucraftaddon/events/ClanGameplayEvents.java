/*
 * Enforces clan land claims and clan relations on the server through Forge event handlers that
 * cancel, deny or trim game events. Damage handlers resolve attacker and victim through
 * JJKURDamageEvents.chainRoot. They block player-versus-player hits on claimed land, between
 * protected clan mates and between allied clans. Block, item, entity, bucket, projectile, piston,
 * explosion and mob-grief handlers map each action to a ClanPermission and ask ClanManager which
 * clan owns the affected chunk, found by shifting block coordinates right by four and keyed by the
 * dimension string from dim. Login and respawn handlers push clan state to the client and refresh
 * the stored member name.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.clan.ClanData;
import com.fensafen.jujutsucraftaddon.clan.ClanManager;
import com.fensafen.jujutsucraftaddon.clan.ClanMember;
import com.fensafen.jujutsucraftaddon.clan.ClanPermission;
import com.fensafen.jujutsucraftaddon.network.ClanInvitesSyncPacket;
import com.fensafen.jujutsucraftaddon.network.ClanSyncPacket;
import com.fensafen.jujutsucraftaddon.util.quest.QuestSpawn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.vehicle.ContainerEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.FillBucketEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Every handler is static, and the class holds no fields, so no state survives between events; the
 * only cache is the per-chunk map built inside a single onExplosion call.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class ClanGameplayEvents {

    // ------------------------------------------------------------------
    // Claim PvP protection - cancel player-vs-player damage when either
    // player stands on claimed land.
    // ------------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        // Highest priority makes this the earliest cancel point for the attack; onLivingHurt runs
        // the same claim check again as a second gate.
        if (isClaimPvp(event.getEntity(), event.getSource())) {
            event.setCanceled(true);
        }
    }

    // besides the claim check, protected clan mates and allied clans can't hurt each other
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (isClaimPvp(event.getEntity(), event.getSource())) {
            event.setCanceled(true);
            return;
        }
        // The clan checks below only apply when both ends are server players. The attacker comes
        // from the source's first entity, without the fallback to the second entity that
        // isClaimPvp uses.
        if (event.getSource().m_7639_() instanceof ServerPlayer attacker) {
            if (event.getEntity() instanceof ServerPlayer target) {
                // Self-damage is never filtered by the clan rules.
                if (attacker.m_20148_().equals(target.m_20148_())) return;
                // Within one clan, only pairs that ClanManager reports as protected are shielded,
                // and other clan mates can still hurt each other. Across clans, damage is
                // cancelled only when the two clans are allied.
                if (ClanManager.areInSameClan(attacker.m_20148_(), target.m_20148_())) {
                    if (ClanManager.isProtectedClanMate(attacker.m_20148_(), target.m_20148_())) event.setCanceled(true);
                } else if (ClanManager.areClansAllied(attacker.m_20148_(), target.m_20148_())) {
                    event.setCanceled(true);
                }
            }
        }
    }

    /**
     * Takes the source's first entity and falls back to its second when the first is null, so a
     * source that has only its second entity is still judged.
     */
    private static boolean isClaimPvp(LivingEntity victim, net.minecraft.world.damagesource.DamageSource source) {
        Entity src = source.m_7639_();
        if (src == null) src = source.m_7640_();
        return isClaimPvp(victim, src);
    }

    private static boolean isClaimPvp(LivingEntity victim, @Nullable Entity src) {
        Level level = victim.m_9236_();
        // A null source entity makes the check false, so damage that carries no entity never
        // counts as claim PvP.
        if (level.m_5776_() || src == null) return false;
        Entity attacker = JJKURDamageEvents.chainRoot(level, src);
        // Both the attacker and the victim are resolved through chainRoot. A root equal to the
        // victim is excluded here, and the target == attacker test below covers the case where the
        // victim resolves to the attacker.
        if (!(attacker instanceof Player) || attacker == victim) return false;
        Entity target = JJKURDamageEvents.chainRoot(level, victim);
        // both ends of the damage chain must be players
        if (!(target instanceof Player) || target == attacker) return false;
        // only when either party stands on claimed land, unless the attacker has claim bypass
        return (isClaimed(victim) || isClaimed(attacker)) && !ClanManager.isClaimBypass(attacker);
    }

    // -------------------- hostile mob spawn denial --------------------

    @SubscribeEvent
    public static void onMobSpawn(MobSpawnEvent.FinalizeSpawn event) {
        // Quest summons are tested first and spawn even inside a claim.
        if (QuestSpawn.isQuestSummon(event.getEntity())) return;
        if (!isHostileOrCurse(event.getEntity())) return;
        // The spawn position is floored and shifted right by four to get chunk coordinates, e.g. x
        // = -0.5 floors to -1 and -1 >> 4 = -1, so chunk -1 rather than 0.
        String world = dim(event.getLevel().m_6018_());
        if (ClanManager.getClanIdAtChunk(world, Mth.m_14107_(event.getX()) >> 4, Mth.m_14107_(event.getZ()) >> 4) != null) {
            event.setSpawnCancelled(true);
        }
    }

    // vanilla monsters and every entity type of the jujutsucraft mod
    private static boolean isHostileOrCurse(Entity e) {
        if (e instanceof Monster) return true;
        // Any type registered under the jujutsucraft namespace counts, whether or not it is
        // hostile. A type with no registry key is not counted.
        net.minecraft.resources.ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
        return key != null && "jujutsucraft".equals(key.m_135827_());
    }

    private static String dim(Level level) {
        // The dimension location string is the world key for every claim lookup, so a claim at the
        // same chunk coordinates in another dimension is separate.
        return level.m_46472_().m_135782_().toString();
    }

    private static boolean isClaimed(Entity e) {
        // Uses the chunk of the entity's current position, so a player standing just across a
        // border is judged by the chunk they are in.
        net.minecraft.world.level.ChunkPos c = e.m_146902_();
        return ClanManager.getClanIdAtChunk(dim(e.m_9236_()), c.f_45578_, c.f_45579_) != null;
    }

    // ------------------------------------------------------------------
    // Chunk permissions - building, containers and interaction on claimed
    // land, plus grief from explosions, pistons and mobs.
    // ------------------------------------------------------------------

    // tells the player why the action was refused
    private static boolean denied(ServerPlayer player, BlockPos pos, ClanPermission perm) {
        // Always notifies; callers that must stay silent use the four-argument overload.
        return denied(player, pos, perm, true);
    }

    public static boolean denied(ServerPlayer player, BlockPos pos, ClanPermission perm, boolean notify) {
        // Arithmetic shift floors negative coordinates, e.g. block x = 31 is chunk 1 and x = -1 is
        // chunk -1, matching the chunk the block is in.
        String ownerId = ClanManager.getClanIdAtChunk(dim(player.m_9236_()), pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (ownerId == null) return false;
        ClanData owner = ClanManager.getClanById(ownerId);
        // Allowed when the chunk is unclaimed, when the owning clan record is missing, when the
        // player's rank in that clan grants the permission, or when the player has claim bypass;
        // in those cases nothing is sent.
        if (owner == null || owner.hasPermission(player.m_20148_(), perm) || ClanManager.isClaimBypass(player)) return false;
        if (notify) {
            // Members of the owning clan are told their rank lacks the permission, and outsiders
            // are told which clan owns the chunk.
            player.m_5661_(Component.m_237113_(
                    owner.isMember(player.m_20148_())
                            ? "[Clan] Your rank lacks the permission: " + perm.getDisplayName()
                            : "[Clan] This chunk is claimed by " + owner.getClanName() + "!")
                    .m_130940_(ChatFormatting.RED), true);
        }
        return true;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // Breaking needs BUILD in the broken block's chunk; non-server players pass unchecked.
        if (event.getPlayer() instanceof ServerPlayer p && denied(p, event.getPos(), ClanPermission.BUILD))
            event.setCanceled(true);
    }

    // multi-place events check every replaced block, and a double chest may not
    // connect across a claim border or to a half the player can't open.
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        boolean deny = denied(p, event.getPos(), ClanPermission.BUILD);
        // Replaced snapshots are scanned only when the main position passed, and the loop stops at
        // the first denial, so one placement sends at most one refusal notice.
        if (!deny && event instanceof BlockEvent.EntityMultiPlaceEvent multi) {
            for (BlockSnapshot s : multi.getReplacedBlockSnapshots()) {
                if (denied(p, s.getPos(), ClanPermission.BUILD)) {
                    deny = true;
                    break;
                }
            }
        }
        BlockState placed = event.getPlacedBlock();
        if (!deny && isDoubleChest(placed)) {
            BlockPos partner = event.getPos().m_121945_(ChestBlock.m_51584_(placed));
            // Objects.equals treats two unclaimed halves (null, null) as matching. A chest in a
            // chunk owned by clan A whose partner lies in wilderness compares A with null and is
            // refused.
            if (!java.util.Objects.equals(clanIdAt(p.m_9236_(), event.getPos()), clanIdAt(p.m_9236_(), partner))) {
                deny = true;
                p.m_5661_(Component.m_237113_("[Clan] Chests can't connect across a claim border - sneak to place a single chest.")
                        .m_130940_(ChatFormatting.RED), true);
            } else {
                // With both halves in the same claim, the player also needs CONTAINERS at the
                // partner position, since the placed chest would merge with it.
                deny = denied(p, partner, ClanPermission.CONTAINERS);
            }
        }
        // this block placed under a double chest also needs CONTAINERS at the chest's partner half
        if (!deny && placed.m_60713_(Blocks.f_50332_)) {
            BlockPos above = event.getPos().m_7494_();
            var aboveState = p.m_9236_().m_8055_(above);
            if (isDoubleChest(aboveState)) {
                BlockPos aboveConnect = above.m_121945_(ChestBlock.m_51584_(aboveState));
                deny = denied(p, aboveConnect, ClanPermission.CONTAINERS);
            }
        }
        if (deny) {
            event.setCanceled(true);
            // resync the client's inventory after the cancelled placement
            p.f_36096_.m_150429_();
        }
    }

    @Nullable
    private static String clanIdAt(Level level, BlockPos pos) {
        // Returns null for unclaimed chunks; the chest border check compares these ids directly,
        // including nulls.
        return ClanManager.getClanIdAtChunk(dim(level), pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    private static boolean isDoubleChest(BlockState s) {
        // Checking that the property exists first keeps the property read from failing on chest
        // blocks whose state lacks it; any type other than SINGLE counts as a double chest.
        return s.m_60734_() instanceof ChestBlock
                && s.m_61138_(ChestBlock.f_51479_)
                && s.m_61143_(ChestBlock.f_51479_) != ChestType.SINGLE;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onFarmlandTrample(BlockEvent.FarmlandTrampleEvent event) {
        // Trampling farmland counts as building, so it needs BUILD in that chunk.
        if (event.getEntity() instanceof ServerPlayer p && denied(p, event.getPos(), ClanPermission.BUILD))
            event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        BlockPos pos = event.getPos();
        // block entities that are containers or expose an item handler need CONTAINERS
        net.minecraft.world.level.block.entity.BlockEntity be = p.m_9236_().m_7702_(pos);
        // A block entity with an item handler capability counts as a container even if it does not
        // implement Container; a missing block entity means INTERACT.
        boolean container = be != null && (be instanceof net.minecraft.world.Container
                || be.getCapability(net.minecraftforge.common.capabilities.ForgeCapabilities.ITEM_HANDLER).isPresent());
        ItemStack held = event.getItemStack();
        // the notice is only shown for empty-handed clicks
        boolean deny = denied(p, pos, container ? ClanPermission.CONTAINERS : ClanPermission.INTERACT, held.m_41619_());
        // a chest click is also denied when the partner half needs CONTAINERS the player lacks
        var state = p.m_9236_().m_8055_(pos);
        if (!deny && isDoubleChest(state))
            deny = denied(p, pos.m_121945_(ChestBlock.m_51584_(state)), ClanPermission.CONTAINERS, held.m_41619_());
        // Only the block's own use is denied here. The held item's use is decided separately
        // below, so a refused block click does not by itself stop the item.
        if (deny) event.setUseBlock(Event.Result.DENY);
        // using a non-block item on a block needs BUILD there
        if (!held.m_41619_() && !(held.m_41720_() instanceof BlockItem) && denied(p, pos, ClanPermission.BUILD)) {
            // This BUILD check always notifies, even when the silent block check above already
            // refused. Block items are left to the placement handler.
            event.setUseItem(Event.Result.DENY);
            // resync the client's inventory after the denied use
            p.f_36096_.m_150429_();
        }
    }

    // both the clicked block and the block next to the clicked face need BUILD
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onFillBucket(FillBucketEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !(event.getTarget() instanceof BlockHitResult hit)) return;
        // Results that are not block hits are ignored.
        if (hit.m_6662_() != HitResult.Type.BLOCK) return;
        BlockPos pos = hit.m_82425_();
        // The second position is the neighbour on the clicked face, where a bucket's contents
        // would be placed. Either position being protected cancels the whole use.
        if (denied(p, pos, ClanPermission.BUILD) || denied(p, pos.m_121945_(hit.m_82434_()), ClanPermission.BUILD)) {
            event.setCanceled(true);
            // resync the client's inventory after the cancelled bucket use
            p.f_36096_.m_150429_();
        }
    }

    @Nullable
    private static ClanPermission entityPerm(Entity e) {
        // Entities not listed here get null and are left unprotected by every entity handler.
        if (e instanceof net.minecraft.world.entity.decoration.HangingEntity
                || e instanceof net.minecraft.world.entity.decoration.ArmorStand) return ClanPermission.BUILD;
        if (e instanceof ContainerEntity) return ClanPermission.CONTAINERS;
        return null;
    }

    private static boolean deniedEntity(Player player, Entity target, @Nullable ClanPermission perm) {
        // Non-server players and a null permission are never denied. The claim is read at the
        // target's block position, so the chunk the entity stands in decides.
        return perm != null && player instanceof ServerPlayer sp && denied(sp, target.m_20183_(), perm);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (deniedEntity(event.getEntity(), event.getTarget(), entityPerm(event.getTarget())))
            event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        if (deniedEntity(event.getEntity(), event.getTarget(), entityPerm(event.getTarget())))
            event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttackEntity(AttackEntityEvent event) {
        Entity t = event.getTarget();
        // Attacking any protected entity needs BUILD, even a container entity that interaction
        // maps to CONTAINERS.
        if (entityPerm(t) != null && deniedEntity(event.getEntity(), t, ClanPermission.BUILD))
            event.setCanceled(true);
    }

    // projectiles follow the claim PvP rule, and a player's projectile needs BUILD
    // to hit protected entities such as hanging entities, armor stands or container entities.
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        // Only entity hits are examined; block hits return at once.
        if (!(event.getRayTraceResult() instanceof EntityHitResult hit)) return;
        Projectile proj = event.getProjectile();
        Level level = proj.m_9236_();
        if (level.m_5776_()) return;
        Entity target = hit.m_82443_();
        boolean deny = false;
        if (target instanceof LivingEntity victim) {
            // The projectile is passed as the source entity, so isClaimPvp judges it through the
            // same chainRoot path as direct damage.
            deny = isClaimPvp(victim, proj);
        }
        if (!deny && entityPerm(target) != null
                && JJKURDamageEvents.chainRoot(level, proj) instanceof ServerPlayer shooter) {
            // Checked only when the projectile's root is a server player; other shooters hit
            // protected entities freely.
            deny = denied(shooter, target.m_20183_(), ClanPermission.BUILD);
        }
        if (deny) {
            // The impact is skipped for this entity rather than the event being cancelled.
            event.setImpactResult(net.minecraftforge.event.entity.ProjectileImpactEvent.ImpactResult.SKIP_ENTITY);
        }
    }

    // pistons may not move blocks within, into or out of a claim of another clan
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPiston(PistonEvent.Pre event) {
        if (!(event.getLevel() instanceof Level level) || level.m_5776_()) return;
        String world = dim(level);
        BlockPos pos = event.getPos();
        // A null piston clan means the piston stands on unclaimed land, so every claimed chunk it
        // reaches is foreign.
        String pistonClan = ClanManager.getClanIdAtChunk(world, pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (event.getPistonMoveType() == PistonEvent.PistonMoveType.RETRACT) {
            // Retraction is checked only when the piston position holds the block tested here;
            // anything else returns without a check.
            if (!level.m_8055_(pos).m_60713_(Blocks.f_50032_)) return;
            BlockPos dest = pos.m_121945_(event.getDirection());
            BlockPos pulled = dest.m_121945_(event.getDirection());
            var ps = level.m_8055_(pulled);
            // Nothing is checked when the block two steps out is air, since there is nothing to
            // pull.
            if (ps.m_60795_()) return;
            // A sticky pulled block widens the scan by 12 blocks, e.g. pulled x = 40 covers chunks
            // (28 >> 4) = 1 through (52 >> 4) = 3; otherwise only the pulled block's own chunk is
            // scanned.
            int reach = ps.isStickyBlock() ? 12 : 0;
            // The chunk the pulled block lands in is checked first, and the loops stop as soon as
            // any chunk is foreign.
            boolean deny = foreignClaim(world, dest.m_123341_() >> 4, dest.m_123343_() >> 4, pistonClan);
            for (int cx = (pulled.m_123341_() - reach) >> 4; !deny && cx <= (pulled.m_123341_() + reach) >> 4; cx++)
                for (int cz = (pulled.m_123343_() - reach) >> 4; !deny && cz <= (pulled.m_123343_() + reach) >> 4; cz++)
                    deny = foreignClaim(world, cx, cz, pistonClan);
            if (deny) event.setCanceled(true);
            return;
        }
        var r = event.getStructureHelper();
        if (!r.m_60422_()) return; // the piston can't move this structure anyway
        Direction dir = r.m_155942_();
        // Positions in the helper's first list are checked where they are, and each block of the
        // second list is checked both where it stands and one step along the move direction.
        List<BlockPos> touched = new ArrayList<>(r.m_60437_());
        for (BlockPos bp : r.m_60436_()) {
            touched.add(bp);
            touched.add(bp.m_121945_(dir)); // the destination the block lands on
        }
        for (BlockPos bp : touched) {
            // The first foreign chunk cancels the whole push.
            if (foreignClaim(world, bp.m_123341_() >> 4, bp.m_123343_() >> 4, pistonClan)) {
                event.setCanceled(true);
                return;
            }
        }
    }

    // a claim is foreign unless it belongs to the clan owning the piston's chunk
    private static boolean foreignClaim(String world, int cx, int cz, @Nullable String pistonClan) {
        String id = ClanManager.getClanIdAtChunk(world, cx, cz);
        // Unclaimed chunks are never foreign, so a piston on one clan's land may move blocks
        // across any chunks owned by that clan or unclaimed.
        return id != null && !id.equals(pistonClan);
    }

    @SubscribeEvent
    public static void onExplosion(net.minecraftforge.event.level.ExplosionEvent.Detonate event) {
        Level level = event.getLevel();
        // A null level returns before any explosion data is read.
        if (level == null || level.m_5776_()) return;
        // the verdict is cached per chunk, since an explosion can touch many blocks in the same chunk
        Entity src = event.getExplosion().m_252906_();
        // Falls back to the explosion's second entity when the first is null.
        if (src == null) src = event.getExplosion().m_253049_();
        Entity root = JJKURDamageEvents.chainRoot(level, src);
        // Only a player root yields a UUID. Any other root leaves by null, which protects every
        // chunk whose clan record exists.
        java.util.UUID by = root instanceof Player p ? p.m_20148_() : null;
        String world = dim(level);
        Map<Long, Boolean> perChunk = new HashMap<>();
        // Blocks in protected chunks are removed from the affected list, so the explosion still
        // happens but leaves them in place.
        event.getAffectedBlocks().removeIf(bp -> protectedFrom(perChunk, world,
                bp.m_123341_() >> 4, bp.m_123343_() >> 4, by));
        // Only entities with a mapped permission are spared; all other entities stay in the
        // affected list.
        event.getAffectedEntities().removeIf(en -> entityPerm(en) != null
                && protectedFrom(perChunk, world, en.m_146902_().f_45578_, en.m_146902_().f_45579_, by));
    }

    private static boolean protectedFrom(Map<Long, Boolean> perChunk, String world, int cx, int cz, @Nullable java.util.UUID by) {
        // The cache key packs the chunk coordinates into one long, so each chunk is looked up once
        // per explosion and the result is shared by blocks and entities.
        return perChunk.computeIfAbsent(net.minecraft.world.level.ChunkPos.m_45589_(cx, cz),
                k -> protectedFrom(world, cx, cz, by));
    }

    private static boolean protectedFrom(String world, int cx, int cz, @Nullable java.util.UUID by) {
        String id = ClanManager.getClanIdAtChunk(world, cx, cz);
        if (id == null) return false;
        ClanData c = ClanManager.getClanById(id);
        // A claim whose clan record is missing gives no protection. Otherwise a null source is
        // always refused, and a player needs BUILD in the owning clan.
        return c != null && (by == null || !c.hasPermission(by, ClanPermission.BUILD));
    }

    // hostile mobs and curses may not grief near claimed land
    @SubscribeEvent
    public static void onMobGriefing(EntityMobGriefingEvent event) {
        Entity e = event.getEntity();
        if (e == null || e.m_9236_().m_5776_()) return;
        if (!isHostileOrCurse(e)) return;
        // A radius of 3 blocks means a mob up to three blocks outside a claim is already refused.
        if (nearClaim(e, 3)) event.setResult(net.minecraftforge.eventbus.api.Event.Result.DENY);
    }

    private static boolean nearClaim(Entity e, int r) {
        String world = dim(e.m_9236_());
        // The scanned box spans the floored position plus and minus r, e.g. x = 14.5 with r = 3
        // gives floor(11.5) = 11 >> 4 = 0 to floor(17.5) = 17 >> 4 = 1, so chunks 0 and 1.
        int x0 = Mth.m_14107_(e.m_20185_() - r) >> 4, x1 = Mth.m_14107_(e.m_20185_() + r) >> 4;
        int z0 = Mth.m_14107_(e.m_20189_() - r) >> 4, z1 = Mth.m_14107_(e.m_20189_() + r) >> 4;
        for (int cx = x0; cx <= x1; cx++)
            for (int cz = z0; cz <= z1; cz++)
                if (ClanManager.getClanIdAtChunk(world, cx, cz) != null) return true;
        return false;
    }

    // ------------------------------------------------------------------
    // Login + respawn sync
    // ------------------------------------------------------------------

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            // Clan data and invites are sent to the joining player only, before the emblem
            // broadcast.
            ClanSyncPacket.sendToPlayer(serverPlayer);
            ClanInvitesSyncPacket.sendToPlayer(serverPlayer);
            // The emblem broadcast is given the player's server rather than the player.
            ClanManager.broadcastEmblems(serverPlayer.m_20194_());
        }
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            // Players without a clan, or absent from their clan's member list, are left unchanged.
            ClanData clan = ClanManager.getPlayerClan(serverPlayer.m_20148_());
            if (clan != null) {
                ClanMember member = clan.getMember(serverPlayer.m_20148_());
                if (member != null) {
                    // keep the stored member name current
                    member.setPlayerName(serverPlayer.m_7755_().getString());
                }
            }
        }
    }

}
