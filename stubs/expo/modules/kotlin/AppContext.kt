// Stand-in for Expo's AppContext (expo-modules-core, not served here): what the host hands a
// module, its React context and the activity in front, if any.
package expo.modules.kotlin

import android.app.Activity
import com.facebook.react.bridge.ReactApplicationContext

class AppContext(val reactContext: ReactApplicationContext?, val currentActivity: Activity?)
