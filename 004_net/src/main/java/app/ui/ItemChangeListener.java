/*
 * Calls Stats.markSendTime whenever the state of any item on a listened form changes.
 */
package app.ui;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

import net.belralia.client.Stats;

public final class ItemChangeListener implements ItemStateListener
{
    public final void itemStateChanged(Item item)
    {
        Stats.markSendTime();
    }
}
