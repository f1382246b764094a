package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.util.SessionController;
import net.belralia.platform.javame.MidletPlatform;
import net.belralia.platform.javame.binu;

/**
 * Base class for the client's menu screens.
 *
 * <p>Provides shared functionality for menu navigation, layout, and rendering:
 * <ul>
 *   <li>Item management (focus, selection, command handling)</li>
 *   <li>Layout calculation (title, background, item positioning)</li>
 *   <li>Input handling (keys, pointers)</li>
 *   <li>Selection management (keyboard and pointer-based)</li>
 * </ul>
 *
 * <p>Subclasses implement the abstract hooks such as {@link #initItems()}
 * and {@link #onItemAction(int)}.
 *
 * <p><strong>Navigation actions:</strong>
 * <ul>
 *   <li>14/15: Move to the previous/next enabled item</li>
 *   <li>18: Execute the selected item's command</li>
 *   <li>13: Execute the command of the item with command 0</li>
 *   <li>12: {@link #onCancel()}</li>
 * </ul>
 */
public abstract class MenuCanvas extends Canvas {
    /** Reference to the host MIDlet */
    protected binu midlet;
    /** Application state */
    protected SessionController game;
    /** The platform: key mapping, labels, alerts and the results of the screen */
    protected MidletPlatform platform;
    protected Image background;
    /** Height of the title label area in pixels */
    protected int titleHeight;
    /** Height of the bottom item bar in pixels */
    protected int itemHeight;
    /** Available height for the item list in pixels */
    private int listHeight;
    /** Whether to display the canvas title bar */
    private boolean showTitle;
    /** The ordered list of menu items */
    protected ButtonSprite[] items;
    private int backgroundX;
    protected int backgroundY;
    private int titleX;
    protected int titleY;
    protected int width;
    protected int height;
    /** Flag indicating layout needs recalculation */
    private boolean layoutDirty;
    /** Whether the device profile is in compact mode (the smaller images) */
    protected boolean compactMode;
    protected int state;

    /**
     * Constructs the menu canvas and initialises the menu items.
     *
     * @param midlet         reference to the host MIDlet
     * @param game           reference to the application state
     * @param platform       the platform
     * @param showTitle      whether to display the canvas title bar
     * @param compactMode    whether the device profile is in compact mode
     */
    public MenuCanvas(binu midlet,
                      SessionController game,
                      MidletPlatform platform,
                      boolean showTitle,
                      boolean compactMode) {
        // initItems runs from this constructor, before subclass field initializers, which can
        // overwrite anything it sets in subclass fields.
        setFullScreenMode(true);
        this.showTitle = showTitle;
        this.midlet = midlet;
        this.game = game;
        this.platform = platform;
        this.compactMode = compactMode;
        // -1 means not yet measured and forces a layout on the first paint.
        width = -1;
        height = -1;
        initItems();
    }

    /** Called to calculate and position menu items. Subclasses must implement. */
    protected abstract void layoutItems();

    /** Called to create and configure menu items. */
    protected abstract void initItems();

    protected abstract void computeMetrics();

    protected abstract void onItemAction(int command);

    public abstract void onOutOfMemory(OutOfMemoryError e);

    public abstract void handleException(Exception e);

    public abstract void handleSecurityException(SecurityException e);

    /**
     * Layout is only marked dirty here; it is recomputed in paint.
     */
    public void sizeChanged(int w, int h) {
        if (width == -1 || width != w) {
            width = w;
            layoutDirty = true;
        }
        if (height == -1 || height != h) {
            height = h;
            layoutDirty = true;
        }
        repaint();
    }

    public void paint(Graphics g) {
        // Size is rechecked in paint because the first paint can arrive before any sizeChanged.
        int newWidth = getWidth();
        int newHeight = getHeight();

        // Check if layout needs to be recalculated
        if (width == -1 || width != newWidth) {
            width = newWidth;
            layoutDirty = true;
        }
        if (height == -1 || height != newHeight) {
            height = newHeight;
            layoutDirty = true;
        }
        if (layoutDirty) {
            if (showTitle) {
                titleHeight = g.getFont().getHeight() + 4; // 2 points of padding above, 2 points of padding below
                titleX = width >> 1;
                titleY = 2; // 2 points of padding above
            }
            // items must be non-empty with bounds on the first item, or every layout throws.
            itemHeight = items[0].bounds.height + 4; // 2 points of padding above, 2 points of padding below
            // Example: height 320, title 20 and item bar 30 leave a 270-pixel list; titleHeight
            // stays 0 without a title.
            listHeight = height - titleHeight - itemHeight;

            if (background != null) {
                int h = background.getHeight();
                backgroundX = width >> 1;
                // Centred in the list area: a 100-pixel image in a 270-pixel list under a 20-pixel
                // title gives y = 105.
                backgroundY = titleHeight + ((listHeight - h) >> 1);
            }
            // Both hooks run after width, height, titleHeight and itemHeight are updated, metrics
            // before item positions.
            computeMetrics();
            layoutItems();
            layoutDirty = false;
        }
        if (showTitle) {
            // Draw the canvas title
            g.setColor(8421504);
            g.fillRect(0, 0, width, titleHeight);
            g.setColor(16777215);
            g.drawString(getTitle(), titleX, titleY, Graphics.TOP | Graphics.HCENTER);
        }
        // Clear the list drawing area
        g.setColor(0);
        g.fillRect(0, titleHeight, newWidth, listHeight);
        // Draw the background image
        if (background != null) {
            g.drawImage(background, backgroundX, backgroundY, Graphics.TOP | Graphics.HCENTER);
        }
        // Draw the bottom bar and the menu items
        g.setColor(8421504);
        g.fillRect(0, height - itemHeight, width, height - itemHeight);
        for (int i = 0; i < items.length; i++) {
            ButtonSprite item = items[i];
            // selected marks an item as enabled and shown; highlighted marks the focused one.
            if (item.selected) {
                item.draw(g);
            }
        }
    }

