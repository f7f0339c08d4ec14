/*
 * Empty abstract class with no members, serving only as a base type.
 */
package tw.org.zalbeto.app.android.netreg.Model;

public abstract class AbstractModelMarkerA {
    //空白繼承類別
}
