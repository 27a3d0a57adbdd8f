package com.fensafen.jujutsucraftaddon.client.model;

import com.fensafen.jujutsucraftaddon.client.physics.BossHairPhysics;
import com.fensafen.jujutsucraftaddon.entity.boss.BossVoice;
import com.fensafen.jujutsucraftaddon.entity.boss.SukunaHeianBossEntity;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

/**
 * Runs hair physics, arm hiding, eye expression, voice-driven jaw and head, mouth interior and
 * wound cracks every frame. Per-entity state is kept only in FACE.
 */
public class SukunaHeianBossModel extends GeoModel<SukunaHeianBossEntity> {

    @Override
    public ResourceLocation getModelResource(SukunaHeianBossEntity entity) {
        return new ResourceLocation("jujutsucraftaddon", "geo/sukuna_heian_boss.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(SukunaHeianBossEntity entity) {
        return new ResourceLocation("jujutsucraftaddon", "textures/entities/sukuna_heian_boss.png");
    }

    @Override
    public ResourceLocation getAnimationResource(SukunaHeianBossEntity entity) {
        return new ResourceLocation("jujutsucraftaddon", "animations/sukuna_heian_boss.animation.json");
    }

    @Override
    public void setCustomAnimations(SukunaHeianBossEntity entity, long instanceId,
            AnimationState<SukunaHeianBossEntity> state) {
        float partialTick = state.getPartialTick();
        // Physik für Sukunas Haare
        BossHairPhysics.apply(entity, partialTick, getAnimationProcessor()::getBone);

        // Untere Arme ausblenden, sobald sie verloren sind
        boolean armsGone = entity.armsLost() || ARM_TEST; // ARM_TEST: Arme zu Debug-Zwecken ausblenden
        // Visibility is written every frame in both directions, so the bones follow armsLost()
        // instead of staying hidden.
        for (String bone : LOWER_ARMS) {
            CoreGeoBone boneRef = getAnimationProcessor().getBone(bone);
            if (boneRef != null) {
                boneRef.setHidden(armsGone);
                boneRef.setChildrenHidden(armsGone);
            }
        }

        // Augen: zusammengekniffen (cry)/aufgerissen (angry) per Eyelid-Rotation, weich geglättet
        float[] eye = FACE.computeIfAbsent(entity, e -> new float[2]);
        String activeClip = entity.activeClip();
        // Angry wins: while f_20916_ is above 0, cry is held at 0. An empty clip name also gives
        // no cry.
        float wantAngry = entity.f_20916_ > 0 ? 1F : 0F;
        // Ruhige Clips lösen kein Zusammenkneifen aus
        float wantCry = wantAngry == 0 && !activeClip.isEmpty() && !CALM_CLIPS.contains(activeClip) ? 1F : 0F;
        // Any non-empty facetest value overrides both targets; the value itself is never read.
        if (!FACE_TEST.isEmpty()) {
            // FACE_TEST rotiert alle 20 Ticks zyklisch: normal → cry → angry
            int phase = (entity.f_19797_ / 20) % 3;
            wantCry = phase == 1 ? 1F : 0F;
            wantAngry = phase == 2 ? 1F : 0F;
        }
        eye[0] = Mth.m_14179_(0.25F, eye[0], wantCry);
        eye[1] = Mth.m_14179_(0.35F, eye[1], wantAngry);
        // Below 0.01 on both channels the eye bones are left untouched, so the animation's own
        // pose shows.
        if (eye[0] > 0.01F || eye[1] > 0.01F) {
            // Full cry gives upper 36°, lower -20° and eye scale 0.3. Full angry gives upper -20°,
            // lower 14° and eye scale 1.5.
            float upper = UPPER_OPEN * eye[0] - UPPER_ANGRY * eye[1];
            float lower = LOWER_SHUT * eye[0] + LOWER_ANGRY * eye[1];
            // angry → Auge größer; cry → Auge zusammengekniffen
            float bulge = 1F - EYE_SHUT * eye[0] + EYE_ANGRY * eye[1];
            for (String side : new String[]{"right", "left"}) {
                CoreGeoBone up = getAnimationProcessor().getBone("eyelid_upper_" + side);
                CoreGeoBone lo = getAnimationProcessor().getBone("eyelid_lower_" + side);
                CoreGeoBone eyeBone = getAnimationProcessor().getBone("eye_" + side);
                if (up != null) {
                    up.setRotX((float) -Math.toRadians(upper));
                }
                if (lo != null) {
                    lo.setRotX((float) -Math.toRadians(lower));
                }
                if (eyeBone != null) {
                    eyeBone.setScaleY(bulge);
                }
            }
        }

        // Kiefer folgt der Lautstärkekurve der Stimme
        CoreGeoBone jaw = getAnimationProcessor().getBone("jaw");
        CoreGeoBone head = getAnimationProcessor().getBone("head");
        // A non-empty voicetest replaces the entity's voice as the curve name. A null curve skips
        // lip-sync and falls through to the flapping branch.
        float[] voice = BossVoice.curve(VOICE_TEST.isEmpty() ? entity.voice() : VOICE_TEST);
        // Normally the time counts from voiceStart(). In test mode the curve loops with 10 silent
        // ticks, so a 40-sample curve repeats every 50 ticks.
        float vTick = VOICE_TEST.isEmpty() || voice == null
                ? entity.m_9236_().m_46467_() - entity.voiceStart() + partialTick
                : (entity.f_19797_ + partialTick) % (voice.length + 10);
        // This makes the jaw read one sample ahead of elapsed time.
        vTick += LEAD; // Versatz ausgleichen
        // The window runs 2 ticks past the last sample so the spline can ease back to 0.
        if (jaw != null && voice != null && vTick >= 0 && vTick < voice.length + 2) {
            float amp = smooth(voice, vTick);
            // Unterkiefer öffnet sich, der Kopf hebt sich mit der Lautstärke der letzten 8 Ticks
            jaw.setRotX((float) -Math.toRadians(amp * JAW_OPEN));
            if (head != null) {
                float long_ = 0;
                // Averages the current and 7 earlier samples, with indices before 0 counted as
                // silence. The lift is added to the animated head rotation, so full volume adds
                // 2.5° + 1.2° = 3.7°.
                for (int k = 0; k < 8; k++) long_ += level(voice, (int) vTick - k);
                head.setRotX(head.getRotX()
                        + (float) Math.toRadians(HEAD_LIFT * long_ / 8F + HEAD_NOD * amp));
            }
        } else if (jaw != null && (entity.speaking() || SPEAK_TEST)) {
            // Ohne Stimmkurve: gleichmäßiges Auf- und Zuklappen
            float time = entity.f_19797_ + partialTick;
            // Taking the absolute value keeps the jaw from rotating past closed. One open-close
            // cycle takes π/0.7, about 4.5 ticks.
            jaw.setRotX((float) -Math.toRadians(
                    Math.abs(Math.sin(time * 0.7F)) * JAW_OPEN));
        }

        // Mundinneres nur bei geöffnetem Kiefer zeigen
        boolean mouthShut = jaw == null || -jaw.getRotX() <= MOUTH_SHOW;
        for (String b : MOUTH) {
            CoreGeoBone bone = getAnimationProcessor().getBone(b);
            if (bone != null) bone.setHidden(mouthShut);
        }
        // Wund-Risse bei Verletzung einblenden
        if (entity.wounded() || WOUND_TEST) {
            // Cracks are scaled by 3 on X and Y and moved 0.5 back on Z. Their visibility is left
            // to the animation.
            for (String b : CRACKS) {
                CoreGeoBone bone = getAnimationProcessor().getBone(b);
                if (bone == null) continue;
                bone.setScaleX(RISS_BREITE);
                bone.setScaleY(RISS_BREITE);
                bone.setPosZ(-RISS_TIEFE); // ins Fleisch statt auf die Oberfläche
            }
        }
    }

    // Entwickler-Testschalter (Systemproperties). WOUND zeigt die Wund-Risse auch ohne Verwundung,
    // ARM blendet die unteren Arme aus, SPEAK lässt das Maul ohne Audio auf/zu klappen,
    // VOICE spielt eine feste Stimmkurve ab, FACE lässt den Gesichtsausdruck durchwechseln.
    private static final boolean WOUND_TEST = Boolean.getBoolean("jjkur.boss.woundtest");
    private static final boolean ARM_TEST = Boolean.getBoolean("jjkur.boss.armtest");
    private static final boolean SPEAK_TEST = Boolean.getBoolean("jjkur.boss.speaktest");
    /**
     * Empty strings disable both tests. FACE_TEST only checks for a non-empty value; VOICE_TEST is
     * used as a curve name.
     */
    private static final String VOICE_TEST = System.getProperty("jjkur.boss.voicetest", "");
    private static final String FACE_TEST = System.getProperty("jjkur.boss.facetest", "");

    // Geglätteter Gesichtsausdruck je Entity (Index 0 = cry, 1 = angry)
    private static final Map<SukunaHeianBossEntity, float[]> FACE = new WeakHashMap<>();
    // Clips, bei denen das Gesicht ruhig bleibt
    private static final Set<String> CALM_CLIPS = Set.of("kneel_not_bad", "kneel_final",
            "stagger", "sleep_boss", "wake_boss", "death", "got_hit", "got_hit2");
    // Maximale Kieferöffnung in Grad
    private static final float JAW_OPEN = 14F;
    private static final float LEAD = 1.0F; // Ticks Vorlauf
    private static final float HEAD_LIFT = 2.5F; // Kopfanhebung in Grad bei voller Lautstärke
    private static final float HEAD_NOD = 1.2F;  // zusätzliches Nicken je Kieferöffnung
    // Kieferwinkel (Bogenmaß), ab dem das Mundinnere sichtbar wird
    private static final float MOUTH_SHOW = 0.026F;
    private static final String[] MOUTH = {"mouth_upper", "mouth_lower"};
    /**
     * Indices outside the array read as 0, so the curve counts as silent before and after its
     * samples.
     */
    private static float level(float[] c, int i) {
        return i >= 0 && i < c.length ? c[i] : 0F;
    }

    // Catmull-Rom-Glättung zwischen den Abtastpunkten
    private static float smooth(float[] c, float t) {
        int i = Mth.m_14143_(t);
        float f = t - i;
        float p0 = level(c, i - 1), p1 = level(c, i), p2 = level(c, i + 1), p3 = level(c, i + 2);
        // Catmull-Rom over the segment from p1 to p2. It returns p1 at f = 0 and p2 at f = 1.
        float v = 0.5F * (2 * p1 + (p2 - p0) * f
                + (2 * p0 - 5 * p1 + 4 * p2 - p3) * f * f
                + (3 * p1 - p0 - 3 * p2 + p3) * f * f * f);
        // For example, samples 0, 1, 1, 0 at f = 0.5 give 1.125, which is clamped to 1.
        return Mth.m_14036_(v, 0, 1); // Überschwinger der Spline begrenzen
    }
    // Wund-Risse: Skalierung und Einsinktiefe
    private static final float RISS_BREITE = 3.0F;
    private static final float RISS_TIEFE = 0.5F;   // Einsinkweite ins Fleisch
    // Augenlid-Winkel in Grad und Augenskalierung
    private static final float UPPER_OPEN = 36F;
    private static final float UPPER_ANGRY = 20F;
    private static final float LOWER_SHUT = -20F;
    private static final float LOWER_ANGRY = 14F;
    private static final float EYE_ANGRY = 0.5F;
    private static final float EYE_SHUT = 0.7F;   // nach unten zusammenkneifen: 0 = Muster, 1 = ganz zu
    // Untere Armpaare, die bei Armverlust ausgeblendet werden
    private static final String[] LOWER_ARMS = {"lower_upper_right", "lower_upper_left"};
    private static final String[] CRACKS = {"death_cracks_head", "death_cracks_chest",
            "death_cracks_main_right", "death_cracks_main_left",
            "death_cracks_lower_right", "death_cracks_lower_left"};
}
