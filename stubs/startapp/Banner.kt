// Stand-in for the StartApp SDK's banners (com.startapp.android.publish.ads.banner): plain views marked "Ad".
package com.startapp.android.publish.ads.banner

import android.app.Activity
import android.content.Context
import android.widget.TextView

class Banner(context: Context) : TextView(context) {
    init { text = "Ad" }
}

class Mrec(activity: Activity) : TextView(activity) {
    init { text = "Ad" }
}
