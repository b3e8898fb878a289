/*
 * Maps each behaviour class to a factory. A later register call for the same class replaces the
 * earlier factory.
 */
package behavior

import kotlin.reflect.KClass

/**
 * Creates behaviours by their class from registered factories.
 */
class ActionRouter {
    private val factories = HashMap<KClass<*>, () -> Behavior>()

    fun <T : Behavior> register(type: KClass<T>, factory: () -> T) {
        factories[type] = factory
    }

    fun create(type: KClass<out Behavior>): Behavior {
        // Each call builds a new behaviour. An unregistered class throws IllegalStateException.
        return checkNotNull(factories[type]) { "no action registered for $type" }()
    }
}
