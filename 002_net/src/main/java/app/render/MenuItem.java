/*
 * Holds one menu entry's text, numeric id, description and flags. Entries are built only through
 * four factory methods, which differ in the bold flag they pass. All fields stay public and
 * mutable after construction.
 */
package app.render;

public final class MenuItem {
    public String text;
    public int id;
    public String description;
    public boolean checked;
    public boolean bold;

    public static MenuItem createPlain(String text, int id, String description,
            boolean checked) {
        return new MenuItem(text, id, description, checked, false, false);
    }

    public static MenuItem createBold(String text, int id, String description,
            boolean checked) {
        return new MenuItem(text, id, description, checked, true, false);
    }

    public static MenuItem createCheckable(String text, int id,
            String description, boolean checked) {
        return new MenuItem(text, id, description, checked, false, true);
    }

    public static MenuItem createBoldCheckable(String text, int id,
            String description, boolean checked) {
        return new MenuItem(text, id, description, checked, true, true);
    }

    private MenuItem(String text, int id, String description, boolean checked,
            boolean bold, boolean checkable) {
        this.text = text;
        this.id = id;
        // A null description is stored as an empty string, so readers of description never see
        // null.
        this.description = description != null ? description : "";
        this.checked = checked;
        this.bold = bold;
    }
}
