/*
 * Defines five distinct Kind constants, told apart only by reference identity; the class holds no
 * state.
 */
package app.painting;

public final class Kind {

    public static final Kind FIRST = new Kind();
    public static final Kind SECOND = new Kind();
    public static final Kind THIRD = new Kind();
    public static final Kind FOURTH = new Kind();
    public static final Kind FIFTH = new Kind();

    protected Kind() {
    }

}
