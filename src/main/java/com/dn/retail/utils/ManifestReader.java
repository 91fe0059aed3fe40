package com.dn.retail.utils;

import com.wn.log.WNLogger;
import com.wn.log.WNLoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * This class allows to read attribute values from the jar manifest files.
 * The manifest attributes are cached per class container.
 */
public final class ManifestReader
{
    /**
     * The Map of class containers and their manifest attributes, cached for possible future use.
     */
    private static final Map<String, Attributes> manifestAttributesCache = new ConcurrentHashMap<>();

    private static final WNLogger classLogger = WNLoggerFactory.getLogger(ManifestReader.class.getName());

    /**
     * Disable constructor - only static methods are allowed.
     */
    private ManifestReader()
    {
    }

    /**
     * Get the value from the .jar file manifest descriptor identified by the attributeKeyName argument.
     *
     * @param myClass The Class object used to identify the jar file in which the manifest descriptor should be searched for the attribute value.
     * @param attributeKeyName The name of the manifest main attribute.
     * @return The corresponding jar manifest attribute value, or an empty string in case of any errors.
     */
    public static final String getAttributesValue(final Class<?> myClass, final String attributeKeyName)
    {
        if (myClass == null)
        {
            classLogger.error(ManifestReader.class.getSimpleName() + ".getAttributesValue(...) called with class==null");
            return "";
        }

        try
        {
            // The code source location as a string, e.g. "file:/opt/app/lib/app.jar". A class with
            // no code source, such as a bootstrap class, throws here and yields an empty string.
            final String classContainer = myClass.getProtectionDomain().getCodeSource().getLocation().toString();
            readManifestAttributesToCacheFor(classContainer);
            final Attributes mainAttributes = manifestAttributesCache.get(classContainer);

            if (mainAttributes == null)
            {
                classLogger.error(ManifestReader.class.getSimpleName() + ".readAttributesValue('" + myClass.getName() + "'): fatal programming error - manifest main attributes not found in the cache for " + classContainer);
                return "";
            }

            // An invalid or null attribute name throws here and also ends up as an empty string.
            final Attributes.Name keyName = new Attributes.Name(attributeKeyName);

            if (!mainAttributes.containsKey(keyName))
            {
                classLogger.debug(ManifestReader.class.getSimpleName() + ".readAttributesValue('" + myClass.getName() + "'): the key '" + attributeKeyName + "' was not found in manifest file of " + classContainer);
                return "";
            }
            else
            {
                return mainAttributes.getValue(keyName);
            }
        }
        catch (final Exception e)
        {
            classLogger.error(ManifestReader.class.getSimpleName() + " ERROR trying to read manifest for " + myClass.getName(), e);
            return "";
        }
    }

    /**
     * Reads all manifest attributes and put them to the manifestAttributesCache cache.
     *
     * @param classContainer The class container location (either a jar file or a directory).
     * @throws IOException
     *             Most likely because of problem reading the jar file.
     */
    private static void readManifestAttributesToCacheFor(final String classContainer) throws IOException
    {
        // The cache is filled at most once per container. The check is repeated under the lock so
        // two threads loading the same container read the manifest only once.
        if (!manifestAttributesCache.containsKey(classContainer))
        {
            synchronized (manifestAttributesCache)
            {
                if (!manifestAttributesCache.containsKey(classContainer))
                {
                    // For a jar container, "file:/opt/app/lib/app.jar" becomes
                    // "jar:file:/opt/app/lib/app.jar!/META-INF/MANIFEST.MF".
                    final URL manifestUrl = new URL("jar:" + classContainer + "!/META-INF/MANIFEST.MF");
                    InputStream manifestIn;

                    try
                    {
                        manifestIn = manifestUrl.openStream();
                    }
                    catch (final IOException ioe)
                    {
                        // Fall back to a directory class container
                        try
                        {
                            manifestIn = new URL(classContainer + "/META-INF/MANIFEST.MF").openStream();
                        }
                        catch (IOException ioeForFileAccess)
                        {
                            // If both forms fail, the jar error is reported, not the directory
                            // one.
                            throw ioe;
                        }
                    }
                    try
                    {
                        final Manifest manifest = new Manifest(manifestIn);
                        // Only the main section is cached. If parsing fails nothing is stored, so
                        // the next call tries the container again.
                        manifestAttributesCache.put(classContainer, manifest.getMainAttributes());
                    }
                    finally
                    {
                        try
                        {
                            // A close failure is ignored because the attributes are already
                            // cached.
                            manifestIn.close();
                        }
                        catch (IOException e)
                        {
                            // Ignore
                        }
                    }
                }
            }
        }
    }
}
