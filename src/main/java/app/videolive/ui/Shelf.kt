/*
 * A titled list of items with a key; equality compares all three.
 */
package app.videolive.ui

import app.videolive.model.Item

data class Shelf(val key: String, val title: String, val items: List<Item>)
