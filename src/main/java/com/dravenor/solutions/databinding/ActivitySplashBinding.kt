/*
 * Inflates the splash layout with no parent and keeps its root together with the splash_logo
 * image, which is looked up once at inflation, for the splash screen.
 */
package com.dravenor.solutions.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import com.dravenor.solutions.R

/**
 * View binding of layout/activity_splash.
 */
class ActivitySplashBinding private constructor(val root: View, val splashLogo: ImageView) {

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivitySplashBinding {
            val root = inflater.inflate(R.layout.activity_splash, null, false)
            return ActivitySplashBinding(root, root.findViewById(R.id.splash_logo))
        }
    }
}
