/*
 * Shared integer constants: a sentinel for undefined values and three alignment codes from 0 to 2.
 */
package inews.model;

public interface ModelConst {
    public static final int NOT_DEFINED = -9999;
    public static final int ALIGNMENT_LEFT=0;
    public static final int ALIGNMENT_CENTER=1;
    public static final int ALIGNMENT_RIGHT=2;
}
