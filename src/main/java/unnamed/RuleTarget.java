package unnamed;

/**
 * What a Rule is checked against.
 */
public interface RuleTarget {
}
