// Stand-in for Expo's Module (expo-modules-core, not served here): the host sets appContext,
// then reads the module's definition.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinitionData
}
