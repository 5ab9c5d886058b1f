package com.dallara.spplayer

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.net.URL

/**
 * Reads the newest release from the catalog service and installs its APK through the system
 * installer, handing the downloaded file over with the app's FileProvider (xml/file_paths).
 */
object AppUpdateManager {
    private const val RELEASE_URL = "$SP_BASE_URL/api/app/release"

    // Any network or parse failure yields null.
    suspend fun fetchRelease(): AppReleaseInfo? = withContext(Dispatchers.IO) {
        runCatching {
            // A blocking read, run on the IO dispatcher.
            val json = JSONObject(URL(RELEASE_URL).readText())
            // An empty apkUrl resolves to SP_BASE_URL itself.
            AppReleaseInfo(
                versionCode = json.optInt("versionCode", 0),
                versionName = json.optString("versionName", ""),
                changelog = json.optString("changelog", ""),
                // A relative path is taken against the catalog service.
                apkUrl = URL(URL(SP_BASE_URL), json.optString("apkUrl", "")).toString(),
                exists = json.optBoolean("exists", false),
            )
        }.getOrNull()
    }

    fun currentVersionCode(context: Context): Int {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // toInt keeps the low 32 bits of longVersionCode, which hold versionCode.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode.toInt() else @Suppress("DEPRECATION") info.versionCode
    }

    /**
     * Returns the text the settings show: up to date, or the release downloaded and handed to the
     * installer, or why not.
     */
    suspend fun checkAndInstall(context: Context): String {
        val release = fetchRelease() ?: return "Не удалось проверить обновления"
        // An equal versionCode counts as up to date.
        if (!release.exists || release.versionCode <= currentVersionCode(context)) {
            return "Установлена последняя версия"
        }
        // Download, FileProvider and startActivity failures all become the returned message.
        return runCatching {
            val apk = withContext(Dispatchers.IO) {
                // The file is named by versionCode, so fetching the same release again overwrites
                // it. readBytes holds the whole APK in memory.
                File(context.cacheDir, "updates").apply { mkdirs() }
                    .resolve("spplayer-${release.versionCode}.apk")
                    .apply { writeBytes(URL(release.apkUrl).readBytes()) }
            }
            // getUriForFile throws when the file lies outside the paths in xml/file_paths.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
            // NEW_TASK lets a non-activity context start it. The read grant lets the installer
            // open the content URI.
            context.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
            "Версия ${release.versionName} загружена, откроется установка"
        }.getOrElse { "Не удалось загрузить обновление: ${it.message ?: it.javaClass.simpleName}" }
    }
}
