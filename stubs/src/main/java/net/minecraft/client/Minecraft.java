// Stand-in for Minecraft: Minecraft, with only what the mod calls.
package net.minecraft.client;

public class Minecraft {
	private static Minecraft standInInstance;
	private net.minecraft.client.server.IntegratedServer standInServer;
	private final java.util.Queue<Runnable> standInTasks = new java.util.concurrent.ConcurrentLinkedQueue<>();
	private volatile Thread standInThread = Thread.currentThread();

	protected Minecraft() {
		this.f_91062_ = new net.minecraft.client.gui.Font() {
		};
		// Forge's client makes its own Gui, which draws the HUD overlays
		this.f_91065_ = new net.minecraftforge.client.gui.overlay.ForgeGui(this);
	}

	/** Stand-in: makes the one client instance (the game calls it once). */
	public static synchronized Minecraft createStandIn() {
		if (standInInstance == null)
			standInInstance = new Minecraft();
		return standInInstance;
	}

	/** Stand-in: the client joins the level as the player, with the integrated server behind it. */
	public void standInJoin(net.minecraft.client.multiplayer.ClientLevel level, net.minecraft.client.player.LocalPlayer player, net.minecraft.client.server.IntegratedServer server) {
		this.f_91073_ = level;
		this.level = level;
		this.f_91074_ = player;
		this.player = player;
		this.standInServer = server;
	}

	/** Stand-in: the thread that runs the client ticks (execute compares with it). */
	public void standInSetThread(Thread thread) {
		this.standInThread = thread;
	}

	/** Stand-in: runs the tasks queued with execute from other threads. */
	public void standInRunTasks() {
		Runnable task;
		while ((task = standInTasks.poll()) != null)
			task.run();
	}

	/** The GUI-scaled screen size the stand-in gives screens (a 1280 x 720 window at GUI scale 2, where the mod's menus fit whole). */
	public static final int STANDIN_WIDTH = 640;
	public static final int STANDIN_HEIGHT = 360;

	/** gui: the in-game overlay (chat and action bar). */
	public net.minecraft.client.gui.Gui f_91065_;
	/** getInstance: null until the stand-in game has made the client. */
	public static net.minecraft.client.Minecraft m_91087_() {
		return standInInstance;
	}

	public net.minecraft.client.player.LocalPlayer player;

	public net.minecraft.client.multiplayer.ClientLevel f_91073_;

	public net.minecraft.client.player.LocalPlayer f_91074_;

	/** getSingleplayerServer */
	public net.minecraft.client.server.IntegratedServer m_91092_() {
		return standInServer;
	}

	public net.minecraft.client.server.IntegratedServer getSingleplayerServer() {
		return m_91092_();
	}

	/** execute: at once on the client thread, else at the next client tick. */
	public void execute(Runnable task) {
		if (Thread.currentThread() == standInThread)
			task.run();
		else
			standInTasks.add(task);
	}

	public void m_91395_() {
	}

	public boolean m_91104_() {
		return false;
	}

