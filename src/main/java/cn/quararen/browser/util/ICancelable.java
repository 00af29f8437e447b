/*
 * Exposes a single cancellation flag that an implementer reports through isCanceled.
 */
package cn.quararen.browser.util;

public interface ICancelable {
	boolean isCanceled();
}
