package inferno.data2.ai;

/**
 * Ways to order the occupants an assistant serves.
 */
public enum AssistOccupantsOrder {
  /** The order in which occupants were specified in the input. */
  INPUT_PREFERENCE,
  /**
   * Order occupants by their distance to the assisting agent.
   */
  DISTANCE
}
