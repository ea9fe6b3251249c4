package com.garrotia.hemiptera;

import com.samskivert.util.Config;

import java.util.Properties;
import java.util.logging.Level;

/**
 * Contains configuration information for this particular Hemiptera
 * installation.
 */
public class InstallConfig
{
    /**
     * Loaded once, when the class is first initialized. If install.properties is absent from the
     * classpath or cannot be read, a warning is logged and the config falls back to empty
     * properties.
     */
    static
    {
        Properties props = new Properties();
        try {
            props.load(InstallConfig.class.getClassLoader().
                       getResourceAsStream("install.properties"));
        } catch (Exception e) {
            Log.log.log(Level.WARNING, "Failed to load install properties.", e);
        }
        config = new Config("hemiptera", props);
    }

    /** Returns properties for configuring our JDBC connection. */
    public static Properties getJDBCConfig ()
    {
        return config.getSubProperties("db");
    }

    /** Returns properties for configuring our OOO auth
     * connection. */
    public static Properties getOOOConfig ()
    {
        return config.getSubProperties("oooauth");
    }

    /**
     * Returns the configured URL for looking up submitter information,
     * or null if none is configured.
     */
    public static String getSubmitterInfoURL ()
    {
        // The cast selects the String overload of getValue, so a missing key yields null.
        return config.getValue("submitter_info_url", (String)null);
    }

    /** Contains configurable runtime configuration parameters. */
    public static Config config;
}
