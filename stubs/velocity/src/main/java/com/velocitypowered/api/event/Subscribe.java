// Stand-in for Velocity's com.velocitypowered.api.event.Subscribe annotation.
package com.velocitypowered.api.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a one-parameter listener method; the parameter's type is the event it handles. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {
    PostOrder order() default PostOrder.NORMAL;
}
