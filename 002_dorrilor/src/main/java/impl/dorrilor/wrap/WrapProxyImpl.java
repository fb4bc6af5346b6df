/*
 * Builds wrappers for an interface. Provider checks that the type is an interface, finds its
 * package, settles which methods are proxied and hands these to doProvide, which generates the
 * class. WrapProxyImpl then keeps that class's Object constructor and creates one wrapper per
 * target object.
 */
package impl.dorrilor.wrap;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collection;

import dorrilor.wrap.ProxyMethod;
import dorrilor.wrap.WrapProxy;

/**
 * Implementation of {@link WrapProxy}.
 */
public final class WrapProxyImpl<W> implements WrapProxy<W> {
    
    public static abstract class Provider<X> implements WrapProxy.Provider<X> {
        
        public final String checkClassPackage(Class<?> clazz) throws Exception {
            if ( !clazz.isInterface() ) {
                throw new IllegalArgumentException("Class must be interface");
            }
            return UtilWrapImpl.I.precheckPackage(clazz); 
        }
        
        @Override public final WrapProxy<X> provide(Class<X> clazz, ProxyMethod proxy) throws Exception {
            if ( proxy == null ) throw new NullPointerException();
            
            String packageName = checkClassPackage(clazz);
            
            // With no explicit choice, getDefaultMethods decides which methods are proxied.
            return doProvide(clazz, UtilWrapImpl.I.getDefaultMethods(clazz), proxy, packageName); 
        }
        
        @Override public final WrapProxy<X> provide(Class<X> clazz, 
                Collection<Method> methods, ProxyMethod proxy) throws Exception {
            
            if ( proxy == null ) throw new NullPointerException();
            
            String packageName = checkClassPackage(clazz);
            // The caller's collection is replaced by the validated set, so doProvide sees only
            // matched, non-static, non-final methods.
            methods = UtilWrapImpl.I.precheckMethods(clazz, methods); // NPE if null elements
            
            return doProvide(clazz, methods, proxy, packageName); 
        }
        
        protected abstract WrapProxyImpl<X> doProvide(Class<X> clazz, 
                Collection<Method> methods, ProxyMethod proxy, String packageName) throws Exception; 
    }
    
    private Constructor<? extends W> wrapCtor;
    
    WrapProxyImpl(Class<? extends W> wrapClass) throws Exception {
        // Looked up once and reused for every wrapper this instance creates.
        wrapCtor = wrapClass.getConstructor(Object.class); // Object w
    }
    
    @Override public W provide(W wraptObject) throws Exception { 
        if ( wraptObject == null ) throw new NullPointerException();
        
        try {
            // Any throwable from the reflective construction is rethrown as e.getInner(), not as
            // itself.
            return wrapCtor.newInstance(wraptObject);
        } catch ( Throwable e ) { throw e.getInner(); }
    }
}
