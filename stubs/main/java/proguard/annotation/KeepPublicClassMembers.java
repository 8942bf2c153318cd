// Stand-in for ProGuard's proguard.annotation.KeepPublicClassMembers (proguard-annotations),
// which no registry serves here. It only marks classes whose public members shrinking must keep.
package proguard.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface KeepPublicClassMembers {
}
