/*
 * Declares checks run on a class: a package check that returns a String, and queries that return
 * sets of methods.
 */
package dorrilor.wrap;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Set;

public interface UtilWrap {

    /**
     * 相同包名检查，传入类，只通过一次检测，否则报错
     */
    String precheckPackage(Class<?> o);

    /**
     * 相同返回类型检查
     */
    Set<Method> precheckMethods(Class<?> o, Collection<Method> firsts) throws Exception;

    /**
     * Unlike precheckMethods, this declares no checked exception.
     */
    Set<Method> getDefaultMethods(Class<?> o);
}
