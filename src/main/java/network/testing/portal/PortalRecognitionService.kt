/*
 * Acts as a speech RecognitionService that does no recognition itself and hands each client
 * request to another SpeechRecognizer. On API 31 and later it prefers the on-device recognizer;
 * otherwise it picks an installed recognition service from another package. Each client callback
 * maps to at most one delegate, and all delegate work is posted to the main looper.
 * ForwardingListener passes the delegate's events back to the client. It disposes the delegate
 * after a result or an error.
 */
package network.testing.portal

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import java.util.concurrent.ConcurrentHashMap

class PortalRecognitionService : RecognitionService() {
    /**
     * SpeechRecognizer must be used from the main thread, so every start, stop, cancel and dispose
     * is posted here.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds at most one live delegate per client callback. An entry leaves only through dispose.
     */
    private val delegates = ConcurrentHashMap<RecognitionService.Callback, SpeechRecognizer>()

    override fun onStartListening(recognizerIntent: Intent, listener: RecognitionService.Callback) {
        handler.post {
            // Drops any delegate still held for this listener, so a repeated start replaces it
            // rather than leaving it orphaned.
            dispose(listener, cancel = true)
            val delegate = createDelegateRecognizer() ?: run {
                runCatching { listener.error(SpeechRecognizer.ERROR_CLIENT) }
                return@post
            }
            delegates[listener] = delegate
            // The finished hook passes cancel = false because the delegate has already ended with
            // a result or an error, so it only needs destroy.
            delegate.setRecognitionListener(ForwardingListener(listener) { dispose(listener, cancel = false) })
            // If startListening throws, the delegate is removed and the client gets ERROR_CLIENT,
            // the same error it gets when no delegate can be created.
            runCatching { delegate.startListening(recognizerIntent) }.onFailure {
                dispose(listener, cancel = true)
                runCatching { listener.error(SpeechRecognizer.ERROR_CLIENT) }
            }
        }
    }

    override fun onStopListening(listener: RecognitionService.Callback) {
        // Stop only asks the delegate to finish. It stays in the map until onResults or onError
        // runs the finished hook.
        handler.post { runCatching { delegates[listener]?.stopListening() } }
    }

    override fun onCancel(listener: RecognitionService.Callback) {
        handler.post { dispose(listener, cancel = true) }
    }

    override fun onDestroy() {
        handler.post {
            // The disposal is posted and runs after super.onDestroy returns. The keys are copied
            // first because dispose removes entries.
            delegates.keys.toList().forEach { dispose(it, cancel = true) }
        }
        super.onDestroy()
    }

    private fun createDelegateRecognizer(): SpeechRecognizer? {
        return runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && SpeechRecognizer.isOnDeviceRecognitionAvailable(this)) {
                SpeechRecognizer.createOnDeviceSpeechRecognizer(this)
            } else {
                // Returns null when no other recognition service is installed, which makes
                // onStartListening report ERROR_CLIENT.
                findExternalRecognitionService()?.let { SpeechRecognizer.createSpeechRecognizer(this, it) }
            }
        }.getOrNull()
    }

    // Prefers a system-installed recognizer from another package, otherwise the first one found.
    private fun findExternalRecognitionService(): ComponentName? {
        // A failed package query is treated as an empty list.
        val external = runCatching {
            packageManager.queryIntentServices(Intent(RecognitionService.SERVICE_INTERFACE), 0)
        }.getOrDefault(emptyList())
            .mapNotNull { it.serviceInfo }
            .filterNot { it.packageName == packageName }
        // For example, with [third-party app, system app], the system app wins; with only
        // third-party apps, the first one listed is used.
        return (external.firstOrNull { it.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0 }
            ?: external.firstOrNull())
            ?.let { ComponentName(it.packageName, it.name) }
    }

    private fun dispose(listener: RecognitionService.Callback, cancel: Boolean) {
        // Returns early when no delegate is registered, so a second dispose for the same listener
        // does nothing.
        val delegate = delegates.remove(listener) ?: return
        if (cancel) runCatching { delegate.cancel() }
        runCatching { delegate.destroy() }
    }

    private class ForwardingListener(
        private val callback: RecognitionService.Callback,
        private val finished: () -> Unit
    ) : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {
            runCatching { callback.readyForSpeech(params) }
        }

        override fun onBeginningOfSpeech() {
            runCatching { callback.beginningOfSpeech() }
        }

        override fun onRmsChanged(rmsdB: Float) {
            runCatching { callback.rmsChanged(rmsdB) }
        }

        override fun onBufferReceived(buffer: ByteArray?) {
            // Null buffers are dropped rather than forwarded.
            buffer?.let { runCatching { callback.bufferReceived(it) } }
        }

        override fun onEndOfSpeech() {
            runCatching { callback.endOfSpeech() }
        }

        /**
         * Errors and results end the session, so finished runs after the callback, even if the
         * callback threw.
         */
        override fun onError(error: Int) {
            runCatching { callback.error(error) }
            finished()
        }

        override fun onResults(results: Bundle?) {
            runCatching { callback.results(results) }
            finished()
        }

        override fun onPartialResults(partialResults: Bundle?) {
            runCatching { callback.partialResults(partialResults) }
        }

        /**
         * Delegate events are not forwarded.
         */
        override fun onEvent(eventType: Int, params: Bundle?) = Unit
    }
}
