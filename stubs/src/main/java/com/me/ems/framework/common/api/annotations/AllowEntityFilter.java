// Stand-in for the host framework's AllowEntityFilter annotation: marks a resource whose entity the filters may read.
package com.me.ems.framework.common.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface AllowEntityFilter {
}
