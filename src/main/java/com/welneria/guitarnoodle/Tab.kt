/*
 * Bottom navigation tabs, each with a bar label and emoji icon.
 */
package com.welneria.guitarnoodle

enum class Tab(val label: String, val icon: String) {
    Home("Home", "🏠"), Learn("Learn", "📚"), Practice("Practice", "🎸"), Tools("Tools", "🧰"), Me("Me", "👤")
}
