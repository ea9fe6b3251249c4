package com.garrotia.hemiptera;

import java.util.logging.Logger;

/**
 * Provides a handle on the logger used by this package.
 */
public class Log
{
    /** The logger used by the hemiptera system. */
    public static Logger log =
        Logger.getLogger("com.garrotia.hemiptera");
}
