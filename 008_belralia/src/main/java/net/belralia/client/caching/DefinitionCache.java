/*
 * Cache indexed by int for page lists, action events and action updates, where each put returns an
 * int and clear empties the store.
 */
package net.belralia.client.caching;

import net.belralia.client.ActionEvent;
import net.belralia.client.ActionUpdate;
import net.belralia.client.comms.protocol.pup.PageListPacket;

public interface DefinitionCache extends Cache {

   public PageListPacket getPageList(int index);

   public int putPageList(PageListPacket messageList);

   public ActionEvent getActionEvent(int index);

   public int putActionEvent(ActionEvent results);

   public ActionUpdate getActionUpdate(int index);

   public int putActionUpdate(ActionUpdate settings);

   public void clear();

}
