/*
 * Listens on the client event bus for tooltip colour events and, only while the open screen is one
 * of twelve listed screen types, overwrites the background and both border colours with fixed ARGB
 * values. The open screen is read from the client instance each time the event fires, so a tooltip
 * drawn over any other screen, or with no screen open, keeps the colours it already had. No state
 * is kept between calls.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.client.gui.AdminPlayerStatsScreen;
import com.fensafen.jujutsucraftaddon.client.gui.BindingVowMenuScreen;
import com.fensafen.jujutsucraftaddon.client.gui.ClanAdminScreen;
import com.fensafen.jujutsucraftaddon.client.gui.CursedEnergySelectorScreen;
import com.fensafen.jujutsucraftaddon.client.gui.GameChangeScreen;
import com.fensafen.jujutsucraftaddon.client.gui.RaceChangeScreen;
import com.fensafen.jujutsucraftaddon.client.gui.ServerChangeScreen;
import com.fensafen.jujutsucraftaddon.client.screens.select.InkSelectTechnique2Screen;
import com.fensafen.jujutsucraftaddon.client.screens.select.InkSelectTechniqueScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Gives tooltips drawn on the addon's own menu screens a dark background and
 * border by filling the {@link RenderTooltipEvent.Color} colors.
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "jujutsucraftaddon")
public final class InkTooltipColors {

    /**
     * Holds only a static event handler, so no instances are made.
     */
    private InkTooltipColors() {}

    /**
     * Runs for each tooltip as its colours are decided; the colours already in the event stay
     * unchanged whenever this returns early.
     */
    @SubscribeEvent
    public static void onColor(RenderTooltipEvent.Color event) {
        // Only restyle tooltips on the addon's own screens.
        Screen active = Minecraft.m_91087_().f_91080_;
        // The nested checks return only when the open screen matches none of the twelve types; a
        // match at any level falls through to the colour setters below. A null screen matches no
        // instanceof test, so it leads to the early return.
        if (
            !(active instanceof
                JujutsuMenuScreen
            )
        ) {
            if (
                !(active instanceof
                    GuideBoardScreen
                )
            ) {
                if (
                    !(active instanceof
                        SkillTreeFullScreen
                    )
                ) {
                    if (
                        !(active instanceof
                            ServerChangeScreen
                        )
                    ) {
                        if (
                            !(active instanceof
                                GameChangeScreen
                            )
                        ) {
                            if (
                                !(active instanceof
                                    BindingVowMenuScreen
                                )
                            ) {
                                if (
                                    !(active instanceof
                                        RaceChangeScreen
                                    )
                                ) {
                                    if (
                                        !(active instanceof
                                            InkSelectTechniqueScreen
                                        )
                                    ) {
                                        if (
                                            !(active instanceof
                                                InkSelectTechnique2Screen
                                            )
                                        ) {
                                            if (
                                                !(active instanceof
                                                    CursedEnergySelectorScreen
                                                )
                                            ) {
                                                if (
                                                    !(active instanceof
                                                        AdminPlayerStatsScreen
                                                    )
                                                ) {
                                                    // Last type in the chain; an addon screen not listed
                                                    // at some level here keeps the default tooltip
                                                    // colours.
                                                    if (
                                                        !(active instanceof
                                                            ClanAdminScreen
                                                        )
                                                    ) return;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Colours are 0xAARRGGBB; the background's alpha of 0xF0 leaves it slightly see-through,
        // while both border values are fully opaque.
        event.setBackground(0xF00C0B0A);
        // The border is given as a start and an end colour, shading from the lighter start value
        // to the darker end value.
        event.setBorderStart(0xFF5A5246);
        event.setBorderEnd(0xFF2A2622);
    }
}
