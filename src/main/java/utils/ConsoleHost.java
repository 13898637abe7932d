package utils;

import ui.MainFrame;

/**
 * Host of a {@link Console}; reports whether the dark theme is active.
 */
public interface ConsoleHost {

    /**
     * By default this reads the global MainFrame flag. Implementers may override it.
     */
    default boolean isDarkTheme() {
        return MainFrame.isDark;
    }
}
