/*
 * Stops an AudioRecord only while it is recording and leaves it untouched otherwise.
 */
package com.obtetec.recognizer.activities

import android.media.AudioRecord

fun stopRecordingIfActive(record: AudioRecord) {
    if (record.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
        record.stop()
    }
}
