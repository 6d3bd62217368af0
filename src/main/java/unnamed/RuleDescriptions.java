/*
 * Returns a rule's description when the rule does not match the target, and null otherwise.
 */
package unnamed;

public abstract class RuleDescriptions {

    public static String describeRejection(Rule rule, RuleTarget prefix) {

        return rule.matches(prefix) ? null : rule.getDescription();
    }
}
