/*
 * A single compile-time constant flag, fixed at false.
 */
package com.garvira.sportal.sdk;

public final class SPInjection {
	public static final boolean SP_INJECTION = false;
}
