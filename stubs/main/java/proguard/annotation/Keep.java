// Stand-in for ProGuard's proguard.annotation.Keep (proguard-annotations), which no registry
// serves here. It only marks code that shrinking must keep.
package proguard.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Keep {
}
