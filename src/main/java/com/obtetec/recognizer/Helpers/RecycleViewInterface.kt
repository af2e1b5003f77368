/*
 * Row click callback that an adapter calls with the tapped position.
 */
package com.obtetec.recognizer.Helpers

interface RecycleViewInterface {
    fun onItemClick(pos: Int)
}
