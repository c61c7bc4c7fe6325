/*
 * Enumerates the three pages, each carrying the title shown for it.
 */
package app.videolive.ui

/** The app's three pages, each with its display title. */
enum class Page(val title: String) {
    DISCOVER("Discover"),
    COMMUNITY("Community"),
    MANAGE("My collections"),
}
