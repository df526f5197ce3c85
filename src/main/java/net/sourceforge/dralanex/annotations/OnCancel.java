/*
 * A method marker with no attributes, kept at runtime and listed in generated docs, so reflection
 * can locate it.
 */
package net.sourceforge.dralanex.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnCancel {}
