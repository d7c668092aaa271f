// Stand-in for the Flutter engine's ActivityPluginBinding: hands out the attached activity.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

class ActivityPluginBinding(val activity: Activity)
