/*
 * Holds four named integer constants fixed at compile time, with no behavior of their own.
 */
package app.resources2;

public final class ResourceIds {
    public static final int firstId = 0x7f060072;
    public static final int fourthId = 0x7f060075;
    public static final int secondId = 0x7f060073;
    public static final int thirdId = 0x7f060074;
}
