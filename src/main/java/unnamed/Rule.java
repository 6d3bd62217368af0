package unnamed;

/**
 * A rule a RuleTarget matches or not, with a description for rejections.
 */
public interface Rule {

    boolean matches(RuleTarget target);

    String getDescription();
}
