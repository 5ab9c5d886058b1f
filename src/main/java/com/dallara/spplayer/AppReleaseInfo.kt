/*
 * Holds one app release's version code, name, changelog, APK URL and exists flag.
 */
package com.dallara.spplayer

data class AppReleaseInfo(
    val versionCode: Int,
    val versionName: String,
    val changelog: String,
    val apkUrl: String,
    val exists: Boolean
)
