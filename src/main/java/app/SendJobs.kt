package app

import kotlin.coroutines.Continuation
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import unnamed.SendState
import unnamed.SharedState
import unnamed.sendFiles
import unnamed.toFlow

// The suspend blocks SendActivity launches in the view model's scope; the second constructor
// argument is the unused completion of the compiled form.

/**
 * Makes the sends asked for, one at a time, with the share sheet's states. The receiver takes
 * files only (sendFiles uploads content:// and file:// uris), so links are not sent and a send
 * of links alone ends in Error.
 */
class SendLoadJob(private val model: SendViewModel, @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        for ((device, screenSize) in model.sendRequests) {
            val uris = model.items.filterIsInstance<SharedFile>().map { it.uri }
            model.sendStates[device] = try {
                check(uris.isNotEmpty()) { "No file to send" }
                sendFiles(uris, device, { progress -> model.sendStates[device] = SendState.Sending(progress) }, screenSize)
                SendState.Sent
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                SendState.Error
            }
        }
    }
}

/**
 * Joins the app's transport, which the advertiser has not joined while the device has no address.
 * It runs on the main thread (binding a socket, no network traffic), so the join has started before
 * onCreate returns and endSession() always knows whether to leave it.
 */
class SessionStartJob(private val model: SendViewModel, @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.session?.join()
    }
}

/** Forgets the devices heard whenever the device's address changes: they were on the network left. */
class SessionWatchJob(private val model: SendViewModel, @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        toFlow(SharedState.observeMyIp).distinctUntilChanged().collect { model.session?.devices?.clear() }
    }
}
