package app

import com.alteza.android.OnboardingActivity

/** Creates OnboardingActivity's NetworkMonitor on first use; [id] is the number the activity passes (6). */
class OnboardingInitializers(
    private val activity: OnboardingActivity,
    @Suppress("UNUSED_PARAMETER") id: Int,
) : () -> NetworkMonitor {
    override fun invoke() = NetworkMonitor(activity.applicationContext)
}
