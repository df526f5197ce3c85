package net.sourceforge.dralanex.internal.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is used to mark tasks that are internal to the dralanex implementation.<br/>
 * <br/>
 * <b>It is for internal use only</b> - do not attempt to use it in your own tasks.
 * 
 * @see InternalTaskAnnotationHandler
 *
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface InternalTask {

}
