/*
 * Declares the navigation collaborator: a controller is attached to it, and it then supplies
 * per-page entries, lengths, names and timestamps and takes messages and titles.
 */
package net.belralia.client;

public interface NavigationService
{

   void attachEngine(NavigationController navigationController);

   ClientConfig getEntry(int page, int key);

   int getLength(int currentPageIndex);

   void prepare();

   void logMessage(String text);

   void setTitle(String title);

   void clearMessages();

   boolean canAccept(int imageIndex, Endpoint imageQuery);

   void setTimestamp(int currentPageIndex, long l);

   String getName(int index);
}
