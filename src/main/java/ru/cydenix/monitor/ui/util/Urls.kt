package ru.cydenix.monitor.ui.util

import ru.cydenix.monitor.BuildConfig

/** Относительный путь с сервера ("/uploads/a.jpg") → полный адрес от BASE_URL. */
fun absoluteUrl(url: String): String =
    if (url.startsWith("http://") || url.startsWith("https://")) url
    else BuildConfig.BASE_URL.trimEnd('/') + "/" + url.trimStart('/')
