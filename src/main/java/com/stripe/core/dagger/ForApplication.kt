package com.stripe.core.dagger

import javax.inject.Qualifier

/**
 * Qualifies a Context as the application's, not an Activity's or a Service's.
 */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class ForApplication
