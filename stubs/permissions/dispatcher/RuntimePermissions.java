/*
 * Stand-in for PermissionsDispatcher's annotations (not served): marks a class whose methods need
 * runtime permissions; its *PermissionsDispatcher companion does the checks.
 */
package permissions.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface RuntimePermissions {
}
