/*
 * Keeps one instance of each binding vow, keyed by the id that the vow itself reports. The map is
 * filled once by the static block when the class is first initialized and is only read afterwards.
 * get looks up a single vow, and all hands out every vow in the order the static block registers
 * them.
 */
package com.fensafen.jujutsucraftaddon.bindingvow;

import com.fensafen.jujutsucraftaddon.bindingvow.vows.BerserkerVow;
import com.fensafen.jujutsucraftaddon.bindingvow.vows.BirdStrikeVow;
import com.fensafen.jujutsucraftaddon.bindingvow.vows.DomainRefinementVow;
import com.fensafen.jujutsucraftaddon.bindingvow.vows.ExorcistVow;
import com.fensafen.jujutsucraftaddon.bindingvow.vows.GlassCannonVow;
import com.fensafen.jujutsucraftaddon.bindingvow.vows.HeavenlyRestrictionVow;
import com.fensafen.jujutsucraftaddon.bindingvow.vows.HonestyVow;
import com.fensafen.jujutsucraftaddon.bindingvow.vows.LegacyHealthVow;
import com.fensafen.jujutsucraftaddon.bindingvow.vows.LegacyMeditationVow;
import com.fensafen.jujutsucraftaddon.bindingvow.vows.LegacyStrengthVow;
import com.fensafen.jujutsucraftaddon.bindingvow.vows.LegacyTechniqueVow;
import com.fensafen.jujutsucraftaddon.bindingvow.vows.MasteryVow;
import com.fensafen.jujutsucraftaddon.bindingvow.vows.NeverSwingAgainVow;
import com.fensafen.jujutsucraftaddon.bindingvow.vows.NoArmorVow;
import com.fensafen.jujutsucraftaddon.bindingvow.vows.NoDomainVow;
import com.fensafen.jujutsucraftaddon.bindingvow.vows.NoHealVow;
import com.fensafen.jujutsucraftaddon.bindingvow.vows.NoJumpVow;
import com.fensafen.jujutsucraftaddon.bindingvow.vows.NoRetreatVow;
import com.fensafen.jujutsucraftaddon.bindingvow.vows.OvertimeVow;
import com.fensafen.jujutsucraftaddon.bindingvow.vows.PacifistVow;
import com.fensafen.jujutsucraftaddon.bindingvow.vows.PovertyVow;
import com.fensafen.jujutsucraftaddon.bindingvow.vows.RestraintVow;
import com.fensafen.jujutsucraftaddon.bindingvow.vows.RevealingHandVow;
import com.fensafen.jujutsucraftaddon.bindingvow.vows.SacrificeVow;
import com.fensafen.jujutsucraftaddon.bindingvow.vows.SolitudeVow;
import com.fensafen.jujutsucraftaddon.bindingvow.vows.SwapWithYourVow;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class BindingVowRegistry {
    /**
     * A LinkedHashMap keeps insertion order, so all() follows the order of the register calls
     * below. If two vows report the same id, the later one replaces the earlier value but stays in
     * the earlier one's position.
     */
    private static final Map<String, BindingVow> BY_ID = new LinkedHashMap<>();

    static {
        // Registration order is the only thing that decides the order all() returns, so moving a
        // line here changes that order.
        register(new HeavenlyRestrictionVow());
        register(new NoDomainVow());
        register(new HonestyVow());
        register(new SolitudeVow());
        register(new PacifistVow());
        register(new MasteryVow());
        register(new BerserkerVow());
        register(new GlassCannonVow());
        register(new PovertyVow());
        register(new RestraintVow());

        register(new ExorcistVow());
        register(new NoRetreatVow());
        register(new SacrificeVow());
        register(new RevealingHandVow());
        register(new NeverSwingAgainVow());
        register(new OvertimeVow());
        register(new BirdStrikeVow());
        register(new NoHealVow());
        register(new NoJumpVow());
        register(new NoArmorVow());
        register(new DomainRefinementVow());
        register(new SwapWithYourVow());
        register(new LegacyHealthVow());
        register(new LegacyStrengthVow());
        register(new LegacyTechniqueVow());
        register(new LegacyMeditationVow());
    }

    /**
     * The private constructor means the class is used only through its static methods.
     */
    private BindingVowRegistry() {
    }

    /**
     * The key comes from vow.id(), so an id is never duplicated in the map; a repeated id silently
     * overwrites the previous vow.
     */
    private static void register(BindingVow vow) {
        BY_ID.put(vow.id(), vow);
    }

    /**
     * A null id returns null directly, and an unknown id also returns null, so callers must handle
     * null in both cases.
     */
    public static BindingVow get(String id) {
        return id == null ? null : BY_ID.get(id);
    }

    /**
     * This is the map's values view, not a copy, and it follows the registration order.
     */
    public static Collection<BindingVow> all() {
        return BY_ID.values();
    }
}
