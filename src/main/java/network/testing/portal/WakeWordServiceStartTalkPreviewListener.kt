/*
 * Stamps recognizer timing onto a TalkPreview and forwards each result bundle, tagged with this
 * listener's generation, to emitTalkPreview. Partial results are forwarded without a timestamp,
 * while final results record their time first. Errors are only logged.
 */
package network.testing.portal

import android.os.Bundle
import android.speech.RecognitionListener
import android.util.Log

/** Recognition listener for the talk preview; records speech timing and forwards partial and final results. */
internal class WakeWordServiceStartTalkPreviewListener(
    private val preview: WakeWordService.TalkPreview,
    private val generation: Int,
    private val service: WakeWordService,
) : RecognitionListener {

    override fun onReadyForSpeech(params: Bundle?) {}

    override fun onBeginningOfSpeech() {
        preview.setLastRecognizerActivityAt(System.currentTimeMillis())
        // The end time is reset to 0 when speech begins, so an end time from an earlier utterance
        // does not carry over.
        preview.setRecognizerEndOfSpeechAt(0L)
    }

    override fun onRmsChanged(rmsdB: Float) {}

    override fun onBufferReceived(buffer: ByteArray?) {}

    override fun onEndOfSpeech() {
        // Set only here, so it holds the latest end of speech until the next onBeginningOfSpeech
        // clears it.
        preview.setRecognizerEndOfSpeechAt(System.currentTimeMillis())
    }

    override fun onError(error: Int) {
        Log.d("PortalWakeWord", "Talk preview recognizer ended with code $error")
    }

    override fun onResults(results: Bundle?) {
        // The final result time is stamped before emitting, so it is already set when
        // emitTalkPreview runs.
        preview.setRecognizerFinalResultAt(System.currentTimeMillis())
        emitTalkPreview(preview, generation, service, results)
    }

    override fun onPartialResults(partialResults: Bundle?) {
        emitTalkPreview(preview, generation, service, partialResults)
    }

    override fun onEvent(eventType: Int, params: Bundle?) {}
}
