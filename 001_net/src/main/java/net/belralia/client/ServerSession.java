/*
 * Declares the session operations the client calls: attaching to a game, reading config and
 * settings, login, logout and credentials, error reporting, closing, and tile requests, commands,
 * loads and saves. Only the tile load and save methods declare ClientException.
 */
package net.belralia.client;

import net.belralia.shared.ClientException;

public interface ServerSession
{
    public void attach(Game game);

    public ClientConfig getConfig(int completion, int priority);

    public int getSetting(int i);

    public void login(String user, String password);

    public String getUserName();

    public void logout();

    public void configure(boolean autoStart, boolean loadServers, boolean loadActors, int refuelSetting);

    public void setUser(String user);

    public void setPassword(String password);

    public void authenticate(String user, String password);

    public void reportError(String onError, int threshold);

    public void close();

    public boolean requestTile(int data, Tile tile);

    public boolean sendTileCommand(int command, long data, Tile tile);

    public boolean loadTile(int command, long data, Tile tile) throws ClientException;

    public boolean saveTile(int command, long data, Tile tile) throws ClientException;

    public void setValue(int i, long value);

    public String getText(int pattern);
}
