/*
 * Declares a wrapper that maps an object to another of the same type W, and a factory that builds
 * such wrappers from a class and a ProxyMethod callback.
 */
package dorrilor.wrap;

import java.lang.reflect.Method;
import java.util.Collection;

import dorrilor.core.Provider1;
import dorrilor.core.Provider2;
import dorrilor.core.Provider3;

/**
 * 逻辑包装代理实体接口
 */
public interface WrapProxy<W> extends Provider1<W, W> {
    @Override
    W provide(W object) throws Exception;

    interface Provider<W>
      extends Provider2<WrapProxy<W>, Class<W>, ProxyMethod>,
              Provider3<
                WrapProxy<W>,
                Class<W>,
                Collection<Method>,
                ProxyMethod>
    {
        WrapProxy<W> provide(Class<W> inter, ProxyMethod method) throws Exception;
        /**
         * Same as the two-argument overload, but also receives a collection of Method objects.
         */
        WrapProxy<W> provide(
            Class<W> inter,
            Collection<Method> methods,
            ProxyMethod method
            ) throws Exception;
    }
}
