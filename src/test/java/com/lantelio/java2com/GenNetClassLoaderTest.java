/*
 * Compiles a one-class source file at run time and packs the class into a temporary jar. It then
 * checks GenNetClassLoader.getClassForName at two stages. Before createClassLoader is given the
 * jar, the new class is not found but classes on the test class path are. Afterwards the new class
 * loads through a loader other than the test's own, and class-path classes still resolve.
 */
package com.lantelio.java2com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenNetClassLoaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void loadsFromTheDefaultLoaderThenFromTheGivenJar() throws Exception {
        File src = folder.newFolder("src");
        File source = new File(src, "Sample.java");
        Files.write(source.toPath(), "package genprobe; public class Sample {}".getBytes());
        // The system compiler returns 0 on success; ToolProvider gives null when the runtime has
        // no compiler, so the test needs a JDK.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-d", src.getPath(), source.getPath()));
        File jar = folder.newFile("sample.jar");
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        // The entry name must match the package path of the class, the same path javac used under
        // src because of -d.
        out.putNextEntry(new ZipEntry("genprobe/Sample.class"));
        out.write(Files.readAllBytes(new File(src, "genprobe/Sample.class").toPath()));
        out.close();

        try {
            // The class exists only in the temporary folder, not on the class path, so the lookup
            // must fail before the jar is registered.
            GenNetClassLoader.getClassForName("genprobe.Sample");
            fail("class found before its jar was given");
        } catch (ClassNotFoundException expected) {
        }
        assertEquals(SettingsTest.class, GenNetClassLoader.getClassForName(SettingsTest.class.getName()));

        // The loader is installed through a static call, so it stays in effect for lookups made
        // after this one.
        GenNetClassLoader.createClassLoader(new String[] {jar.getPath()});
        Class sample = GenNetClassLoader.getClassForName("genprobe.Sample");
        assertEquals("genprobe.Sample", sample.getName());
        // A different defining loader shows that the class came from the jar and not from the
        // test's own loader.
        assertNotSame(getClass().getClassLoader(), sample.getClassLoader());
        // classes of the program's own class path still load through the new loader
        assertEquals(SettingsTest.class, GenNetClassLoader.getClassForName(SettingsTest.class.getName()));
    }
}
