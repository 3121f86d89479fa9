// Stand-in for the engine's com.ixledex.IxleDex: the process-wide engine settings and the worker.
package com.ixledex;

import com.ixledex.io.Stream;
import com.ixledex.material.Surface;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.threading.IWorker;
import com.ixledex.threading.WorkerDispatcher;

public final class IxleDex
{
    private static final IxleDex INSTANCE = new IxleDex();

    /** Gives the decryption key (bytes, or text) of an encrypted asset stream, or null. */
    public interface KeyStore
    {
        Object get(Stream stream);
    }

    /** Makes a surface of one type from a base surface. */
    public interface SurfaceType
    {
        Surface createSurface(Surface base);
    }

    private IWorker worker;
    private IWorker internalWorker;
    private boolean multipleRenderingContext = true;
    private boolean useAlphaToCoverage;
    private boolean writerExportNormals = true;
    private boolean writer3dsSwapPosition;
    private int textureAlphaTestTreshold;
    private KeyStore keyStore;

    private IxleDex()
    {
    }

    public static IxleDex get()
    {
        return INSTANCE;
    }

    public synchronized void setWorker(IWorker worker)
    {
        this.worker = worker;
    }

    public synchronized IWorker getWorker()
    {
        return worker;
    }

    /** The worker, created with two threads when none was set. */
    public synchronized IWorker requestWorker()
    {
        if (worker == null) worker = new WorkerDispatcher(2);
        return worker;
    }

    public synchronized void setKeyStore(KeyStore keyStore)
    {
        this.keyStore = keyStore;
    }

    public synchronized KeyStore getKeyStore()
    {
        return keyStore;
    }

    /** The worker for the engine's own jobs (the main worker when none was set). */
    public synchronized void setInternalWorker(IWorker worker)
    {
        internalWorker = worker;
    }

    public synchronized IWorker getInternalWorker()
    {
        return internalWorker != null ? internalWorker : requestWorker();
    }

    public synchronized void setMultipleRenderingContext(boolean multiple)
    {
        multipleRenderingContext = multiple;
    }

    public synchronized boolean isMultipleRenderingContext()
    {
        return multipleRenderingContext;
    }

    public synchronized void setUseAlphaToCoverage(boolean use)
    {
        useAlphaToCoverage = use;
    }

    public synchronized boolean isUseAlphaToCoverage()
    {
        return useAlphaToCoverage;
    }

    public synchronized void setWriterExportNormals(boolean export)
    {
        writerExportNormals = export;
    }

    public synchronized boolean isWriterExportNormals()
    {
        return writerExportNormals;
    }

    public synchronized void setWriter3dsSwapPosition(boolean swap)
    {
        writer3dsSwapPosition = swap;
    }

    public synchronized boolean isWriter3dsSwapPosition()
    {
        return writer3dsSwapPosition;
    }

    /** The alpha test setting handed to texture alpha checks (0 by default). */
    public synchronized int getTextureAlphaTestTreshold()
    {
        return textureAlphaTestTreshold;
    }

    public synchronized void setTextureAlphaTestTreshold(int treshold)
    {
        textureAlphaTestTreshold = treshold;
    }

    /** The surface type of the name; the stand-in's types copy the base surface. */
    public SurfaceType getSurfaceType(String name)
    {
        return Surface::clone;
    }

    /** Reads a model file through the asset manager; an unreadable file throws. */
    public Model read(AssetManager assets, ModelReaderSettings settings)
    {
        Model model = assets.loadModelSync(settings);
        if (model == null) throw new IllegalStateException("Can't read model: " + settings.stream);
        return model;
    }
}
