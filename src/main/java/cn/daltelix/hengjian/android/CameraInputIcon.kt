/*
 * Shows the ic_photo_camera drawable, tinted a fixed dark colour, with the spoken description 拍照输入
 * ("photo input"). No size is set on it.
 */
package cn.daltelix.hengjian.android

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource

internal val cameraInputIcon: @Composable () -> Unit = { Icon(painter = painterResource(R.drawable.ic_photo_camera), contentDescription = "拍照输入", tint = Color(0xFF10233F)) }
