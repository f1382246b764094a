package net.belralia.client;

import net.belralia.client.caching.CacheRegistry;
import net.belralia.client.comms.protocol.pup.TileImagePacket;
import net.belralia.shared.BitReadException;
import net.belralia.shared.ByteBuf;

public final class ImageTile
{

    public int id;
    public int width;
    public int height;
    private boolean smoothed;
    private boolean inverted;
    private int mode;
    public byte[] data;
    public int[] pixels;
    private boolean decoded;

    public ImageTile(TileImagePacket tilePck)
    {

        this.id = tilePck.id;
        this.width = tilePck.sizeX;
        this.height = tilePck.sizeY;
        this.smoothed = tilePck.isFlipped;
        this.inverted = tilePck.isTransparent;

        switch(tilePck.type2)
        {
            case 0:
            {
                this.mode = 0;
                break;
            }
            case 1:
            {
                this.mode = 1;
                break;
            }
            case 2:
            {
                this.mode = 2;
                break;
            }
        }

        this.data = tilePck.data;
    }

    public final boolean isRaw()
    {
        if(this.mode == 0)
        {
            return true;
        }
        return false;
    }

    public final boolean isDecoded()
    {
        return this.decoded;
    }

    public final boolean decode() throws BitReadException
    {
        ByteBuf src;
        int offset = 0;
        byte[] k;
        long start;
        boolean ret = false;

        if((this.mode != 0) || this.decoded)
        {
            return ret;
        }

        src = CacheRegistry.getByteBuf();

        try
        {
            start = System.currentTimeMillis();

            if(isRaw())
            {
                k = loadData();
            }
            else
            {
                k = data;
            }

            if(k == null)
            {
                ClientStats.imageErrors++;
                return ret;
            }

            ClientStats.imageCount++;

            this.pixels = new int[this.width * this.height];
            src.setData(k);

            try
            {
                if(this.smoothed)
                {
                    for(int i = 0;i < this.height;i++)
                    {
                        for(int j = 0;j < this.width;j++)
                        {
                            this.pixels[offset++] = decodePixel(src, this.inverted, 3);
                        }
                    }
                }
                else
                {
                    for(int i = 0;i < this.height;i++)
                    {
                        for(int j = 0;j < this.width;j++)
                        {
                            this.pixels[offset++] = decodePixel(src, this.inverted, 2);
                        }
                    }
                }
            }
            catch(BitReadException ex)
            {
                throw ex;
            }

            long elapsed = System.currentTimeMillis() - start;
            ClientStats.imageTime += elapsed;
            this.decoded = true;
            ret = true;
        }
        catch(OutOfMemoryError ex2)
        {
            ClientStats.lowMemoryCount++;
            ClientStats.imageErrors++;
        }
        catch(BitReadException ex1)
        {
            ClientStats.imageErrors++;
            throw ex1;
        }
        finally
        {
            CacheRegistry.releaseByteBuf(src);
        }
        return ret;
    }

    private byte[] loadData()
    {
        byte[] k = null;

        try
        {
            k = ArrayUtil.unpack(this.data);
        }
        catch(OutOfMemoryError ex)
        {
            ClientStats.lowMemoryCount++;
        }
        catch(Exception ex)
        { }

        return k;
    }

    private static int decodePixel(ByteBuf imageData, boolean transparent, int channelBits) throws BitReadException
    {
        int pixel;
        int mask;

        pixel = ArrayUtil.packColor(imageData.readBits(channelBits), imageData.readBits(channelBits), imageData.readBits(channelBits));

        if(!transparent)
        {
            return pixel;
        }

        mask = imageData.readBits(2);
        return pixel | ArrayUtil.alphaBits[mask];
    }

}
