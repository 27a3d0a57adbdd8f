/*
 * Turns a cursed-technique number from the base mod's player variables into a display name.
 * execute reads either the first or the second technique slot, depending on the SecondTechnique
 * flag. executeSecondTechnique always reads the second slot. Both delegate to
 * resolveTechniqueName, and a null entity yields an empty string.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.Entity;

public class ReturnTechniqueNameProcedure {
   public static String execute(Entity entity) {
      if (entity == null) {
         return "";
      } else {
         // An entity without the capability falls back to a freshly built PlayerVariables, so the
         // name comes from that object's default values instead of failing.
         JujutsucraftModVariables.PlayerVariables vars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                  .orElse(new JujutsucraftModVariables.PlayerVariables());

         // ✅ Pick the technique you are actually using
         double activeTech = vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;

         // ✅ Use the same name logic as the second owned technique
         return resolveTechniqueName(activeTech);
      }
   }

   /**
    * Ignores the SecondTechnique flag, so it reports the second slot even while the first
    * technique is active.
    */
   public static String executeSecondTechnique(Entity entity) {
      if (entity == null) {
         return "";
      } else {
         JujutsucraftModVariables.PlayerVariables vars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                  .orElse(new JujutsucraftModVariables.PlayerVariables());

         return resolveTechniqueName(vars.PlayerCurseTechnique2);
      }
   }

   public static String resolveTechniqueName(double value) {
      // Rounding before the switch means a stored value of 1.6 becomes 2 and resolves to "Gojo".
      // Math.round rounds halves upward, so -0.5 becomes 0 and resolves to "Non Sorcerer".
      int t = (int) Math.round(value);
      switch (t) {
         case -1:
            return "Maki";
         // Three numbers map to this same label: 0, 42 and -99 further down.
         case 0:
         case 42:
            return "Non Sorcerer";
         case 1:
            return "Sukuna";
         case 2:
            return "Gojo";
         case 3:
            return "Inumaki";
         case 4:
            return "Jogo";
         case 5:
            return "Okkotsu";
         case 6:
            return "Megumi";
         case 7:
            return "Kashimo";
         case 8:
            return "Dagon";
         case 9:
            return "Tsukumo";
         case 10:
            return "Choso";
         case 11:
            return "Mei Mei";
         case 12:
            return "Ishigori";
         case 13:
            return "Nanami";
         case 14:
            return "Hanami";
         case 15:
            return "Mahito";
         case 16:
            return "Mahoraga";
         case 17:
            return "Takaba";
         case 18:
            return "Geto";
         case 19:
            return "Naoya";
         case 20:
            return "Todo";
         case 21:
            return "Itadori";
         case 22:
            return "Jinichi";
         case 23:
            return "Kurourushi";
         case 24:
            return "Uraume";
         case 25:
            return "Smallpox Deity";
         case 26:
            return "Ogi";
         case 27:
            return "Higuruma";
         case 28:
            return "Angel";
         case 29:
            return "Hakari";
         case 30:
            return "Miguel";
         case 31:
            return "Kusakabe";
         case 32:
            return "Chojuro";
         case 33:
            return "Yaga";
         case 34:
            return "Nobara";
         case 35:
            return "Junpei";
         case 36:
            return "Nishimiya";
         case 37:
            return "Dhruv";
         case 38:
            return "Uro";
         case 39:
            return "Yorozu";
         case 40:
            return "Ino";
         case 41:
            return "Kaori";
         case 43:
            return "Rozetsu";
         case 44:
            return "Reggie Star";
         case 45:
            return "Hazenoki";
         case 46:
            return "Ranta";
         case 47:
            return "Crystal Curse";
         // Numbers between 48 and 99, and from 101 to 110, have no case and fall through to the
         // default.
         case 100:
            return "Wukong";
         case 111:
            return "Zeus";
         case 112:
            return "Carrion Requiem";
         case 113:
            return "Gallows Weave";
         case 114:
            return "Catacomb Mold";
         case 115:
            return "Idol of Hunger";
         case 116:
            return "Ash Menagerie";
         case 117:
            return "Udyr";
         case 118:
            return "Sharingan";
         case 119:
            return "Gilgamesh";
         case 120:
            return "Tengen";
         case 121:
            return "Darkness";
         case 122:
            return "Sagrado";
         case -99:
            return "Non Sorcerer";
         // An unmapped number returns the same empty string as a null entity, so callers cannot
         // tell the two cases apart.
         default:
            return "";
      }
   }
}
