package com.renlelia.app.controller.app.dagger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Qualifier;

/**
 * A runtime-retained qualifier that Dagger uses to tell apart bindings of the same type.
 */
@Qualifier @Retention(RetentionPolicy.RUNTIME) public @interface ForApplication {
}
