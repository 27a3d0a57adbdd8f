package com.fensafen.jujutsucraftaddon.bindingvow.vows;

import com.fensafen.jujutsucraftaddon.bindingvow.BindingVow;
import com.fensafen.jujutsucraftaddon.bindingvow.VowCategory;

import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Self vow "Never Swing Again" — ONE single, mighty strike x{@value #HIT_MULT};
 * afterwards your power is sealed for {@value #LOCK_TICKS} ticks (5 min), then
 * the strike is armed again.
 *
 * State lives in the player's {@code getPersistentData()}:
 * {@link #isArmed} / {@link #isLocked} report it, {@link #fireMegaHit} spends
 * the strike and starts the lock, {@link #tick} lifts an expired lock.
 */
public class NeverSwingAgainVow implements BindingVow {

    public static final String ID = "never_swing_again";

    /** The single megastrike's damage multiplier. */
    private static final float HIT_MULT = 5.0F;
    /** Lockout after the mega-hit: 5 minutes in server ticks. */
    private static final long LOCK_TICKS = 5 * 60 * 20L;

    /**
     * These keys persist in player data. Renaming one means values already saved under the old
     * name are never read again.
     */
    private static final String K_INIT      = "neverSwingInit";      // activation ran
    private static final String K_ARMED     = "neverSwingArmed";     // next swing is the mega-hit
    private static final String K_LOCK      = "neverSwingLockUntil"; // gameTick the lock ends

    @Override public String id() { return ID; }

    @Override public Component displayName() {
        return Component.m_237113_("Never Swing Again")
                .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD);
    }

    @Override public Component description() {
        return Component.m_237113_("One single strike x5 - then your power is sealed for 5 min (weapon + technique). Reloads afterwards.");
    }

    @Override public int themeColor() { return 0x7A1FA2; }

    @Override public VowCategory category() { return VowCategory.SELF; }

    /** Vows that cannot be combined with this one. */
    private static final Set<String> CONFLICTS =
            Set.of("glass_cannon", "sacrifice", "berserker", "poverty",
                    "no_retreat", "no_heal", "no_armor");

    /**
     * Other vows are kept out by id string, so each entry must match that vow's exact id.
     */
    @Override public boolean conflictsWith(String otherId) { return CONFLICTS.contains(otherId); }

    // --- flow ----------------------------------------------------------------

    @Override public void applyOnActivate(ServerPlayer player) {
        CompoundTag pd = player.getPersistentData();
        // This guard stops a repeated activation from re-arming a spent strike or clearing a
        // running lockout. Only applyOnDeactivate clears K_INIT.
        if (pd.m_128471_(K_INIT)) return; // already initialized

        // Mark initialized and arm the first strike.
        pd.m_128379_(K_INIT, true);
        pd.m_128379_(K_ARMED, true);
        // Clears any leftover lockout so the first strike is usable at once.
        pd.m_128473_(K_LOCK);
        player.m_213846_(Component.m_237113_(
                "[Never Swing Again] Sworn - you have ONE mighty strike (x"
                        + (int) HIT_MULT + "). Then your power falls silent.")
                .m_130940_(ChatFormatting.DARK_PURPLE));
    }

    @Override public void applyOnDeactivate(ServerPlayer player) {
        CompoundTag pd = player.getPersistentData();
        // All three keys are dropped so the next activation starts fresh with an armed strike.
        pd.m_128473_(K_INIT);
        pd.m_128473_(K_ARMED);
        pd.m_128473_(K_LOCK);
    }

    /** Periodic tick: lifts an expired lockout and re-arms the strike. */
    @Override public void tick(ServerPlayer player) {
        CompoundTag pd = player.getPersistentData();

        // Lockout expired -> power returns: re-arm
        if (pd.m_128441_(K_LOCK) && now(player) >= pd.m_128454_(K_LOCK)) {
            // The key is removed so the re-arm and the message happen once, not on every later
            // tick. The >= here is the exact complement of the < in isLocked.
            pd.m_128473_(K_LOCK);
            pd.m_128379_(K_ARMED, true);
            player.m_5661_(Component.m_237113_(
                            "[Never Swing Again] Your power returns - your next strike is mighty again.")
                    .m_130940_(ChatFormatting.LIGHT_PURPLE), false);
        }
    }

    // --- queries -------------------------------------------------------------

    /** True when the next outgoing swing is the mega-hit. */
    public static boolean isArmed(Player player) {
        return player.getPersistentData().m_128471_(K_ARMED);
    }

    /** True while the post-megahit lockout is active. */
    public static boolean isLocked(Player player) {
        CompoundTag pd = player.getPersistentData();
        // The strict < means the lock is already over on the expiry tick. isArmed can still be
        // false until tick() runs and re-arms.
        return pd.m_128441_(K_LOCK) && now(player) < pd.m_128454_(K_LOCK);
    }

    /** Seconds left in the lockout (rounded up), or 0. */
    public static long remainingLockSeconds(Player player) {
        CompoundTag pd = player.getPersistentData();
        if (!pd.m_128441_(K_LOCK)) return 0;
        long left = pd.m_128454_(K_LOCK) - now(player);
        // Rounds partial seconds up. 21 ticks left gives 2 seconds, 20 gives 1, and a past expiry
        // gives 0.
        return left <= 0 ? 0 : (left + 19) / 20;
    }

    /**
     * Fire the mega-hit: consume the arm and start the lockout. After this,
     * {@link #isLocked} is true until the timer runs out and {@link #tick} re-arms.
     */
    public static void fireMegaHit(Player player) {
        CompoundTag pd = player.getPersistentData();
        // This method does not check isArmed or isLocked, so callers must check before firing.
        pd.m_128379_(K_ARMED, false);
        // The lock ends at an absolute game tick, now + 6000. For example, firing at tick 10000
        // locks until tick 16000.
        pd.m_128356_(K_LOCK, now(player) + LOCK_TICKS);
        player.m_5661_(Component.m_237113_(
                        "[Never Swing Again] YOUR mighty strike! Power now sealed for 5 minutes.")
                .m_130940_(ChatFormatting.DARK_PURPLE), false);
    }

    /** Damage multiplier applied to the single mega-hit. */
    public static float hitMult() { return HIT_MULT; }

    /** Game time in ticks for the lockout: the overworld's when a server is present. */
    private static long now(Player player) {
        MinecraftServer srv = player.m_20194_();
        // With a server present, the overworld clock is used whatever dimension the player is in.
        // Stored and compared times then come from the same clock.
        return srv != null ? srv.m_129783_().m_46467_() : player.m_9236_().m_46467_(); // client-side fallback
    }
}
