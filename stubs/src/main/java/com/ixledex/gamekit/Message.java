// Stand-in for the engine's com.ixledex.gamekit.Message: a list of component methods to call together.
package com.ixledex.gamekit;

import java.lang.reflect.InvocationTargetException;

public class Message
{
    private final MessageReceiver[] receivers;

    public Message(MessageReceiver[] receivers)
    {
        this.receivers = receivers;
    }

    public MessageReceiver[] getReceivers()
    {
        return receivers;
    }

    /** Calls every receiver's method. */
    public void send() throws InvocationTargetException
    {
        for (MessageReceiver receiver : receivers) receiver.receive();
    }
}
