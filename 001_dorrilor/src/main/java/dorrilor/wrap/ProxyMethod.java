/*
 * Narrows the invocation callback to InvokeMethod records with wildcard type arguments.
 */
package dorrilor.wrap;

import dorrilor.reflect.InvokeMethod;

public interface ProxyMethod extends ProxyInvoke<InvokeMethod<?, ?>> {
    @Override
    void invoke(InvokeMethod<?, ?> invokeMethod) throws Exception;
}
