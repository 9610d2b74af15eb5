package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Singleton cache for image resources that manages memory usage and loading.
 */
public final class ImageCache 
{
	/** Singleton instance of image cache. */
	private static ImageCache instance;
	/**
	 * Holds only images loaded with a "+" suffix, keyed by the path without it; dropped by
	 * release.
	 */
	private Hashtable cache;
	/** synchronize object: the cache itself, the same monitor that loadImage holds */
	private final Object lock = this;
	/** 
	 * Widgets registered via {@link #addObserver}. Static, so it is kept
	 * across releases unless a full release is requested.
	 */
	private static Vector observers;
	private ImageRef loadingIcon;
	private ImageRef errorIcon;

	/**
	 * Gets the singleton instance of the image cache.
	 * @return The global ImageCache instance
	 */
	public static ImageCache getInstance()
	{
		if (instance == null)
			instance = new ImageCache();

		return instance;
	}

	/**
	 * Returns the loading indicator icon.
	 */
	public final ImageRef getLoadingIcon()
	{
		// Loaded once and kept. On IOException it stays null, and the next call tries again.
		if (loadingIcon == null)
		{
			try
			{
				loadingIcon = new ImageRef(Image.createImage(openStream("r://ld.png")));
			}
			catch (IOException ex)
			{
			}
		}

		return loadingIcon;
	}

	/**
	 * Returns the error indicator icon.
	 */
	public final ImageRef getErrorIcon()
	{
		if (errorIcon == null)
		{
			try
			{
				errorIcon = new ImageRef(Image.createImage(openStream("r://er.png")));
			}
			catch (IOException ex)
			{
			}
		}

		return errorIcon;
	}

	/**
	 * Returns the pause indicator icon.
	 */
	public final ImageRef getPauseIcon()
	{
		// Loaded anew on every call and never kept.
		try
		{
			return new ImageRef(Image.createImage(openStream("r://pi.png")));
		}
		catch (IOException ex)
		{
			return null;
		}
	}

	/**
	 * Loads an image from the given path.
	 * @param path Image path relative to the resource dir (r://).
	 *             Add "+" suffix to cache.
	 * @return The loaded image, or null if failed
	 */
	public final synchronized ImageRef loadImage(String path)
	{
		boolean cacheImage = false;

		if (path.endsWith("+"))
		{
			cacheImage = true;
			path = path.substring(0, path.length() - 1);
		}

		if (cache != null && cache.containsKey(path))
		{
			return (ImageRef) cache.get(path);
		}
		else
		{
			try
			{
				InputStream is;

				if ((is = openStream(path)) == null)
					return null;

				ImageRef ir;
				try
				{
					ir = new ImageRef(Image.createImage(is));
				}
				finally
				{
					is.close();
				}

				if (cacheImage)
				{
					if (cache == null)
						cache = new Hashtable();

					cache.put(path, ir);
				}

				return ir;
			}
			catch (IOException ex)
			{
				return null;
			}
		}
	}

	private InputStream openStream(String path)
	{
		if (path.startsWith("r://"))
			return getClass().getResourceAsStream(path.substring(3));

		return null;
	}

	/**
	 * Opens a data stream for the given resource path.
	 * @param path Path to data file (r://), otherwise, or when there is no such resource, null is
	 * returned
	 */
	public final DataInputStream openDataStream(String path)
	{
		InputStream stream = openStream(path);
		return stream == null ? null : new DataInputStream(stream);
	}

	/**
	 * Releases cached images to free memory.
	 * @param all If true, also drops the registered observers and collects
	 *            again when free memory is still low
	 */
	public final void release(boolean all)
	{
		synchronized (lock)
		{
			Runtime runtime = Runtime.getRuntime();
			// Collection below runs only when free memory is under this many bytes.
			long max = 100 * 1000;

			// A full release drops the observers first, so the gc branch below is always taken.
			if (all)
				observers = null;

			cache = null;

			// Collection here runs only when no observers are registered.
			if ((observers == null) || (observers.size() == 0))
			{
				runtime.gc();
			}

			if (all)
				if (max - runtime.freeMemory() > 0)
					runtime.gc();
		}
	}

	/**
	 * Registers a widget with the cache.
	 */
	public final void addObserver(BaseWidget widget)
	{
		synchronized (lock)
		{
			if (observers == null)
				observers = new Vector();

			observers.addElement(widget);
		}
	}
}
