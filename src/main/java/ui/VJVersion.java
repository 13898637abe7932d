package ui;

/** Current VisualJava client version, shown when creating a new team. */
public final class VJVersion {
    /**
     * Shown read-only in the create-team form.
     */
    public static final String CURRENT = "1.9";
    private VJVersion() {}
}
