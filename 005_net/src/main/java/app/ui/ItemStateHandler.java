package app.ui;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

import net.belralia.client.MemoryStats;

/**
 * Reports MIDP item-state changes to {@link MemoryStats#markNow()}.
 */
public final class ItemStateHandler implements ItemStateListener {

    /**
     * MIDP callback invoked when a form item changes state.
     *
     * <p>The item itself is unused; only the fact of an interaction is
     * recorded.</p>
     *
     * @param item the item whose state changed (ignored)
     */
    public final void itemStateChanged(Item item) {
        // Any form edit counts as activity; the time is recorded no matter which item changed.
        MemoryStats.markNow();
    }
}
