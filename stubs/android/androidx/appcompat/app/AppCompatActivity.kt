// Stand-in for androidx.appcompat's AppCompatActivity (no registry here serves androidx): the app
// uses it as a plain activity, so it hands everything on to android.app.Activity.
package androidx.appcompat.app

import android.app.Activity

open class AppCompatActivity : Activity()
