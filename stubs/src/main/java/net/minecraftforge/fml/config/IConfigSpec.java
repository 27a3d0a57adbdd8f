// Stand-in for Forge: IConfigSpec, a config specification a mod registers.
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;

public interface IConfigSpec<T extends IConfigSpec<T>> {
	/** Called when the config is loaded, with the data read from its file (null: no file, the values keep their defaults). */
	void acceptConfig(CommentedConfig data);

	boolean isLoaded();

	/** Whether the data holds a valid value for every entry of the spec. */
	boolean isCorrect(CommentedConfig data);

	/** Puts the default in place of each missing or invalid value and writes the comments; returns how many values it put. */
	int correct(CommentedConfig data);
}
