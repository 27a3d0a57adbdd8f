/*
 * Draws a radial selection wheel of thirteen fixed labels, split into pages of up to 24. It tracks
 * which ring sector the cursor is over. On click it sends that sector's index to the server, also
 * applies it on the client through AltarMessageMegumi.pressAction, and then closes. Initialization
 * builds the pages, mouse movement sets hovered and may flip pages, and rendering reads both to
 * shade the hovered sector and its label. The page index is static, so it survives between screens
 * and is reset to 0 during initialization whenever it no longer fits the rebuilt page list.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModKeyMappings;
import com.fensafen.jujutsucraftaddon.network.AltarMessageMegumi;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;

public class MegumiScreen extends Screen {

        private static final ResourceLocation BACKGROUND_TEXTURE =
                new ResourceLocation("jujutsucraftaddon", "textures/gui/background.png");

        /**
         * Inner and outer ring radii in pixels. A point belongs to a sector only when its distance
         * from the screen centre is at least RADIUS_IN and below RADIUS_OUT.
         */
        private static final int RADIUS_IN = 50;
        private static final int RADIUS_OUT = 100;

        /**
         * Page size. With thirteen options only one page exists, so the page-flipping branch in
         * mouse movement never triggers.
         */
        private static final int MAX_ITEMS = 24;

        /**
         * Counts qualifying mouse-move events, not time. The page changes when the count reaches
         * 20, and the count wraps back to 0 at 60.
         */
        private int hover;                                 // Счётчик того, сколько курсор пробыл в зоне переключения страницы
        private static int page;                             // Текущая страница

        // Список страниц, каждая содержит максимум 24 предмета
        private final List<List<AltarOption>> pages = new ArrayList<>();
        /**
         * Index within the current page of the sector under the cursor, or -1 when there is none.
         * Only mouse movement assigns it.
         */
        private int hovered = -1;

        public MegumiScreen() {
            super(Component.m_237113_("Skill List"));
        }

        @Override
        public boolean m_7043_() {
            return false;
        }

        @Override
        protected void m_7856_() {
            super.m_7856_();
            // Clearing first keeps a repeated initialization, such as after a resize, from
            // appending duplicate pages.
            pages.clear();

            // Получаем фиксированный список вариантов
            List<AltarOption> options = getOptions();
            int count = options.size() / MAX_ITEMS; // Сколько полных страниц нужно
            for (int i = 0; i < count; i++) {
                // Pages are subList views over the options list, not copies.
                pages.add(options.subList(i * MAX_ITEMS, (i + 1) * MAX_ITEMS));
            }

            // With 13 options, count is 0 and remainder is 13. The loop adds nothing, and this
            // branch adds one page holding indices 0 to 12.
            int remainder = options.size() % MAX_ITEMS;
            if (remainder > 0) {
                pages.add(options.subList(count * MAX_ITEMS, count * MAX_ITEMS + remainder));
            }

            // Because page is static, it may be left over from an earlier screen that had more
            // pages. Resetting it keeps getCurrent from indexing past the end.
            if (page >= pages.size()) {
                page = 0;
            }

            if (pages.isEmpty()) {
                m_7379_(); // Если страниц нет, закрываем экран
            }
        }

        private List<AltarOption> getOptions() {
            List<AltarOption> options = new ArrayList<>();

            options.add(new AltarOption("Divine Dog Totality"));

            options.add(new AltarOption("Nue"));

            options.add(new AltarOption("Serpent"));

            options.add(new AltarOption("Toad"));

            options.add(new AltarOption("Max Elephant"));

            options.add(new AltarOption("Rabbit Escape"));

            options.add(new AltarOption("Round Deer"));

            options.add(new AltarOption("Piercing Ox"));

            options.add(new AltarOption("Tiger Funeral"));

            options.add(new AltarOption("Agito"));

            options.add(new AltarOption("MAHORAGA"));

            options.add(new AltarOption("Piercing Water"));

            options.add(new AltarOption("Giant Nue"));

            return options;
        }

        @Override
        public boolean m_7920_(int pKeyCode, int pScanCode, int pModifiers) {
            // Pressing the key bound to ALTAR_SELECTOR again closes the wheel. The event is still
            // passed to the superclass afterwards.
            if (pKeyCode == JujutsucraftaddonModKeyMappings.ALTAR_SELECTOR.getKey().m_84873_()) {
                m_7379_();
            }
            return super.m_7920_(pKeyCode, pScanCode, pModifiers);
        }

        @Override
        public void m_88315_(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
            super.m_88315_(guiGraphics, mouseX, mouseY, delta);

            int centerX = f_96543_ / 2;
            int centerY = f_96544_ / 2;

            // Активируем блендинг для полупрозрачных секторов
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShader(GameRenderer::m_172817_);
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f); // Сбрасываем цвет шейдера

            guiGraphics.m_280168_().m_85836_();

                RenderSystem.setShader(GameRenderer::m_172811_);

                Tesselator tesselator = Tesselator.m_85913_();
                BufferBuilder buffer = tesselator.m_85915_();

                // Начинаем рендеринг вершин с позицией и цветом
                buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

                for (int i = 0; i < getCurrent().size(); i++) {
                    // Each sector spans half a slot on either side of its slot, so sector i is
                    // centred on getAngleFor(i), the same angle where renderText puts its label.
                    float startAngle = getAngleFor(i - 0.5F);
                    float endAngle = getAngleFor((i + 0.5F));
                    AltarOption item = getCurrent().get(i);

                    // Alpha 150 goes into the top byte, giving 0x96FFFFFF for white.
                    // drawTexturedCircle unpacks it again.
                    int white = toRGB24(255, 255, 255, 150);
                    int black = toRGB24(0, 0, 0, 150);

                    int color = hovered == i ? white : black;

                    // Рисуем сектора для кнопок
                    drawTexturedCircle(guiGraphics.m_280168_(), buffer, centerX, centerY, startAngle, endAngle, color);
                }

                // Завершаем рисование
                tesselator.m_85914_();
                RenderSystem.disableBlend();
                guiGraphics.m_280168_().m_85849_();

            // Рисуем подписи кнопок
            renderText(guiGraphics, centerX, centerY);
        }

        /**
         * Fills the ring between RADIUS_IN and RADIUS_OUT from startAngle to endAngle with thin
         * single-colour quads. It appends four vertices per slice to a buffer the caller has
         * already begun in QUADS mode, and the caller also ends the batch.
         */
        private void drawTexturedCircle(PoseStack poseStack, BufferBuilder buffer, float centerX, float centerY,
                                        float startAngle, float endAngle, int color) {

            float angle = endAngle - startAngle;
            float precision = 0.0069444445F;
            // Slices are about 0.0069 radians wide. With 13 sectors each one spans 2π/13 ≈ 0.483
            // rad, giving roughly 70 slices; Math.max guarantees at least one.
            int sections = Math.max(1, Mth.m_14167_(angle / precision));

            angle = endAngle - startAngle;

            // Разбираем цвет ARGB на компоненты
            int r = (color >> 16) & 0xFF;
            int g = (color >> 8) & 0xFF;
            int b = color & 0xFF;
            // Shifting and masking recover each channel even though an alpha of 150 makes the
            // packed int negative.
            int alpha = (color >> 24) & 0xFF;  // Прозрачность

            for (int i = 0; i < sections; i++) {
                float angle1 = startAngle + i * (angle / sections);
                float angle2 = startAngle + (i + 1) * (angle / sections);

                // Corners 1 and 2 lie on the inner and outer circle at angle1, and corners 4 and 3
                // on the inner and outer circle at angle2. Since y uses sin and screen y points
                // down, growing angles turn clockwise.
                float x1 = centerX + RADIUS_IN * (float) Math.cos(angle1);
                float y1 = centerY + RADIUS_IN * (float) Math.sin(angle1);
                float x2 = centerX + RADIUS_OUT * (float) Math.cos(angle1);
                float y2 = centerY + RADIUS_OUT * (float) Math.sin(angle1);

                float x3 = centerX + RADIUS_OUT * (float) Math.cos(angle2);
                float y3 = centerY + RADIUS_OUT * (float) Math.sin(angle2);
                float x4 = centerX + RADIUS_IN * (float) Math.cos(angle2);
                float y4 = centerY + RADIUS_IN * (float) Math.sin(angle2);

                // Вставляем вершины с позицией и цветом
                Matrix4f matrix4f = poseStack.m_85850_().m_252922_();
                // Vertices go outer-start, inner-start, inner-end, outer-end, so each slice forms
                // one quad walked around its edge.
                buffer.m_252986_(matrix4f, x2, y2, 0).m_6122_(r, g, b, alpha).m_5752_();
                buffer.m_252986_(matrix4f, x1, y1, 0).m_6122_(r, g, b, alpha).m_5752_();
                buffer.m_252986_(matrix4f, x4, y4, 0).m_6122_(r, g, b, alpha).m_5752_();
                buffer.m_252986_(matrix4f, x3, y3, 0).m_6122_(r, g, b, alpha).m_5752_();
            }
        }
        /**
         * Packs channels as ARGB with alpha in the top byte. Each input must be 0 to 255, because
         * nothing masks it.
         */
        private static int toRGB24(int r, int g, int b, int a) {
            return (a << 24) | (r << 16) | (g << 8) | b;
        }

        private void renderText(@NotNull GuiGraphics guiGraphics, int centerX, int centerY) {

            // A radius of 75 puts each label midway between RADIUS_IN and RADIUS_OUT.
            float radius = 75F;

            for (int i = 0; i < getCurrent().size(); i++) {
                float angle = getAngleFor(i);
                int x = (int) (centerX + radius * Math.cos(angle));
                int y = (int) (centerY + radius * Math.sin(angle));
                int color = hovered == i ? 0xFFFFFF : 0x888888;
                guiGraphics.m_280137_(f_96547_, getCurrent().get(i).name, x, y, color);
            }
        }

        /**
         * Returns the page chosen by the static page index. Callers rely on initialization having
         * left at least one page.
         */
        private List<? extends AltarOption> getCurrent() {
            return pages.get(page);
        }

        // Угол сектора с данным индексом в радианах
        private float getAngleFor(float i) {
            // Maps a slot position to radians so that slot 0 sits at -π/2, straight above the
            // centre on screen, and each slot adds 2π/size. With 13 items, slot 1 is at -π/2 +
            // 0.483. Fractional inputs such as i ± 0.5 give sector edges.
            return i / getCurrent().size() * (float) Math.PI * 2.0F - (float) Math.PI / 2F;
        }

        @Override
        public boolean m_6375_(double mouseX, double mouseY, int button) {

            // hovered indexes the current page, so the message carries the position on that page,
            // not in the full option list.
            if (hovered >= 0) {

                JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new AltarMessageMegumi(hovered));
                // The same index is also applied on the client right away through pressAction with
                // the local player.
                AltarMessageMegumi.pressAction(Minecraft.m_91087_().f_91074_, hovered);

                getCurrent().get(hovered).onSelect();
                m_7379_();
                return true;
            }

            return super.m_6375_(mouseX, mouseY, button);
        }

        @Override
        public void m_7379_() {
            super.m_7379_();
            // After closing, the hovered entry gets its onSelect call. The size check keeps an
            // index that no longer fits the current page from throwing.
            if (hovered != -1) {
                // Получаем текущую страницу
                List<? extends AltarOption> items = pages.get(page);

                // Проверяем, что hovered не выходит за пределы текущей страницы
                if (hovered < items.size()) {
                    AltarOption currentItem = items.get(hovered);

                    // Вызываем метод onSelect для текущего элемента
                    currentItem.onSelect();
                }
            }
        }

        @Override
        public void m_94757_(double pMouseX, double pMouseY) {
            super.m_94757_(pMouseX, pMouseY);
            int centerX = f_96543_ / 2;
            int centerY = f_96544_ / 2;
            // atan2 returns -π to π with screen y pointing down. The distance mousePos decides
            // ring membership.
            double mouseAngle = Math.atan2(pMouseY - centerY, pMouseX - centerX);

            double mousePos = Math.sqrt(Math.pow(pMouseX - centerX, 2) + Math.pow(pMouseY - centerY, 2));
            // Нормализуем угол мыши в пределы текущих кнопок (-PI/2 до 3*PI/2)
            if (!getCurrent().isEmpty()) {
                float startAngle = getAngleFor(-0.5F);
                float endAngle = getAngleFor(getCurrent().size() - 0.5F);  // Смещение на половину сектора

                // Нормализуем угол, чтобы находился в пределах допустимого диапазона
                while (mouseAngle < startAngle) {
                    mouseAngle += (float) Math.PI * 2.0F;
                }
                while (mouseAngle >= endAngle) {
                    mouseAngle -= (float) Math.PI * 2.0F;
                }

                // Cleared on every move, so leaving the ring or entering the centre hole removes
                // the highlight.
                hovered = -1;

                // Проверяем, на какой сектор попадает курсор
                for (int i = 0; i < getCurrent().size(); i++) {
                    float currentStart = getAngleFor(i - 0.5F);
                    float currentEnd = getAngleFor(i + 0.5F);

                    // Проверяем, попадает ли угол курсора в сектор
                    if (mouseAngle >= currentStart && mouseAngle < currentEnd) {
                        if (mousePos >= RADIUS_IN && mousePos < RADIUS_OUT) {
                            hovered = i;
                            break;
                        }
                    }
                }
                // Page flipping only happens outside the ring and only with more than one page.
                // The screen half under the cursor picks the direction, the page turns when the
                // counter reaches 20, and staying there turns it again after each further 60
                // qualifying moves.
                if (mousePos >= RADIUS_OUT) {
                    // Курсор в правой половине экрана — следующая страница
                    if (pages.size() > 1) {
                        if (pages.size() - 1 > page && pMouseX > f_96543_ / 2f && pMouseX < f_96543_
                                && pMouseY > 0 && pMouseY < f_96544_) {
                            if (++hover == 20) page++;
                            if (hover == 60) hover = 0;
                        }
                        // Курсор в левой половине экрана — предыдущая страница
                        else if (page > 0 && pMouseX > 0 && pMouseX < f_96543_ / 2f && pMouseY > 0 && pMouseY < f_96544_) {
                            if (++hover == 20) page--;
                            if (hover == 60) hover = 0;
                        }
                        // сброс счётчика
                        else if (hover > 0) hover = 0;
                    }
                }
            }
        }

        /**
         * Элементы меню
         */
        private static class AltarOption {
            /**
             * Text drawn at the centre angle of the option's sector.
             */
            final String name;
            AltarOption(String name) {
                this.name = name;
            }

            /**
             * Empty hook called from both the click and close handlers. The selection takes effect
             * through the message sent in the click handler.
             */
            void onSelect() {
            }
        }
    }
