// Stand-in for Minecraft: WorldCoordinates, three coordinates each absolute or relative (~, and ^ read as ~) to the source's position.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class WorldCoordinates implements Coordinates {
	public static final SimpleCommandExceptionType ERROR_NOT_COMPLETE = new SimpleCommandExceptionType(new LiteralMessage("Incomplete (expected 3 coordinates)"));
	public static final SimpleCommandExceptionType ERROR_EXPECTED_INT = new SimpleCommandExceptionType(new LiteralMessage("Expected integer"));

	private final boolean[] relative;
	private final double[] value;

	private WorldCoordinates(boolean[] relative, double[] value) {
		this.relative = relative;
		this.value = value;
	}

	/** Reads "x y z"; a block position takes whole numbers, except after ~. */
	public static WorldCoordinates parseInt(StringReader reader) throws CommandSyntaxException {
		int start = reader.getCursor();
		boolean[] rel = new boolean[3];
		double[] val = new double[3];
		for (int i = 0; i < 3; i++) {
			if (i > 0) {
				if (!reader.canRead() || reader.peek() != ' ') {
					reader.setCursor(start);
					throw ERROR_NOT_COMPLETE.createWithContext(reader);
				}
				reader.skip();
			}
			if (!reader.canRead()) {
				reader.setCursor(start);
				throw ERROR_NOT_COMPLETE.createWithContext(reader);
			}
			char c = reader.peek();
			// Minecraft reads ^ as local coordinates along the source's facing and refuses ^ mixed
			// with ~ or plain numbers, while here each ^ counts just like ~.
			if (c == '~' || c == '^') {
				reader.skip();
				rel[i] = true;
				val[i] = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0;
			} else {
				if (reader.peek() == ' ')
					throw ERROR_EXPECTED_INT.createWithContext(reader);
				val[i] = reader.readInt();
			}
		}
		return new WorldCoordinates(rel, val);
	}

	@Override
	public BlockPos m_119566_(CommandSourceStack source) {
		double[] base = basePosition(source);
		double x = relative[0] ? base[0] + value[0] : value[0];
		double y = relative[1] ? base[1] + value[1] : value[1];
		double z = relative[2] ? base[2] + value[2] : value[2];
		return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
	}

	private static double[] basePosition(CommandSourceStack source) {
		Vec3 pos = source.m_81371_();
		if (pos != null)
			return new double[] { pos.f_82479_, pos.f_82480_, pos.f_82481_ };
		Entity e = source.m_81373_();
		if (e != null)
			return new double[] { e.m_20185_(), e.m_20186_(), e.m_20189_() };
		return new double[3];
	}
}
