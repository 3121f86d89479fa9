// Stand-in for the engine's com.ixledex.model.writer.IModelWriter: writes a model where the settings say.
package com.ixledex.model.writer;

import com.ixledex.model.Model;

import java.io.IOException;

public interface IModelWriter
{
    void write(Model model, ModelWriterSettings settings) throws IOException;
}
