/*
 * A labelled integer option with description, visible and enabled flags. It is built through four
 * factories that differ only in the two boolean arguments they pass to the private constructor.
 */
package net.belralia.client;

public final class Setting {

    public String label;

    public int value;

    public String description;

    public boolean visible;

    public boolean enabled;

    public Setting() {
    }

    public static Setting createPlain(String name, int count, String text,
            boolean flag) {
        return new Setting(name, count, text, flag, false, false);
    }

    /**
     * Passes true as the constructor's fifth argument, which becomes enabled.
     */
    public static Setting createLocked(String name, int count, String text,
            boolean flag) {
        return new Setting(name, count, text, flag, true, false);
    }

    public static Setting createHighlighted(String name, int count, String text,
            boolean flag) {
        return new Setting(name, count, text, flag, false, true);
    }

    public static Setting createLockedHighlighted(String name, int count,
            String text, boolean flag) {
        return new Setting(name, count, text, flag, true, true);
    }

    private Setting(String name, int count, String description, boolean visible,
            boolean disabled, boolean highlighted) {
        label = name;
        value = count;
        // A null description becomes an empty string, so description is never null after this
        // constructor.
        this.description = description != null ? description : "";
        this.visible = visible;
        this.enabled = disabled;
    }
}
