package com.fensafen.jujutsucraftaddon.vfx;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.SplittableRandom;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** ============================== Fuga-style renderer ============================== */
final class FugaFx {
    static ShaderInstance shader;

    /** Blend pass a particle emitter is drawn in. */
    enum VfxBlend { ALPHA, ADDITIVE, SOFT_ADD, DISTORTION }

    /** ============================== Particle system ============================== */
    static final class ParticleSystem {
        /** Golden-ratio constant used to derive a distinct random seed per emitter. */
        static final long GOLD = 0x9E3779B97F4A7C15L;
        final VfxInstance owner;
        final State[] states;
        /**
         * A value of -1 means no tick has run yet; seek(0) then simulates tick 0.
         */
        int simulated = -1;

        public ParticleSystem(VfxInstance owner) {
            this.owner = owner;
            states = new State[owner.effect.emitters().size()];
            reset();
        }

        void reset() {
            // Each emitter's seed is the owner seed plus its index times GOLD, so a reset replays
            // identical particles and no two emitters share a stream.
            for (int i = 0; i < states.length; i++) states[i] = new State((VfxEmitter) owner.effect.emitters().get(i), new SplittableRandom(owner.seed + i * GOLD));
            simulated = -1;
        }

        public int count() { int total = 0; for (State state : states) total += state.count; return total; }
        /**
         * Seeking is deterministic replay: a time earlier than the last simulated tick resets and
         * re-simulates from the start, so rewinding costs a full re-run. The time is floored, so
         * 2.9 simulates through tick 2.
         */
        public void seek(float time, int budget) {
            int target = Math.max(-1, (int)Math.floor(time));
            if (target < simulated) reset();
            for (int tick = simulated + 1; tick <= target; tick++) {
                int used = 0; for (State s : states) used += s.count; Vec3 anchor = owner.anchor(0); if (anchor == null) anchor = Vec3.f_82478_;
                // The budget is shared by all emitters, and each emitter may spawn only what the
                // others leave free. With a budget of 100 and 70 particles held elsewhere, this
                // emitter spawns at most 30.
                for (State s : states) { used -= s.count; s.step(tick, anchor, Math.max(0, budget - used)); used += s.count; }
            }
            simulated = target;
        }

        public void render(ShaderInstance shader, Vec3 camera, org.joml.Matrix4f view, float partial, VfxBlend pass) {
            for (State s : states) if (s.e.blend == pass && s.count > 0) s.render(shader, camera, view, partial);
        }

        public int emitterCount() { return states.length; }
        public VfxBlend blend(int index) { return states[index].e.blend; }
        public double distance2(int index, Vec3 camera) {
            // Returns the mean squared distance, or -1 for an empty emitter.
            State s = states[index]; if (s.count == 0) return -1.0; double total = 0.0;
            for (int i = 0; i < s.count; i++) total += s.distance2(i, camera); return total / s.count;
        }
        public void renderEmitter(int index, ShaderInstance shader, Vec3 camera, org.joml.Matrix4f view, float partial) {
            if (states[index].count > 0) states[index].render(shader, camera, view, partial);
        }

