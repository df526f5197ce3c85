package net.sourceforge.dralanex.internal.annotations;

/**
 * Helps the annotation handlers check the exceptions that annotated methods declare.
 */
class ExceptionHelper {
	
	/**
	 * True for a Throwable type that is neither a RuntimeException nor an Error.
	 */
	public static boolean isCheckedException(Class<?> exceptionType) {
		return Throwable.class.isAssignableFrom(exceptionType) &&
			!RuntimeException.class.isAssignableFrom(exceptionType) &&
			!Error.class.isAssignableFrom(exceptionType);
	}
}
