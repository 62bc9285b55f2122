/*
 * Counts how often each color is seen at each named site and how often each color remapping
 * occurs, then logs sorted summaries, once automatically from a delayed daemon thread. Counters
 * are concurrent maps of atomic integers, so recording can happen from any thread; recording and
 * dumping swallow their own failures.
 */
package io.github.elvoto.qqmoremd.core

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object MqCensus {
  private val sites = ConcurrentHashMap<String, ConcurrentHashMap<Int, AtomicInteger>>()
  // 颜色重映射计数,键为 "id from->to"。
  private val maps = ConcurrentHashMap<String, AtomicInteger>()
  private const val MAX_PER_SITE = 48

  fun recordMap(id: Int, from: Int, to: Int) {
    runCatching {
      // Each int prints as eight uppercase hex digits, e.g. id 1, from 0xFF000000, to -1 give
      // "00000001 FF000000->FFFFFFFF".
      val k = "${"%08X".format(id)} ${"%08X".format(from)}->${"%08X".format(to)}"
      maps.computeIfAbsent(k) { AtomicInteger() }.incrementAndGet()
    }
  }

  fun record(site: String, color: Int) {
    runCatching {
      val perSite = sites.computeIfAbsent(site) { ConcurrentHashMap() }
      // Cap distinct color bins per site. Once the site is saturated we stop
      // admitting new colors but keep counting known ones.
      if (perSite.size < MAX_PER_SITE || perSite.containsKey(color)) {
        perSite.computeIfAbsent(color) { AtomicInteger() }.incrementAndGet()
      }
    }
  }

  fun start(delayMs: Long = 25_000L) {
    if (started) return
    started = true
    Thread({
      runCatching {
        // The dump runs once per process; later record calls are counted but not logged unless
        // dump is called again.
        Thread.sleep(delayMs)
        dump()
      }
    }, "qqmoremd-census").apply { isDaemon = true }.start()
  }

  @Volatile private var started = false

  fun dump() {
    runCatching {
      MqLog.i("---- color census ----")
      sites.entries.sortedBy { it.key }.forEach { (site, perSite) ->
        val inner = perSite.entries.sortedByDescending { it.value.get() }
          .take(MAX_PER_SITE)
          .joinToString(", ") { "#%08X".format(it.key) + "×" + it.value.get() }
        MqLog.i("census $site: $inner")
      }
      if (maps.isNotEmpty()) {
        // Only the 240 most frequent remappings are printed.
        MqLog.i("census maps: " + maps.entries.sortedByDescending { it.value.get() }.take(240)
          .joinToString(", ") { "%s x%d".format(it.key, it.value.get()) })
      }
      MqLog.i("---- census end ----")
    }.onFailure { MqLog.e("census dump failed", it) }
  }
}
