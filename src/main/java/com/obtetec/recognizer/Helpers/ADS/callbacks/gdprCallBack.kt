/*
 * The two outcomes a consent flow reports, one method each.
 */
package com.obtetec.recognizer.Helpers.ADS.callbacks

/** What the consent flow reports back: the user went on, or chose to subscribe instead. */
interface gdprCallBack {
    fun onActionTaken()
    fun onSubsBtnClicked()
}
