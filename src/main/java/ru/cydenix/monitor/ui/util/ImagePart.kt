package ru.cydenix.monitor.ui.util

import android.content.Context
import android.net.Uri
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Читает выбранную картинку в часть "image" для api/messages; null, если прочитать не удалось.
 */
fun buildImagePart(context: Context, uri: Uri): MultipartBody.Part? = runCatching {
    val resolver = context.contentResolver
    val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
    val mime = resolver.getType(uri) ?: "image/jpeg"
    val extension = mime.substringAfter('/', "jpg")
    MultipartBody.Part.createFormData("image", "image.$extension", bytes.toRequestBody(mime.toMediaTypeOrNull()))
}.getOrNull()