        static final class State {
            final VfxEmitter e; final SplittableRandom rng; final int cap; int count; float carry;
            final float[] x, y, z, px, py, pz, vx, vy, vz, age, life, baseSize, rotation, spin;
            State(VfxEmitter emitter, SplittableRandom rng) {
                this.e = emitter; this.rng = rng; cap = emitter.maxParticles;
                x = new float[cap]; y = new float[cap]; z = new float[cap]; px=new float[cap]; py=new float[cap]; pz=new float[cap];
                vx = new float[cap]; vy = new float[cap]; vz = new float[cap]; age = new float[cap]; life = new float[cap];
                baseSize = new float[cap]; rotation = new float[cap]; spin = new float[cap];
            }
            float range(float a, float b) { return a + (b - a) * (float) rng.nextDouble(); }
            void step(int tick, Vec3 origin, int budget) {
                // The loop runs backwards because remove() moves the last particle into slot i,
                // and that particle has already been stepped this tick.
                for (int i = count - 1; i >= 0; i--) {
                    age[i]++;
                    if (age[i] >= life[i]) { remove(i); continue; }
                    // The previous position is saved before moving so quad() can interpolate by
                    // the partial tick.
                    px[i] = x[i]; py[i] = y[i]; pz[i] = z[i];
                    float ax = 0.0f, ay = -e.gravity, az = 0.0f;
                    if (e.attraction != 0) {
                        float dx = (float)(origin.f_82479_ + e.attractor.f_82479_) - x[i];
                        float dy = (float)(origin.f_82480_ + e.attractor.f_82480_) - y[i];
                        float dz = (float)(origin.f_82481_ + e.attractor.f_82481_) - z[i];
                        float inv = (float)Mth.m_14193_(dx * dx + dy * dy + dz * dz + 1e-5f);
                        ax += dx * inv * e.attraction; ay += dy * inv * e.attraction; az += dz * inv * e.attraction;
                    }
                    ax += range(-e.turbulence, e.turbulence); ay += range(-e.turbulence, e.turbulence); az += range(-e.turbulence, e.turbulence);
                    // Acceleration is applied before drag: a drag of 0 keeps the velocity, and a
                    // drag of 1 stops the particle each tick.
                    vx[i] = (vx[i] + ax) * (1 - e.drag); vy[i] = (vy[i] + ay) * (1 - e.drag); vz[i] = (vz[i] + az) * (1 - e.drag);
                    x[i] += vx[i]; y[i] += vy[i]; z[i] += vz[i]; rotation[i] += spin[i];
                }
                // Existing particles age on every tick, but spawning happens only within the
                // inclusive tick range from startTick to endTick.
                if (tick < e.startTick || tick > e.endTick || origin == null) return;
                // Fractional rates accumulate in carry, so a rate of 0.25 spawns one particle
                // every fourth tick.
                carry += e.rate; int spawn = (int) carry; carry -= spawn;
                for (VfxEmitter.Burst burst : e.bursts) if (burst.tick() == tick) spawn += burst.count();
                // Spawns beyond free capacity or the budget are dropped, not deferred.
                spawn = Math.min(spawn, Math.min(cap - count, budget));
                for (int i = 0; i < spawn; i++) add(origin, tick);
            }
            /**
             * This is a swap-remove, so particle order is not preserved.
             */
            void remove(int i) { int j = --count; if (i == j) return; x[i]=x[j]; y[i]=y[j]; z[i]=z[j]; px[i]=px[j]; py[i]=py[j]; pz[i]=pz[j]; vx[i]=vx[j]; vy[i]=vy[j]; vz[i]=vz[j]; age[i]=age[j]; life[i]=life[j]; baseSize[i]=baseSize[j]; rotation[i]=rotation[j]; spin[i]=spin[j]; }
            void add(Vec3 origin, int tick) {
                // The max(1, ...) keeps an emitter whose startTick equals endTick from dividing by
                // zero. A negative endRadius means the radius stays constant.
                int i = count++; double lifeProgress = Mth.m_14008_((tick - e.startTick) / (double)Math.max(1, e.endTick - e.startTick), 0, 1);
                double theta = rng.nextDouble() * Math.PI * 2.0, radius = e.endRadius < 0 ? e.radius : Mth.m_14139_(lifeProgress, e.radius, e.endRadius); double r = rng.nextDouble();
                double sx = 0, sy = 0, sz = 0;
                switch (e.shape) {
                    // The cube root spreads points evenly through the volume, while SHELL keeps
                    // them on the surface.
                    case SPHERE, SHELL -> { double u=range(-1,1), radial = e.shape==VfxEmitter.Shape.SHELL ? radius : radius*Math.cbrt(r); double rr=Math.sqrt(1-u*u)*radial; sx=Math.cos(theta)*rr; sy=u*radial; sz=Math.sin(theta)*rr; }
                    // The square root spreads points evenly over the disc, while RING keeps them
                    // on its edge.
                    case DISC, RING -> { r = e.shape==VfxEmitter.Shape.RING ? radius : radius*Math.sqrt(r); sx=Math.cos(theta)*r; sz=Math.sin(theta)*r; }
                    case CYLINDER -> { r = radius*Math.sqrt(r); sx=Math.cos(theta)*r; sy=range(0,e.height); sz=Math.sin(theta)*r; }
                    case LINE -> { Vec3 point = e.lineA.m_165921_(e.lineB, r); sx=point.f_82479_; sy=point.f_82480_; sz=point.f_82481_; }
                    default -> {}
                }
                x[i] = (float)(origin.f_82479_ + e.offset.f_82479_ + sx); y[i] = (float)(origin.f_82480_ + e.offset.f_82480_ + sy); z[i] = (float)(origin.f_82481_ + e.offset.f_82481_ + sz);
                px[i]=x[i]; py[i]=y[i]; pz[i]=z[i];
                // A zero direction falls back to straight up.
                Vec3 direction = e.direction.m_82556_() > 1e-8 ? e.direction.m_82541_() : new Vec3(0, 1, 0);
                // The helper axis changes when the direction is near vertical, so the cross
                // product never collapses.
                Vec3 side = direction.m_82537_(Math.abs(direction.f_82480_) < .9 ? new Vec3(0,1,0) : new Vec3(1,0,0)).m_82541_();
                // The spread is in degrees and gives the cone's half-angle.
                Vec3 up = direction.m_82537_(side).m_82541_(); double cone = Math.toRadians(e.spread) * Math.sqrt(rng.nextDouble());
                Vec3 velocity = direction.m_82490_(Math.cos(cone)).m_82549_(side.m_82490_(Math.sin(cone)*Math.cos(theta))).m_82549_(up.m_82490_(Math.sin(cone)*Math.sin(theta))).m_82490_(e.speed);
                // Radial speed pushes outward from the spawn offset. A particle exactly at the
                // centre gets a random direction instead.
                double len = Math.sqrt(sx*sx+sy*sy+sz*sz); if (len > 1e-5) velocity = velocity.m_82520_(sx/len*e.radial, sy/len*e.radial, sz/len*e.radial); else if(e.radial != 0){double a=range(-1,1), s=Math.sqrt(1-a*a); velocity = velocity.m_82520_(Math.cos(theta)*s*e.radial, a*e.radial, Math.sin(theta)*s*e.radial);}
                // Swirl adds speed tangent to a circle around the vertical axis, which falls back
                // to theta on the axis itself.
                double horizontal=Math.sqrt(sx*sx+sz*sz); if(horizontal>1e-5) velocity=velocity.m_82520_(-sz/horizontal*e.swirl,0,sx/horizontal*e.swirl); else if(e.swirl!=0)velocity=velocity.m_82520_(-Math.sin(theta)*e.swirl,0,Math.cos(theta)*e.swirl);
                vx[i] = (float)velocity.f_82479_; vy[i] = (float)velocity.f_82480_; vz[i] = (float)velocity.f_82481_; age[i]=0; life[i]=range(e.lifeMin, e.lifeMax+1); baseSize[i]=range(e.sizeMin, e.sizeMax); rotation[i]=range(e.rotationMin, e.rotationMax); spin[i]=range(e.spinMin, e.spinMax);
            }
            void render(ShaderInstance shader, Vec3 camera, org.joml.Matrix4f view, float partial) {
                List<Integer> order = new ArrayList<>(count); for(int i=0;i<count;i++)order.add(i);
                // alpha-blended particles are drawn back to front
                if(e.blend == VfxBlend.ALPHA) order.sort(Comparator.comparingDouble(i -> -distance2(i, camera)));
                shader.m_173356_("ParticleData").m_5985_(1); shader.m_173356_("Premultiply").m_5985_(e.blend == VfxBlend.ALPHA || e.blend == VfxBlend.SOFT_ADD ? 1 : 0); shader.m_173356_("Distortion").m_5985_(e.blend == VfxBlend.DISTORTION ? 1 : 0); shader.m_173356_("Flip").m_5805_(e.cols, e.rows, 0, 0); shader.m_173356_("UVScroll").m_7971_(0,0); shader.m_173356_("SoftMask").m_5985_(1); shader.m_173356_("SoftEdge").m_5985_(1); shader.m_173356_("Intensity").m_5985_(e.intensity); shader.m_173356_("EffectTime").m_5985_(0); RenderSystem.setShader(()->shader); RenderSystem.setShaderTexture(0, e.texture); BufferBuilder buffer = Tesselator.m_85913_().m_85915_(); buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
                for (int i : order) quad(buffer, i, camera, view, partial);
                // Resetting ParticleData keeps the flag from leaking into other draws that use
                // this shader.
                BufferUploader.m_231202_(buffer.m_231175_()); shader.m_173356_("ParticleData").m_5985_(0);
            }
            double distance2(int i, Vec3 camera) { double dx=x[i]-camera.f_82479_, dy=y[i]-camera.f_82480_, dz=z[i]-camera.f_82481_; return dx*dx+dy*dy+dz*dz; }
            void quad(BufferBuilder buffer, int i, Vec3 camera, org.joml.Matrix4f view, float partial) {
                // Particles with no size or alpha are skipped. The key's own alpha is scaled by
                // the alpha curve.
                float t = Mth.m_14036_((age[i] + partial) / life[i], 0, 1); float size = baseSize[i] * e.size.at(t); float alpha = Mth.m_14036_(e.alpha.at(t), 0, 1); if(size<=0||alpha<=0)return; int color=color(t), a=Mth.m_14045_(Math.round((color>>>24&255)*alpha),0,255); float fx=Mth.m_14179_(partial,px[i],x[i]), fy=Mth.m_14179_(partial,py[i],y[i]), fz=Mth.m_14179_(partial,pz[i],z[i]); org.joml.Vector3f world=new org.joml.Vector3f((float)(fx-camera.f_82479_),(float)(fy-camera.f_82480_),(float)(fz-camera.f_82481_)); view.transformPosition(world);
                org.joml.Vector3f right=new org.joml.Vector3f(1,0,0), upward=new org.joml.Vector3f(0,1,0); float lenScale=1;
                // In view space the default quad faces the screen. HORIZONTAL lays it in the world
                // X/Z plane, AXIS_Y aligns its up edge with world Y, and STRETCHED points it along
                // the velocity and ignores rotation.
                if(e.mode==VfxEmitter.Mode.HORIZONTAL){ right.set(view.m00(),view.m01(),view.m02()); upward.set(view.m20(),view.m21(),view.m22()); }
                else if(e.mode==VfxEmitter.Mode.AXIS_Y){ upward.set(view.m10(),view.m11(),view.m12()); }
                else if(e.mode==VfxEmitter.Mode.STRETCHED){ org.joml.Vector3f v=new org.joml.Vector3f(vx[i],vy[i],vz[i]); view.transformDirection(v); if(v.lengthSquared()>1e-7f){ upward.set(v).normalize(); right.set(upward.y,-upward.x,0); if(right.lengthSquared()<1e-7f) right.set(1,0,0); right.normalize(); lenScale=1+e.lengthFactor*v.length()*10.0f; } }
                float theta = e.mode==VfxEmitter.Mode.STRETCHED ? 0 : (float)Math.toRadians(rotation[i]); float cos=(float)Math.cos(theta), sin=(float)Math.sin(theta);
                org.joml.Vector3f rA=new org.joml.Vector3f(right).mul(cos).add(new org.joml.Vector3f(upward).mul(sin)).mul(size*.5f); org.joml.Vector3f uA=new org.joml.Vector3f(upward).mul(cos).sub(new org.joml.Vector3f(right).mul(sin)).mul(size*.5f*lenScale);
                // Frames either span the whole life, clamped to the last frame, or loop at fps
                // over 20 ticks per second. For example, fps 10 at age 30 gives frame 15 modulo
                // the frame count.
                int frame=e.flipOverLife ? Math.min(e.cols*e.rows-1,(int)(t*e.cols*e.rows)) : (e.fps<=0?0:(int)((age[i]+partial)*e.fps/20f)%(e.cols*e.rows));
                // UVs carry erosion level and flipbook frame as integer parts, the corner as fraction
                float u=2+2*Mth.m_14045_((int)(e.erosion.at(t)*255),0,255), v=2+2*frame;
                vertex(buffer,world,rA,uA,-1,-1,u,v+.999f,color,a); vertex(buffer,world,rA,uA,1,-1,u+.999f,v+.999f,color,a); vertex(buffer,world,rA,uA,1,1,u+.999f,v,color,a); vertex(buffer,world,rA,uA,-1,1,u,v,color,a);
            }
            void vertex(BufferBuilder buffer, org.joml.Vector3f center, org.joml.Vector3f right, org.joml.Vector3f up, int sx, int sy, float u, float v, int color, int alpha) {
                buffer.m_5483_(center.x+right.x*sx+up.x*sy, center.y+right.y*sx+up.y*sy, center.z+right.z*sx+up.z*sy).m_6122_((color>>16)&255,(color>>8)&255,color&255,alpha).m_7421_(u,v).m_5752_(); }
            int color(float t) {
                // Colour keys must be non-empty and sorted by time. Each ARGB channel is
                // interpolated separately.
                List<VfxEmitter.ColorKey> keys=e.colors; if(t<=keys.get(0).time()) return keys.get(0).argb();
                for(int i=1;i<keys.size();i++) if(t<=keys.get(i).time()) { VfxEmitter.ColorKey a=keys.get(i-1), b=keys.get(i); float frac=(t-a.time())/(b.time()-a.time()); int out=0; for(int shift:new int[]{0,8,16,24}) out |= Mth.m_14045_(Math.round(Mth.m_14179_(frac,(a.argb()>>>shift)&255,(b.argb()>>>shift)&255)),0,255)<<shift; return out; }
                return keys.get(keys.size()-1).argb(); }
        }
    }
}
