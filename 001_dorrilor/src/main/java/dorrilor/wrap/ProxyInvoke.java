/*
 * Callback that receives an Invoking record and may throw any exception.
 */
package dorrilor.wrap;

import dorrilor.reflect.Invoking;

public interface ProxyInvoke<I extends Invoking> {
    void invoke(I invoking) throws Exception;
}
