package com.selmevan.finder.util;

/**
 * Forwards fatal OutOfMemoryError instances to the original uncaught handler.
 *
 * <p>Other exceptions are silently dropped.</p>
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * Created eagerly; the constructor is private, so this is the only instance.
	 */
	private static final CrashHandler instance = new CrashHandler();
	
	private Thread.UncaughtExceptionHandler defaultHandler;
	
	private CrashHandler() {}
	
	/** Returns the singleton instance. */
	public static CrashHandler getInstance() {
		return instance;
	}
	
	public final void install() {
		final Thread.UncaughtExceptionHandler handler =
		Thread.getDefaultUncaughtExceptionHandler();
		// Remember the previous handler unless it is already this one.
		if (!(handler instanceof CrashHandler)) {
			defaultHandler = handler;
		}
		Thread.setDefaultUncaughtExceptionHandler(instance);
	}
	
	@Override
	public final void uncaughtException(Thread thread, Throwable throwable) {
		// Only OutOfMemoryError is passed on; everything else is ignored.
		if (defaultHandler != null
		&& OutOfMemoryError.class.isInstance(throwable)) {
			defaultHandler.uncaughtException(thread, throwable);
		}
	}
}
