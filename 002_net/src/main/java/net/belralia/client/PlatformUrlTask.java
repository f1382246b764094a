package net.belralia.client;

import java.util.TimerTask;

import javax.microedition.midlet.MIDlet;

final class PlatformUrlTask extends TimerTask
{
    private final String url;
    private final MidletController client;

    PlatformUrlTask(MidletController client, String url)
    {
        this.client = client;
        this.url = url;
    }

    public final void run()
    {
        try
        {
            ((MIDlet)MidletController.getMidlet(this.client)).platformRequest(this.url);
            MidletController.exitFromStatic(this.client);
        }
        catch(Exception ex)
        { }
    }
}
