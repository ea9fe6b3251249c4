package com.garrotia.hemiptera.data;

/**
 * Used to describe valid enumeration constants.
 */
public class Constant
{
    /** The value of this constant. */
    public int value;

    /** The name of this constant. */
    public String name;

    /**
     * Constructs an informative constant instance.
     */
    public Constant (int value, String name)
    {
        // Pairs the stored integer with the name that the state and priority getters return.
        this.value = value;
        this.name = name;
    }
}
