package net.belralia.client;

public interface Refreshable 
{
       /**
        * Implementing classes must have a refresh() method.
        */
       public void refresh();
}