    public void onCancel() {
    }

    public void keyPressed(int keyCode) {
        try {
            int gameKey = platform.getValue(keyCode);
            switch (gameKey) {
                case 12:
                    onCancel();
                    break;
                case 13:
                    // This also moves the highlight to that item; if no item has command 0 the
                    // null item's exception goes to handleException.
                    ButtonSprite toolItem = findItemByCommand(0);
                    onItemAction(toolItem.command);
                    break;
                case 18: {
                    int selectedIndex = getSelectedIndex();
                    if (selectedIndex != -1) {
                        ButtonSprite item = items[selectedIndex];
                        onItemAction(item.command);
                    }
                    break;
                }
                case 14: {
                    int selectedIndex = getSelectedIndex();
                    if (selectedIndex != -1) {
                        // Focus moves to the nearest enabled item and does not wrap; at either end
                        // it stays put.
                        for (int i = selectedIndex - 1; i >= 0; i--) {
                            ButtonSprite item = items[i];
                            if (item.selected) {
                                item.highlighted = true;
                                items[selectedIndex].highlighted = false;
                                break;
                            }
                        }
                    }
                    break;
                }
                case 15: {
                    int selectedIndex = getSelectedIndex();
                    if (selectedIndex != -1) {
                        for (int i = selectedIndex + 1; i < items.length; i++) {
                            ButtonSprite item = items[i];
                            if (item.selected) {
                                item.highlighted = true;
                                items[selectedIndex].highlighted = false;
                                break;
                            }
                        }
                    }
                    break;
                }
            }
            repaint();
        } catch (OutOfMemoryError e) {
            onOutOfMemory(e);
        } catch (SecurityException e) {
            handleSecurityException(e);
        } catch (Exception e) {
            handleException(e);
        }
    }

    /** Pointer event handlers. */
    public void pointerPressed(int x, int y) {
        try {
            // Press and drag only move the highlight; a command runs on release over an item, and
            // release elsewhere clears the highlight.
            ButtonSprite item = findItemAt(x, y);
            if (item != null) {
                repaint();
            }
        } catch (OutOfMemoryError e) {
            onOutOfMemory(e);
        } catch (Exception e) {
            handleException(e);
        }
    }

    public void pointerDragged(int x, int y) {
        try {
            ButtonSprite item = findItemAt(x, y);
            if (item != null) {
                repaint();
            }
        } catch (OutOfMemoryError e) {
            onOutOfMemory(e);
        } catch (Exception e) {
            handleException(e);
        }
    }

    public void pointerReleased(int x, int y) {
        try {
            ButtonSprite item = findItemAt(x, y);
            if (item != null) {
                repaint();
                onItemAction(item.command);
            }
        } catch (OutOfMemoryError e) {
            onOutOfMemory(e);
        } catch (Exception e) {
            handleException(e);
        }
    }

    protected abstract void onShow();

    /**
     * Clears all items by disabling and deselecting them.
     */
    protected final void clearSelection() {
        for (int i = 0; i < items.length; i++) {
            ButtonSprite item = items[i];
            item.selected = false;
            item.highlighted = false;
        }
    }

    /**
     * Selects the item with the given command and deselects all others.
     *
     * @return the selected item, or null if not found
     */
    protected final ButtonSprite findItemByCommand(int command) {
        ButtonSprite selectedItem = null;
        for (int i = 0; i < items.length; i++) {
            ButtonSprite view = items[i];
            // If several items share the command, all are highlighted and the last one is
            // returned.
            if (view.command == command) {
                view.highlighted = true;
                selectedItem = view;
            } else {
                view.highlighted = false;
            }
        }
        return selectedItem;
    }

    /**
     * Updates selection based on pointer position.
     */
    private ButtonSprite findItemAt(int x, int y) {
        ButtonSprite item = null;
        for (int i = 0; i < items.length; i++) {
            ButtonSprite itemView = items[i];
            if (itemView.selected) {
                // Items without bounds can never be hit by the pointer.
                boolean contains = itemView.bounds == null ? false : itemView.bounds.contains(x, y);
                if (contains) {
                    itemView.highlighted = true;
                    item = itemView;
                } else {
                    itemView.highlighted = false;
                }
            } else {
                itemView.highlighted = false;
            }
        }
        return item;
    }

    /**
     * Gets the currently selected item index.
     *
     * @return the index, or -1 if none selected
     */
    private int getSelectedIndex() {
        int selectedIndex = -1;
        for (int i = 0; i < items.length; i++) {
            ButtonSprite item = items[i];
            // Returns the first enabled and highlighted item; -1 makes the select and move actions
            // do nothing.
            if (item.selected && item.highlighted) {
                selectedIndex = i;
                break;
            }
        }
        return selectedIndex;
    }
}
