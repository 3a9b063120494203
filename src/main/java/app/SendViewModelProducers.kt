package app

import androidx.activity.ComponentActivity

/**
 * What ViewModelLazy asks of the activity, as `by viewModels()` gives it: kind 0 the factory, 1 the
 * store, 2 the creation extras. Generic so that Java's raw use fits each of the three producer types.
 */
class SendViewModelProducers<T>(private val activity: ComponentActivity, private val kind: Int) : () -> T {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): T = when (kind) {
        0 -> activity.defaultViewModelProviderFactory
        1 -> activity.viewModelStore
        else -> activity.defaultViewModelCreationExtras
    } as T
}
