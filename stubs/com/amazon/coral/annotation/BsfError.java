// Stand-in for the service-model annotation library: the annotations and enums the com.amazon.whispersync models carry.
package com.amazon.coral.annotation;

public @interface BsfError {
    BsfErrorType value();
}
