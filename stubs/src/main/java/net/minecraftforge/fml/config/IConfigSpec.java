// Stand-in for Forge: IConfigSpec, a config specification a mod registers.
package net.minecraftforge.fml.config;

public interface IConfigSpec<T extends IConfigSpec<T>> {
	/** Stand-in: called when the config is loaded (values keep their defaults; no file is read). */
	void acceptConfig(Object data);

	boolean isLoaded();
}
