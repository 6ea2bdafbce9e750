package inferno.data2;

import java.io.Serializable;

/**
 * Modifies the speed of occupants on a triangle. A {@link Type#FACTOR} modifier scales the
 * occupant's speed (0 closes the triangle); a {@link Type#CONSTANT} modifier is moving terrain
 * (escalators, walkways) that carries occupants at its own speed, to which occupants who walk on
 * moving terrain add their walking speed.
 */
public class SpeedModifier implements Serializable {
	static final long serialVersionUID = 1L;

	/** Kind of speed modification. */
	public static enum Type {
		/** The terrain moves at {@link SpeedModifier#value}. */
		CONSTANT,
		/** Speeds are multiplied by {@link SpeedModifier#value}. */
		FACTOR
	}

	/** No modification: a factor of 1. */
	public static final SpeedModifier IDENTITY = new SpeedModifier(Type.FACTOR, 1.0);

	public final Type type;
	/** The speed factor, or the terrain speed for {@link Type#CONSTANT}. */
	public final double value;

	public SpeedModifier(Type type, double value) {
		this.type = type;
		this.value = value;
	}

	/**
	 * @param speed the occupant's unmodified speed
	 * @param walkOnMovingTerrain whether the occupant walks on moving terrain
	 * @return the occupant's speed on this terrain
	 */
	public double getAbsoluteSpeed(double speed, boolean walkOnMovingTerrain) {
		if (type == Type.FACTOR) {
			return speed * value;
		}
		// A CONSTANT carries riders at the terrain speed, and walkers add their own: value 0.5 and
		// speed 1.2 give 1.7 walking, 0.5 riding.
		return walkOnMovingTerrain ? value + speed : value;
	}

	/**
	 * @return true when an occupant can move at all on this terrain
	 */
	public boolean allowsMovement(boolean walkOnMovingTerrain) {
		// This probes with a unit speed. A FACTOR allows movement only when value > 0. A CONSTANT
		// of -0.5 stops riders but lets walkers through, since -0.5 + 1 > 0.
		return getAbsoluteSpeed(1.0, walkOnMovingTerrain) > 0;
	}

	/**
	 * @return the speed of the terrain itself, 0 unless it moves
	 */
	public double getTerrainSpeed() {
		return type == Type.CONSTANT ? value : 0;
	}

	@Override
	public boolean equals(Object obj) {
		// Type and value must match exactly. obj == this covers shared instances such as IDENTITY.
		return obj == this || obj instanceof SpeedModifier && ((SpeedModifier) obj).type == type
				&& ((SpeedModifier) obj).value == value;
	}

	@Override
	public int hashCode() {
		// Combines the same two fields that equals compares.
		return type.hashCode() * 31 + Double.hashCode(value);
	}
}
