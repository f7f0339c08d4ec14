package tw.org.zalbeto.app.android.netreg;

/**
 * 佔位符號抽象類別<br>
 * 
 *
 */
public abstract class AbstractPlaceholder {
}
