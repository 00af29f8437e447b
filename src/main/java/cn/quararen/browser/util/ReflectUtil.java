/*
 * Calls methods and sets fields by reflection, turning each listed lookup or access failure into a
 * log entry instead of an exception. Each public invokeMethod or invokeDeclaredMethod overload
 * funnels into one private invokeMethod. That method differs only in whether lookup uses
 * getDeclaredMethod or getMethod. The actual call is handed to an InvokeMethodCallback, with
 * DefaultInvokeMethodCallback covering the plain receiver-plus-arguments case. setField and
 * setDeclaredField follow the same split. The LogFlag passed in decides, in logException, whether
 * a failure is silent, logged, or logged and reported.
 */
package cn.quararen.browser.util;

import android.util.Log;

import cn.quararen.browser.LogSettings;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectUtil {
    private static String LOG_TAG = "cn.quararen.browser.util.ReflectUtil";

    /**
     * Chooses how failures are handled: None drops them, LogError writes them to the error log,
     * and ReportToServer logs them and also passes them to LogSettings.reportExceptionAsync.
     */
    public enum LogFlag {
        None, LogError, ReportToServer
    }

    /**
     * 通过 Field.setAccessible(true) 或 Method.setAccessible(true) 跳过域或函数的存取限制来调用。
     * 
     * 注意，getDeclared*** 只能取得类自身定义的成员（包括 private）；
     * get*** 只能取得 public 成员（包括继承的）。
     */

    public static Object invokeMethod(LogFlag logFlag, Class objclass, final String methodName,
            final Class[] classes, final Object obj, final Object... param) {
      // The varargs are wrapped in a DefaultInvokeMethodCallback so they reach Method.invoke as
      // the argument list; a null return can mean a failed call or a method that returned null or
      // void.
      return invokeMethod(logFlag, false, objclass, methodName, classes, new DefaultInvokeMethodCallback(obj, param));
    }

    public static Object invokeMethod(LogFlag logFlag,
            Class objclass, final String methodName, final Class[] classes, final InvokeMethodCallback delegate) {
        return invokeMethod(logFlag, false, objclass, methodName, classes, delegate);
    }
    
    public static Object invokeDeclaredMethod(LogFlag logFlag,
            Class objclass, final String methodName, final Class[] classes, final Object obj, final Object... param) {
        return invokeMethod(logFlag, true, objclass, methodName, classes, new DefaultInvokeMethodCallback(obj, param));
    }

    public static Object invokeDeclaredMethod(LogFlag logFlag,
            Class objclass, final String methodName, final Class[] classes, final InvokeMethodCallback delegate) {

        return invokeMethod(logFlag, true, objclass, methodName, classes, delegate);
    }
    
    private static Object invokeMethod(LogFlag logFlag, boolean isDeclared,
            Class objclass, final String methodName, final Class[] classes, final InvokeMethodCallback delegate) {

        try {
            Method method = isDeclared ? objclass.getDeclaredMethod(methodName, classes) :
                    objclass.getMethod(methodName, classes);
            // Needed for non-public methods found by getDeclaredMethod; without it the call throws
            // IllegalAccessException, which would be logged and turned into a null result.
            method.setAccessible(true);
            // An exception thrown by the target method arrives wrapped in
            // InvocationTargetException and is logged like a lookup failure; exceptions not caught
            // below, such as a NullPointerException from a null receiver on an instance method,
            // still propagate.
            return delegate.invoke(method);
        } catch (SecurityException ex) {
            logException(logFlag, ex);
        } catch (NoSuchMethodException ex) {
            logException(logFlag, ex);
        } catch (InvocationTargetException ex) {
            logException(logFlag, ex);
        } catch (IllegalArgumentException ex) {
            logException(logFlag, ex);
        } catch (IllegalAccessException ex) {
            logException(logFlag, ex);
        } 
        return null;
    }
    public static <T> void setField(LogFlag logFlag, Class<T> classType, String memberName, Object obj, Object targetObject)
    {
        setField(logFlag, false, classType, memberName, obj, targetObject);
    }

    public static <T> void setDeclaredField(LogFlag logFlag, Class<T> classType, String memberName, Object obj, Object targetObject)
    {
        setField(logFlag, true, classType, memberName, obj, targetObject);
    }
    
    private static <T> void setField(LogFlag logFlag, boolean isDeclared, Class<T> classType, String memberName, Object obj, Object targetObject)
    {
        Field field;
        
        try {
            // A failed lookup returns at once and leaves the field untouched; obj is the instance
            // written to and targetObject the new value.
            field = isDeclared ? classType.getDeclaredField(memberName) : classType.getField(memberName);
        } catch (SecurityException e) {
            logException(logFlag, e);
            return;
        } catch (NoSuchFieldException e) {
            logException(logFlag, e);
            return;
        } catch (IllegalArgumentException e) {
            logException(logFlag, e);
            return;
        }
        
        try {
            field.setAccessible(true);
            field.set(obj, targetObject);
        } catch (SecurityException e) {
            logException(logFlag, e);
        } catch (IllegalArgumentException e) {
            logException(logFlag, e);
        } catch (IllegalAccessException e) {
            logException(logFlag, e);
        }
    }

    /**
     * A null exception is ignored, and with LogFlag.None nothing is written or reported.
     */
    private static void logException(final LogFlag logFlag, final Exception ex) {
        if (ex == null) {
            return;
        }

        if (logFlag == LogFlag.LogError || logFlag == LogFlag.ReportToServer) {
            Log.e(LOG_TAG, "error", ex);

            if (logFlag == LogFlag.ReportToServer) {
                LogSettings.reportExceptionAsync(ex);
            }
        }

    }
    
    /**
     * User-defined mechanism to invoke a <code>Method</code>, returns an <code>Object</code>.
     */
	public static interface InvokeMethodCallback {
		Object invoke(Method method) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException;
	}
	
	/**
	 * Holds the receiver and argument array fixed at construction and passes them unchanged to
	 * Method.invoke, which ignores the receiver for static methods.
	 */
	static class DefaultInvokeMethodCallback implements InvokeMethodCallback {
		private Object receiver;
		private Object[] parameter;
		public DefaultInvokeMethodCallback(Object receiver, Object... parameter) {
			this.receiver = receiver;
			this.parameter = parameter;
		}
		
		public Object invoke(Method method) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
			return method.invoke(receiver, parameter);
		}
	}
}
