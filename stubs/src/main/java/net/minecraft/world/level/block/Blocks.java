// Stand-in for Minecraft: Blocks, with only what the mod calls.
package net.minecraft.world.level.block;

public class Blocks {
	protected Blocks() {
	}

	/**
	 * Every block here is a plain Block with default properties and no behaviour of its own,
	 * whereas Minecraft gives each block its own class or properties.
	 */
	public static final Block f_50069_ = new Block();
	public static final Block f_50111_ = new Block();
	public static final Block f_50112_ = new Block();
	public static final Block f_50034_ = new Block();
	public static final Block f_50752_ = new Block();
	public static final Block f_50375_ = new Block();
	public static final Block f_50332_ = new Block();
	public static final Block f_50032_ = new Block();
	public static final Block f_50568_ = new Block();
	public static final Block f_50258_ = new Block();
	public static final Block f_50257_ = new Block();
	public static final Block f_50142_ = new Block();
	public static final Block f_220863_ = new Block();
	public static final Block f_50272_ = new Block();
	public static final Block f_50448_ = new Block();
	public static final Block f_50447_ = new Block();
	public static final Block f_50677_ = new Block();
	public static final Block f_50678_ = new Block();
	public static final Block f_50359_ = new Block();
	public static final Block f_50035_ = new Block();
	public static final Block f_50360_ = new Block();
	public static final Block f_50074_ = new Block();
	public static final Block f_50204_ = new Block();
	public static final Block f_152587_ = new Block();
	public static final Block f_50705_ = new Block();
	public static final Block f_49999_ = new Block();
	public static final Block f_50050_ = new Block();
	public static final Block f_50497_ = new Block();
	public static final Block f_50494_ = new Block();
	public static final Block f_50016_ = new Block();
	public static final Block f_49990_ = new Block();
	public static final Block f_50652_ = new Block();
	public static final Block f_152550_ = new Block();
	public static final Block f_152496_ = new Block();
	public static final Block f_50493_ = new Block();
	public static final Block f_49994_ = new Block();
	public static final Block f_49992_ = new Block();
	public static final Block f_50134_ = new Block();
	public static final Block f_50730_ = new Block();
	public static final Block f_50259_ = new Block();
	public static final Block f_50440_ = new Block();
	public static final Block f_50741_ = new Block();
	public static final Block f_50745_ = new Block();
	public static final Block f_50137_ = new Block();
	public static final Block f_50136_ = new Block();
	public static final Block f_220855_ = new Block();
	public static final Block f_152544_ = new Block();
	public static final Block f_50699_ = new Block();
	public static final Block f_152498_ = new Block();
	public static final Block f_50208_ = new Block();
	public static final Block f_152490_ = new Block();
	public static final Block f_50058_ = new Block();
	public static final Block f_50453_ = new Block();
	public static final Block f_50083_ = new Block();
	public static final Block f_220864_ = new Block();
	public static final Block f_50505_ = new Block();
	public static final Block f_271170_ = new Block();
	public static final Block f_271115_ = new Block();
	public static final Block f_271445_ = new Block();
	public static final Block f_50209_ = new Block();
	public static final Block f_50211_ = new Block();
	public static final Block f_50210_ = new Block();
	public static final Block f_50080_ = new Block();
	public static final Block f_50085_ = new Block();
	public static final Block f_50723_ = new Block();
	public static final Block AIR = f_50016_;
}
