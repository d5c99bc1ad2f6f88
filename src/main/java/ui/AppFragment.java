package ui;

/**
 * Marks a screen of the app's own that MainActivity's back handling leaves in place (no class of
 * the code is one yet).
 */
public interface AppFragment {
}
