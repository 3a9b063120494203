package app

/** The steps of OnboardingActivity's walk-through, in order; WifiRequired stands in while the network is gone. */
enum class OnboardingStep {
    Welcome,
    SelectPicture,
    ShareImage,
    Done,
    WifiRequired,
}
