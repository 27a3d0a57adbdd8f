/*
 * Guards and extends the base mod's technique chooser packet handler. At HEAD, jjku$ctTuningKey
 * turns a button ID into a CT Tuning name, and jjku$blockDisabledCt looks up "CT
 * Tuning.<name>_enabled" in ServerConfigRegistry. When that entry is Boolean.FALSE, it messages
 * the player and cancels the handler. At TAIL, handleButtonAction copies the submitted text into
 * the menu's guistate and runs the addon selection procedure for button IDs 100, 101, 102 and
 * 1000. A cancel at HEAD returns before the TAIL code is reached, so a blocked selection also
 * skips the copy and the addon procedures.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.procedures.CustomCursedTechniqueChangerRightclickedProcedureProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SelectJinWooProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SelectModuleYujiProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SelectWukongProcedure;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.mcreator.jujutsucraft.network.SelectTechniqueButtonMessage;
import net.mcreator.jujutsucraft.world.inventory.SelectTechniqueMenu;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.apache.logging.log4j.LogManager;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SelectTechniqueButtonMessage.class, priority = -10000)
public class SelectTechniqueButtonMessageMixin {

    /** Map a buttonID (from the chooser buttons) to its CT Tuning key, or null for buttons without one. */
    @Unique
    private static String jjku$ctTuningKey(int buttonID) {
        // IDs without a case, such as 18 and the addon's 100, 101, 102 and 1000, return null and
        // are never blocked.
        switch (buttonID) {
            case  1 -> { return "gojo"; }
            case  2 -> { return "fushiguro"; }
            case  3 -> { return "maki"; }
            case  4 -> { return "sukuna"; }
            case  5 -> { return "inumaki"; }
            case  6 -> { return "okkotsu"; }
            case  7 -> { return "jogo"; }
            case  8 -> { return "kashimo"; }
            case  9 -> { return "dagon"; }
            case 10 -> { return "tsukumo"; }
            case 11 -> { return "choso"; }
            case 12 -> { return "meimei"; }
            case 13 -> { return "ishigori"; }
            case 14 -> { return "nanami"; }
            case 15 -> { return "hanami"; }
            case 16 -> { return "mahito"; }
            case 17 -> { return "mahoraga"; }
            case 19 -> { return "takaba"; }
            case 20 -> { return "geto"; }
            case 21 -> { return "naoya"; }
            case 22 -> { return "todo"; }
            case 23 -> { return "itadori"; }
            case 24 -> { return "jinichi"; }
            case 25 -> { return "kurourushi"; }
            case 26 -> { return "uraume"; }
            case 27 -> { return "ogi"; }
            case 28 -> { return "higuruma"; }
            case 29 -> { return "angel"; }
            case 30 -> { return "hakari"; }
            case 31 -> { return "miguel"; }
            case 32 -> { return "kusakabe"; }
            case 33 -> { return "chojuro"; }
            case 34 -> { return "yaga"; }
            case 35 -> { return "kugisaki"; }
            case 36 -> { return "junpei"; }
            case 37 -> { return "nishimiya"; }
            case 38 -> { return "dhruv"; }
            case 39 -> { return "yorozu"; }
            // 40 = Uro Takako
            case 40 -> { return "takako_uro"; }
            case 41 -> { return "ino"; }
            case 42 -> { return "kaori"; }
            case 43 -> { return "reggie"; }
            case 44 -> { return "hazenoki"; }
            case 45 -> { return "ranta"; }
            default -> { return null; }
        }
    }

    /** Refuse to select a cursed technique whose CT Tuning toggle is off. */
    @Inject(at = @At("HEAD"), method = "handleButtonAction", remap = false, cancellable = true)
    private static void jjku$blockDisabledCt(Player entity, int buttonID, int x, int y, int z, HashMap<String, String> textstate, CallbackInfo ci) {
        // Any exception from the lookup is logged and the handler continues, so a failing check
        // lets the selection through.
        try {
            String key = jjku$ctTuningKey(buttonID);
            if (key == null)
                return; // no CT Tuning key for this button
            Object b = ServerConfigRegistry.getAll().get("CT Tuning." + key + "_enabled");
            // Only an actual Boolean false disables a technique. A missing entry or the string
            // "false" both count as enabled.
            boolean enabled = !Boolean.FALSE.equals(b); // default true unless explicitly false
            if (enabled)
                return;
            // Only players pick cursed techniques; notify them and swallow the packet.
            if (entity instanceof ServerPlayer serverPlayer) {
                serverPlayer
                        .m_213846_(Component.m_237113_("\u00A7cThis cursed technique is disabled on this server."));
            }
            // The cancel also applies to non-player entities, which get no message.
            ci.cancel();
        } catch (Throwable t) {
            LogManager.getLogger().error(
                    "SelectTechniqueButtonMessageMixin: CT-enabled check failed for button {}", buttonID, t);
        }
    }

    @Inject(at = @At(value = "TAIL"), method = "handleButtonAction", remap = false)
    private static void handleButtonAction(Player entity, int buttonID, int x, int y, int z,
                                           HashMap<String, String> textstate, CallbackInfo ci) {
        // The level is read here because each addon procedure below receives it along with the
        // button coordinates.
        Level world = entity.m_9236_();
        // Copy the submitted text fields into the menu's shared guistate.
        Map<String, Object> guistate = SelectTechniqueMenu.guistate;
        Iterator<Map.Entry<String, String>> iterator = textstate.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            guistate.put(entry.getKey(), entry.getValue());
        }
        // The IDs are tested independently, though at most one can match. Other IDs do nothing
        // beyond the guistate copy.
        if (buttonID == 1000)
            CustomCursedTechniqueChangerRightclickedProcedureProcedure.execute(world, x, y, z, entity);
        // The Wukong and JinWoo procedures each get a fresh empty map, not the submitted
        // textstate.
        if (buttonID == 100)
            SelectWukongProcedure.execute(world, x, y, z, entity, new HashMap<>());
        if (buttonID == 101)
            SelectJinWooProcedure.execute(world, x, y, z, entity, new HashMap<>());
        if (buttonID == 102)
            SelectModuleYujiProcedure.execute(world, x, y, z, entity);
    }
}