	/** setScreen: the old screen is removed, the new one is initialised at the stand-in size; the game shows what opened or closed. */
	public void m_91152_(net.minecraft.client.gui.screens.Screen screen) {
		net.minecraft.client.gui.screens.Screen old = f_91080_;
		if (screen != null) {
			net.minecraftforge.client.event.ScreenEvent.Opening opening = new net.minecraftforge.client.event.ScreenEvent.Opening(old, screen);
			if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(opening))
				return;
			screen = opening.getNewScreen();
		}
		if (old != null && old != screen) {
			net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.ScreenEvent.Closing(old));
			old.m_7861_();
		}
		f_91080_ = screen;
		this.screen = screen;
		if (screen != null)
			screen.m_6574_(this, STANDIN_WIDTH, STANDIN_HEIGHT);
		standin.StandInGame.screenChanged(old, screen);
	}

	public void setScreen(net.minecraft.client.gui.screens.Screen screen) {
		m_91152_(screen);
	}

	public net.minecraft.client.gui.screens.Screen f_91080_;

	private final com.mojang.blaze3d.pipeline.RenderTarget standInMainTarget = new com.mojang.blaze3d.pipeline.RenderTarget(true) {
		{
			f_83915_ = STANDIN_WIDTH * 2;
			f_83916_ = STANDIN_HEIGHT * 2;
			f_83917_ = f_83915_;
			f_83918_ = f_83916_;
		}
	};

	/** getMainRenderTarget: the window-sized target */
	public com.mojang.blaze3d.pipeline.RenderTarget m_91385_() {
		return standInMainTarget;
	}

	private final net.minecraft.client.sounds.SoundManager standInSoundManager = new net.minecraft.client.sounds.SoundManager();

	/** getSoundManager */
	public net.minecraft.client.sounds.SoundManager m_91106_() {
		return standInSoundManager;
	}

	public net.minecraft.client.gui.Font f_91062_;

	/** getConnection: the player's connection, null while no player is in a world */
	public net.minecraft.client.multiplayer.ClientPacketListener m_91403_() {
		return f_91074_ == null ? null : f_91074_.f_108617_;
	}

	public net.minecraft.client.resources.SkinManager m_91109_() {
		return null;
	}

	public float getPartialTick() {
		return 0.0F;
	}

	public net.minecraft.client.renderer.entity.EntityRenderDispatcher m_91290_() {
		return null;
	}

	public net.minecraft.client.model.geom.EntityModelSet m_167973_() {
		return null;
	}

	public void m_5741_() {
	}

	public net.minecraft.client.MouseHandler f_91067_ = new net.minecraft.client.MouseHandler();

	public int m_260875_() {
		return 0;
	}

	public static net.minecraft.client.Minecraft getInstance() {
		return m_91087_();
	}

	public java.io.File gameDirectory = new java.io.File(".");

	public java.io.File f_91069_ = gameDirectory;

	public net.minecraft.client.multiplayer.ClientLevel level;

	public net.minecraft.client.gui.screens.Screen screen;

	public void setCameraEntity(net.minecraft.world.entity.Entity entity) {
		m_91118_(entity);
	}

	public void stop() {
	}

	private net.minecraft.world.entity.Entity standInCamera;

	/** getCameraEntity: the player, unless another entity was set. */
	public net.minecraft.world.entity.Entity m_91288_() {
		return standInCamera != null ? standInCamera : f_91074_;
	}

	public static boolean f_91002_;

	/** getResourceManager: the client's resources, the assets/ files on the class path. */
	public net.minecraft.server.packs.resources.ResourceManager m_91098_() {
		return standInResources;
	}

	private final net.minecraft.server.packs.resources.ResourceManager standInResources = new net.minecraft.server.packs.resources.ResourceManager() {
	};

	public void m_91118_(net.minecraft.world.entity.Entity entity) {
		standInCamera = entity;
	}

	public float m_91296_() {
		return 0.0F;
	}

	/** particleEngine */
	public net.minecraft.client.particle.ParticleEngine f_91061_ = new net.minecraft.client.particle.ParticleEngine();

	public void m_6937_(Runnable runnable) {
		execute(runnable);
	}

	public net.minecraft.client.renderer.entity.ItemRenderer m_91291_() {
		return null;
	}

	public boolean isPaused() {
		return false;
	}

	public net.minecraft.client.particle.ParticleEngine particleEngine = f_91061_;

	public net.minecraft.world.entity.Entity getCameraEntity() {
		return null;
	}

	public net.minecraft.client.renderer.LevelRenderer f_91060_;
	/** hasSingleplayerServer */
	public boolean m_91091_() {
		return standInServer != null;
	}

	private final com.mojang.blaze3d.platform.Window standInWindow = new com.mojang.blaze3d.platform.Window() {
	};

	/** getWindow: the stand-in window (1280 x 720 at GUI scale 2). */
	public com.mojang.blaze3d.platform.Window m_91268_() {
		return standInWindow;
	}

	public boolean m_91302_() {
		return false;
	}

	public net.minecraft.client.renderer.texture.TextureManager m_91097_() {
		return null;
	}

	public net.minecraft.client.renderer.block.BlockRenderDispatcher m_91289_() {
		return null;
	}

	public net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher m_167982_() {
		return null;
	}

	public com.mojang.blaze3d.platform.Window getWindow() {
		return m_91268_();
	}

	/** options */
	public final net.minecraft.client.Options f_91066_ = new net.minecraft.client.Options();

	public final net.minecraft.client.Options options = f_91066_;

	/** gameRenderer */
	public final net.minecraft.client.renderer.GameRenderer f_91063_ = new net.minecraft.client.renderer.GameRenderer();

	public final net.minecraft.client.renderer.GameRenderer gameRenderer = f_91063_;

	/** fpsString */
	public String f_90977_ = "0 fps";

	/** getOverlay */
	public net.minecraft.client.gui.screens.Overlay m_91265_() {
		return null;
	}

	/** renderBuffers */
	public net.minecraft.client.renderer.RenderBuffers m_91269_() {
		return null;
	}

	/** getModelManager */
	public net.minecraft.client.resources.model.ModelManager m_91304_() {
		return null;
	}

	/** getProfiler */
	public net.minecraft.util.profiling.ProfilerFiller m_91307_() {
		return null;
	}

	/** getTutorial */
	public net.minecraft.client.tutorial.Tutorial m_91301_() {
		return null;
	}

	/** getToasts */
	public net.minecraft.client.gui.components.toasts.ToastComponent m_91300_() {
		return null;
	}

	/** createWorldOpenFlows */
	public net.minecraft.client.gui.screens.worldselection.WorldOpenFlows m_231466_() {
		return new net.minecraft.client.gui.screens.worldselection.WorldOpenFlows();
	}

	public net.minecraft.client.gui.screens.worldselection.WorldOpenFlows createWorldOpenFlows() {
		return m_231466_();
	}

	/** getLevelSource */
	public net.minecraft.world.level.storage.LevelStorageSource m_91392_() {
		return new net.minecraft.world.level.storage.LevelStorageSource();
	}

	public net.minecraft.world.level.storage.LevelStorageSource getLevelSource() {
		return m_91392_();
	}

	/** getBlockColors */
	public net.minecraft.client.color.block.BlockColors m_91298_() {
		return null;
	}
	/** shouldEntityAppearGlowing: the stand-in client draws no outlines. */
	public boolean m_91314_(net.minecraft.world.entity.Entity entity) {
		return false;
	}
	/** shouldEntityAppearGlowing (readable name; hands on to m_91314_) */
	public boolean shouldEntityAppearGlowing(net.minecraft.world.entity.Entity entity) {
		return m_91314_(entity);
	}
}
