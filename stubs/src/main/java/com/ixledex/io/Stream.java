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
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class Stream
{
    private final String path;
    private final List<java.io.Closeable> opened = new ArrayList<>();
    /** An already open input that open() hands out, or null to open the path. */
    private final InputStream input;
    /** The class loader of the class that made this stream: resources are also looked up there, so a class loaded from
     * the level viewer's asset roots finds the files beside it (its texture.json, its models). */
    private final ClassLoader maker = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk(frames -> frames
            .map(StackWalker.StackFrame::getDeclaringClass).filter(c -> c != Stream.class).findFirst()).map(Class::getClassLoader).orElse(null);

    public Stream(String path)
    {
        this((InputStream) null, path);
    }

    public Stream(InputStream input, String path)
    {
        this.input = input;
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
        return new File(path).exists() || resource() != null;
    }

    public InputStream open() throws IOException
    {
        File file = new File(path);
        InputStream in = input != null ? input : file.isFile() ? new FileInputStream(file) : resource() != null ? resource().openStream() : null;
        if (in == null) throw new FileNotFoundException(path);
        synchronized (opened)
        {
            opened.add(in);
        }
        return in;
    }

    public OutputStream openOut() throws IOException
    {
        File file = new File(path);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        OutputStream out = new FileOutputStream(file);
        synchronized (opened)
        {
            opened.add(out);
        }
        return out;
    }

    /** Closes every stream that open and openOut gave out; failures to close are ignored. */
    public void close()
    {
        synchronized (opened)
        {
            for (java.io.Closeable c : opened)
            {
                try
                {
                    c.close();
                } catch (IOException ignored)
                {
                }
            }
            opened.clear();
        }
    }

    public File toFile()
    {
        return new File(path);
    }

    public String getAbsolutePath()
    {
        return new File(path).getAbsolutePath();
    }

    public boolean isDirectory()
    {
        return new File(path).isDirectory();
    }

    public boolean isFile()
    {
        return new File(path).isFile();
    }

    public long length()
    {
        return new File(path).length();
    }

    public long lastModified()
    {
        return new File(path).lastModified();
    }

    public boolean delete()
    {
        return new File(path).delete();
    }

    public boolean mkdirs()
    {
        return new File(path).mkdirs();
    }

    /** The folder holding this path, or null at the top. */
    public Stream getParent()
    {
        String location = getLocation();
        return location.isEmpty() && !path.startsWith("/") ? null : new Stream(location.isEmpty() ? "/" : location);
    }

    public Stream getChild(String name)
    {
        return new Stream(path, name);
    }

    /** The entries of this folder, sorted by name; empty when it is not a folder. */
    public Stream[] list()
    {
        String[] names = new File(path).list();
        if (names == null) return new Stream[0];
        java.util.Arrays.sort(names);
        Stream[] result = new Stream[names.length];
        for (int i = 0; i < names.length; i++) result[i] = getChild(names[i]);
        return result;
    }

    public String getNameWithoutExtension()
    {
        String name = getName();
        int dot = name.lastIndexOf('.');
        return dot <= 0 ? name : name.substring(0, dot);
    }

    /** This path with its extension replaced (extension given with or without its dot). */
    public Stream withExtension(String extension)
    {
        String ext = extension.startsWith(".") ? extension.substring(1) : extension;
        return new Stream(trimExtension().getPath() + "." + ext);
    }

    /** This path relative to base. */
    public Stream relativize(Stream base)
    {
        Path b = Paths.get(base.getPath()).toAbsolutePath().normalize();
        Path p = Paths.get(path).toAbsolutePath().normalize();
        return new Stream(b.relativize(p).toString());
    }

    /**
     * Copies this file to target (into it, under this name, when target is a folder) and gives the
     * copy; with move the original is deleted afterwards.
     */
    public File copyTo(File target, boolean move) throws IOException
    {
        File dst = target.isDirectory() ? new File(target, getName()) : target;
        File parent = dst.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        File src = new File(path);
        if (src.isFile())
        {
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            if (move) src.delete();
        }
        else
        {
            try (InputStream in = open(); OutputStream out = new FileOutputStream(dst))
            {
                copy(in, out);
            }
        }
        return dst;
    }

    public byte[] readFully() throws IOException
    {
        try (InputStream in = open())
        {
            return readFully(in);
        }
    }

    private java.net.URL resource()
    {
        java.net.URL url = Stream.class.getResource(resourcePath());
        return url != null || maker == null ? url : maker.getResource(resourcePath());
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
