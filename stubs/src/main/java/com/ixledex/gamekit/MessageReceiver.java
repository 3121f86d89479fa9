// Stand-in for the engine's com.ixledex.gamekit.MessageReceiver: a no-argument public method of a component, called by name.
package com.ixledex.gamekit;

import com.ixledex.gamekit.component.IComponent;

import java.lang.reflect.InvocationTargetException;

public class MessageReceiver
{
    public final IComponent component;
    public final String methodName;

    public MessageReceiver(IComponent component, String methodName)
    {
        this.component = component;
        this.methodName = methodName;
    }

    public void receive() throws InvocationTargetException
    {
        try
        {
            component.getClass().getMethod(methodName).invoke(component);
        } catch (NoSuchMethodException | IllegalAccessException e)
        {
            throw new IllegalStateException("No public method " + methodName + "() in " + component.getClass().getName(), e);
        }
    }
}
