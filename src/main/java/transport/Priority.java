package transport;

/**
 * Priorities that PriorityMapping stores as the ints 0, 1 and 2.
 */
public enum Priority
{
  DEFAULT,
  VERY_LOW,
  HIGHEST
}
