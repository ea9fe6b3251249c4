/*
 * Checks how InstallConfig reads install.properties. It loads a separate copy of the class through
 * a throwaway class loader that serves given text as every resource, then calls the copy's static
 * getters by reflection. load builds that copy and call invokes a no-argument static method on it.
 * The single test runs the getters once against a properties text and once with no file at all.
 */
package com.garrotia.hemiptera;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.Test;
import static org.junit.Assert.*;

/**
 * Tests that the install settings come from install.properties on the classpath.
 */
public class InstallConfigTest
{
    @Test
    public void readsSettingsOrFallsBackToEmpty ()
        throws Exception
    {
        Class config = load("db.default.url = jdbc:mysql://localhost/hemiptera\n" +
                            "oooauth.default.username = auth\n" +
                            "submitter_info_url = http://localhost/info?user=\n");
        // Only the key with the db. prefix lands in the JDBC settings, with the prefix stripped,
        // so the size of one shows the other keys are kept out.
        Properties jdbc = (Properties)call(config, "getJDBCConfig");
        assertEquals("jdbc:mysql://localhost/hemiptera", jdbc.getProperty("default.url"));
        assertEquals(1, jdbc.size());
        assertEquals("auth", ((Properties)call(config, "getOOOConfig")).
                     getProperty("default.username"));
        assertEquals("http://localhost/info?user=", call(config, "getSubmitterInfoURL"));

        // A null text makes the resource missing, and the getters then give empty settings and a
        // null URL rather than failing.
        Class missing = load(null);
        assertTrue(((Properties)call(missing, "getJDBCConfig")).isEmpty());
        assertNull(call(missing, "getSubmitterInfoURL"));
    }

    /**
     * Loads a fresh InstallConfig whose class loader serves the given install.properties, or
     * none when it is null.
     */
    protected static Class load (final String props)
        throws Exception
    {
        return new ClassLoader(InstallConfigTest.class.getClassLoader()) {
            protected Class loadClass (String name, boolean resolve)
                throws ClassNotFoundException
            {
                // Only InstallConfig is defined anew here. Every other class comes from the
                // parent, so the test and the copy share the same JUnit and library types.
                if (!name.equals(InstallConfig.class.getName())) {
                    return super.loadClass(name, resolve);
                }
                try {
                    // The class bytes are read through the parent, because this loader's own
                    // getResourceAsStream is overridden to return the properties text.
                    byte[] code = getParent().getResourceAsStream(
                        name.replace('.', '/') + ".class").readAllBytes();
                    return defineClass(name, code, 0, code.length);
                } catch (Exception e) {
                    throw new ClassNotFoundException(name, e);
                }
            }

            public InputStream getResourceAsStream (String name)
            {
                // Every resource name gets the same text, and null stands for an absent file.
                return (props == null) ? null : new ByteArrayInputStream(props.getBytes());
            }
        }.loadClass(InstallConfig.class.getName());
    }

    protected static Object call (Class config, String method)
        throws Exception
    {
        // The getters are static, so they are invoked with a null receiver.
        return config.getMethod(method).invoke(null);
    }
}
