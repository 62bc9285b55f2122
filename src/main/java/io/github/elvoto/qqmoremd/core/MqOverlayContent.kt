package io.github.elvoto.qqmoremd.core

import androidx.compose.runtime.Composable
import io.github.elvoto.qqmoremd.ui.overlay.QqMoreMdOverlayPanel

/** 浮层面板的 composable lambda,直接以默认参数渲染 QqMoreMdOverlayPanel。 */
val overlayPanel: @Composable () -> Unit = {
  QqMoreMdOverlayPanel()
}
