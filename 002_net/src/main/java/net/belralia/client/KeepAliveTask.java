package net.belralia.client;

import java.util.TimerTask;

final class KeepAliveTask extends TimerTask
{
    private final MidletController client;

    KeepAliveTask(MidletController client)
    {
        this.client = client;
    }

    public final void run()
    {
        try
        {
            MidletController.getMidlet(this.client).close();
        }
        catch(Exception ex)
        { }
    }
}
