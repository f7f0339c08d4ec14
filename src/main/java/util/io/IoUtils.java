/*
 * Closes a Closeable. If an earlier throwable is given, any failure from close is attached to it
 * as suppressed instead of being thrown. With no earlier throwable, exceptions from close
 * propagate. A null Closeable does nothing.
 */
package util.io;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public abstract class IoUtils {

    public static final void closeWithSuppressed(Closeable closeWhat, Throwable something) throws IOException, IllegalAccessException, InvocationTargetException {
        if(closeWhat != null) {
            if (something == null){
                closeWhat.close();
            }
            else{
                try{
                    closeWhat.close();
                }
                catch (Throwable e){
                    something.addSuppressed(e);
                }
            }
        }
    }
}
