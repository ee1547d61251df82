package app

import android.app.Application

/**
 * The application base that MyApp builds on; it adds nothing of its own yet, so MyApp's
 * super.onCreate is the plain Application one.
 */
open class BaseApplication : Application()
