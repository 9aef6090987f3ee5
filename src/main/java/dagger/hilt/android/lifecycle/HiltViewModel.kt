/*
 * Marker annotation for classes only; SOURCE retention discards it at compilation, so reflection
 * cannot see it.
 */
package dagger.hilt.android.lifecycle

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.CLASS)
annotation class HiltViewModel
