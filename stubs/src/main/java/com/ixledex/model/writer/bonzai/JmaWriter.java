// Stand-in for the engine's com.ixledex.model.writer.bonzai.JmaWriter: writes a model with its
// motions; the stand-in writes the .jmf layout (see JmfWriter).
package com.ixledex.model.writer.bonzai;

public class JmaWriter extends JmfWriter
{
}
