/*
 * Names the service and command(s) a Response class is read for. avchat writes
 * service/command, rts writes serviceId/commandIds; RequestSender reads either form.
 */
package com.netease.nimlib.biz.response;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ResponseId {
    int service() default 0;

    String command() default "";

    int serviceId() default 0;

    String[] commandIds() default {};
}
