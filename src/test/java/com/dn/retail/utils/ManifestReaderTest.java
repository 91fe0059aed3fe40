package com.dn.retail.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests of ManifestReader on a real jar and a real classes folder, each holding a copy of StringHelper.
 */
public class ManifestReaderTest
{
    /** The name of the copied class file inside a container. */
    private static final String CLASS_ENTRY = "com/dn/retail/utils/StringHelper.class";

    /** The folder for the containers. */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * @param version The Implementation-Version of the manifest.
     * @return A manifest with that version.
     */
    private static Manifest manifest(final String version)
    {
        final Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
        return manifest;
    }

    /**
     * @param container The jar or folder holding the copied class.
     * @return StringHelper as loaded from that container.
     */
    private static Class<?> loadFrom(final File container) throws Exception
    {
        return new URLClassLoader(new URL[] { container.toURI().toURL() }, null).loadClass("com.dn.retail.utils.StringHelper");
    }

    /**
     * @return The bytes of StringHelper's class file.
     */
    private static byte[] classBytes() throws Exception
    {
        try (InputStream in = ManifestReaderTest.class.getClassLoader().getResourceAsStream(CLASS_ENTRY))
        {
            return in.readAllBytes();
        }
    }

    /**
     * An attribute is read from the manifest of the jar the class was loaded from; a missing key gives "".
     */
    @Test
    public void readsTheManifestOfTheClassesJar() throws Exception
    {
        final File jar = this.folder.newFile("lib.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest("2.5")))
        {
            out.putNextEntry(new JarEntry(CLASS_ENTRY));
            out.write(classBytes());
        }
        final Class<?> loaded = loadFrom(jar);
        assertEquals("2.5", ManifestReader.getAttributesValue(loaded, "Implementation-Version"));
        assertEquals("", ManifestReader.getAttributesValue(loaded, "No-Such-Key"));
    }

    /**
     * A classes folder with META-INF/MANIFEST.MF is read too.
     */
    @Test
    public void readsTheManifestOfAClassesFolder() throws Exception
    {
        final File dir = this.folder.newFolder("classes");
        final File classFile = new File(dir, CLASS_ENTRY);
        classFile.getParentFile().mkdirs();
        Files.write(classFile.toPath(), classBytes());
        new File(dir, "META-INF").mkdir();
        try (OutputStream out = new FileOutputStream(new File(dir, "META-INF/MANIFEST.MF")))
        {
            manifest("3.1").write(out);
        }
        assertEquals("3.1", ManifestReader.getAttributesValue(loadFrom(dir), "Implementation-Version"));
    }

    /**
     * A null class gives "".
     */
    @Test
    public void nullClassGivesEmptyValue()
    {
        assertEquals("", ManifestReader.getAttributesValue(null, "Implementation-Version"));
    }
}
