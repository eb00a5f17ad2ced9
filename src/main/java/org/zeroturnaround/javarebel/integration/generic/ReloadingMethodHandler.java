/*
 * Forwards every proxied call to a target object, and replaces that target with a new one from the
 * factory when the update checker reports a change.
 */
package org.zeroturnaround.javarebel.integration.generic;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.zeroturnaround.bundled.javassist.util.proxy.MethodHandler;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * {@link MethodHandler} that ensures that the wrapped instance
 * is always up-to-date.
 */
public class ReloadingMethodHandler implements MethodHandler {

	private final Factory factory;
	private final UpdateChecker checker;

	/**
	 * Replaced inside synchronized getTarget, so concurrent calls see one target swap at a time.
	 */
	private Object target;

	public ReloadingMethodHandler(Object initialTarget, Factory factory, UpdateChecker checker) {
		this.factory = factory;
		this.checker = checker;
		target = initialTarget;
	}

	public Object invoke(Object self, Method thisMethod, Method proceed, Object[] args) throws Throwable {
		try {
			return thisMethod.invoke(getTarget(thisMethod), args);
		} catch (InvocationTargetException e) {
			// Rethrows the target's own exception so callers never see the reflection wrapper.
			throw e.getTargetException();
		}
	}

	public synchronized Object getTarget(Method method) throws Throwable {
		// Calls to finalize or to methods declared on Object reuse the current target without
		// checking for updates.
		if (!"finalize".equals(method.getName()) && !Object.class.equals(method.getDeclaringClass())) {
			if (checker.updated()) {
				try {
					target = factory.create();
				} catch (Throwable t) {
					LoggerFactory.getLogger("Util").error(t);
				}
			}
		}
		return target;
	}
}
