// Stand-in for the engine's com.ixledex.io.Stream: a path to a file on disk or, when no such file
// exists, to a class-path resource.
package com.ixledex.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Stream
{
    private final String path;

    public Stream(String path)
    {
        this.path = path;
    }

    public Stream(String location, String name)
    {
        this(location == null || location.isEmpty() ? name : appendsSeparator(location) + removeFirstSeparator(name));
    }

    public String getPath()
    {
        return path;
    }

    public String getName()
    {
        String p = removeLastSeparator(path);
        return p.substring(Math.max(p.lastIndexOf('/'), p.lastIndexOf('\\')) + 1);
    }

    /** The extension without its dot, or an empty string. */
    public String getExtension()
    {
        String name = getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public Stream trimExtension()
    {
        String ext = getExtension();
        return ext.isEmpty() ? this : new Stream(path.substring(0, path.length() - ext.length() - 1));
    }

    /** The folder part of the path, without its last separator. */
    public String getLocation()
    {
        String p = removeLastSeparator(path);
        int sep = Math.max(p.lastIndexOf('/'), p.lastIndexOf('\\'));
        return sep < 0 ? "" : p.substring(0, sep);
    }

    public boolean exists()
    {
        return new File(path).exists() || Stream.class.getResource(resourcePath()) != null;
    }

    public InputStream open() throws IOException
    {
        File file = new File(path);
        if (file.isFile()) return new FileInputStream(file);
        InputStream in = Stream.class.getResourceAsStream(resourcePath());
        if (in == null) throw new FileNotFoundException(path);
        return in;
    }

    public OutputStream openOut() throws IOException
    {
        File file = new File(path);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        return new FileOutputStream(file);
    }

    public byte[] readFully() throws IOException
    {
        try (InputStream in = open())
        {
            return readFully(in);
        }
    }

    private String resourcePath()
    {
        String p = path.replace('\\', '/');
        return p.startsWith("/") ? p : "/" + p;
    }

    @Override
    public String toString()
    {
        return path;
    }

    public static byte[] readFully(InputStream in) throws IOException
    {
        return in.readAllBytes();
    }

    public static void copy(InputStream in, OutputStream out) throws IOException
    {
        in.transferTo(out);
    }

    /** Copies a file; a target that is a folder receives the file under its own name. */
    public static void copy(File src, File dst) throws IOException
    {
        if (dst.isDirectory()) dst = new File(dst, src.getName());
        try (InputStream in = new FileInputStream(src); OutputStream out = new Stream(dst.getPath()).openOut())
        {
            copy(in, out);
        }
    }

    public static String removeLastSeparator(String path)
    {
        while (path.length() > 1 && (path.endsWith("/") || path.endsWith("\\")))
            path = path.substring(0, path.length() - 1);
        return path;
    }

    private static String removeFirstSeparator(String path)
    {
        while (path.startsWith("/") || path.startsWith("\\")) path = path.substring(1);
        return path;
    }

    public static String appendsSeparator(String path)
    {
        return path.endsWith("/") || path.endsWith("\\") ? path : path + "/";
    }
}
