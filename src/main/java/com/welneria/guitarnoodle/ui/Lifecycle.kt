/*
 * Forwards the hosting activity's ON_STOP to a composable callback: the LocalContext is unwrapped
 * to its ComponentActivity, and an observer on that lifecycle calls the newest action.
 */
package com.welneria.guitarnoodle.ui

import android.content.Context
import android.content.ContextWrapper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

private fun activity(context: Context): ComponentActivity? {
  var c: Context? = context
  while (c !is ComponentActivity) {
    // Peels wrapper layers via baseContext. A context that is neither activity nor wrapper yields
    // null, and then no observer is registered.
    c = (c as? ContextWrapper)?.baseContext ?: return null
  }
  return c
}

/**
 * Calls [action] when the hosting activity is stopped. `ON_STOP` = fully
 * backgrounded (locked screen, home gesture, task switcher).
 */
@Composable
fun OnAppBackgrounded(action: () -> Unit) {
  // Lets the registered observer call the latest lambda without re-registering on recomposition.
  val current by rememberUpdatedState(action)
  val owner = activity(LocalContext.current)
  DisposableEffect(owner) {
    val observer = LifecycleEventObserver { _, event ->
      if (event == Lifecycle.Event.ON_STOP) current()
    }
    owner?.lifecycle?.addObserver(observer)
    onDispose { owner?.lifecycle?.removeObserver(observer) }
  }
}
