package net.belralia.client;

public interface BaseScreen 
{
       /**
        * Implementing classes must have a refresh() method.
        */
       public void notifyShown();
}
