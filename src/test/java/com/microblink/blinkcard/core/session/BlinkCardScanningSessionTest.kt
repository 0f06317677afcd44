/*
 * Tests BlinkCardScanningSession on synthetic frames built from pixel arrays. Each frame is a blue
 * background with a white card at CARD_BOX whose top band encodes a card number as grey cells, and
 * the tests expect that number back. SessionOpener creates each session on its own single-thread
 * queue and closes all of them in tearDown. The tests cover the two-sided flow, masking and Luhn
 * checks, restart, cancel and close, calls that race close, and enum order.
 */
package com.microblink.blinkcard.core.session

import android.graphics.Bitmap
import android.graphics.Rect
import com.microblink.blinkcard.core.SdkInitializationException
import com.microblink.blinkcard.core.geometry.Point
import com.microblink.blinkcard.core.geometry.Quadrilateral
import com.microblink.blinkcard.core.image.InputImage
import com.microblink.blinkcard.core.result.CheckResult
import com.microblink.blinkcard.core.result.ScanningSide
import com.microblink.blinkcard.core.result.ScanningStatus
import com.microblink.blinkcard.core.result.enum_.FieldExtractionStatus
import com.microblink.blinkcard.core.result.enum_.ImageExtractionStatus
import com.microblink.blinkcard.core.result.enum_.ProcessingStatus
import com.microblink.blinkcard.core.settings.AnonymizationMode
import com.microblink.blinkcard.core.settings.AnonymizationSettings
import com.microblink.blinkcard.core.settings.CardNumberAnonymizationSettings
import com.microblink.blinkcard.core.settings.CroppedImageSettings
import com.microblink.blinkcard.core.settings.ExtractionSettings
import com.microblink.blinkcard.core.settings.LivenessSettings
import com.microblink.blinkcard.core.settings.ScanningSettings
import com.microblink.blinkcard.core.settings.StrictnessLevel
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A Luhn-valid card number, and the same number with its check digit off by one. */
internal const val VALID_NUMBER = "4539148803436467"
/**
 * Differs from VALID_NUMBER only in the last digit.
 */
internal const val INVALID_NUMBER = "4539148803436468"
/**
 * The literal exceeds Int range, so it is a Long; toInt keeps the low 32 bits, the negative Int an
 * opaque ARGB pixel needs.
 */
internal const val BACKGROUND = 0xFF0000FF.toInt()
/**
 * 320 by 200 pixels at (40, 30); the card location and cropped image sizes below match it.
 */
internal val CARD_BOX = Rect(40, 30, 360, 230)

/**
 * Packs one level into red, green and blue with full alpha; level must stay within 0 to 255 or it
 * spills into the next channel. For example, grey(100) is 0xFF646464.
 */
internal fun grey(level: Int) = (0xFF shl 24) or (level shl 16) or (level shl 8) or level

/**
 * Pixels of a 400×260 frame: a blue background and a white card in [CARD_BOX] whose top eighth
 * holds 16 cells, each grey at 25 times its digit of [number].
 */
internal fun framePixels(number: String?, width: Int = 400, height: Int = 260): IntArray {
    val pixels = IntArray(width * height) { BACKGROUND }
    // A null number gives a frame with no card, used to make detection fail.
    if (number == null) return pixels
    // 200 / 8 = 25, so rows 30 to 54 form the number band.
    val band = CARD_BOX.height() / 8
    for (y in CARD_BOX.top until CARD_BOX.bottom) for (x in CARD_BOX.left until CARD_BOX.right) {
        // Each cell is 320 / 16 = 20 pixels wide: x = 40 gives cell 0 and x = 359 gives 319 * 16 /
        // 320 = 15. The number therefore needs at least 16 digits.
        val cell = (x - CARD_BOX.left) * 16 / CARD_BOX.width()
        // Digits map to greys from 0 to 225; every row below the band is white. With VALID_NUMBER,
        // the first cell is grey(100) and the last is grey(175).
        pixels[y * width + x] = grey(if (y < CARD_BOX.top + band) number[cell].digitToInt() * 25 else 255)
    }
    return pixels
}

internal fun frameBitmap(number: String?): Bitmap =
    Bitmap.createBitmap(400, 260, Bitmap.Config.ARGB_8888)
        .apply { setPixels(framePixels(number), 0, 400, 0, 0, 400, 260) }

/** Opens sessions as BlinkCardSdk.createScanningSession does, behind the licence. */
internal class SessionOpener {
    /**
     * Each session gets its own dispatcher. closeAll closes sessions before queues because close
     * itself runs a task on the session's dispatcher, as the queued-close test shows.
     */
    private val queues = mutableListOf<ExecutorCoroutineDispatcher>()
    private val sessions = mutableListOf<BlinkCardScanningSession>()
    /**
     * The app's files folder, from which sessions load their resource files.
     */
    val resources: String = RuntimeEnvironment.getApplication().filesDir.path

    fun open(settings: ScanningSettings = ScanningSettings(), path: String = resources): BlinkCardScanningSession {
        val queue = newSingleThreadContext("test-processing").also { queues += it }
        return runBlocking {
            BlinkCardScanningSession.create(BlinkCardSessionSettings(scanningSettings = settings), queue, path, "test-user")
        }.also { sessions += it }
    }

    fun closeAll() {
        sessions.forEach { it.close() }
        queues.forEach { it.close() }
    }
}

@RunWith(RobolectricTestRunner::class)
class BlinkCardScanningSessionTest {
    private val sessions = SessionOpener()
    /**
     * One card frame shared by the tests of an instance and closed in tearDown.
     */
    private val cardFrame = InputImage.createFromBitmap(frameBitmap(VALID_NUMBER))

    @After
    fun tearDown() {
        cardFrame.close()
        sessions.closeAll()
    }

    @Test
    fun createsSessionOnlyWithResourcesFolder() {
        assertTrue(sessions.open().sessionNumber > 0)
        val missing = File(sessions.resources, "missing-resources").path
        val error = assertThrows(SdkInitializationException::class.java) { sessions.open(path = missing) }
        // The message names the folder path followed by MissingFile.
        assertEquals("Failed to load required resource files:\n$missing MissingFile\n", error.message)
    }

    @Test
    fun processesSideOneThenSideTwo(): Unit = runBlocking {
        val session = sessions.open()
        val blank = InputImage.createFromBitmap(frameBitmap(null))
        // A frame without a card fails detection and leaves the side in progress.
        val none = session.process(blank).getOrThrow()
        blank.close()
        assertEquals(ProcessingStatus.DetectionFailed, none.inputImageAnalysisResult.processingStatus)
        assertEquals(DetectionStatus.Failed, none.inputImageAnalysisResult.detectionStatus)
        assertNull(none.inputImageAnalysisResult.cardLocation)
        assertEquals(ScanningStatus.ScanningSideInProgress, none.resultCompleteness.scanningStatus)

        val box = Quadrilateral(Point(40, 30), Point(360, 30), Point(360, 230), Point(40, 230))
        val expected = listOf(
            listOf(ProcessingStatus.AwaitingOtherSide, ScanningSide.First, ScanningStatus.SideScanned),
            listOf(ProcessingStatus.Success, ScanningSide.Second, ScanningStatus.CardScanned),
        )
        // The same frame serves both sides: the first call finishes side one and awaits the other,
        // and the second finishes the card.
        for (statuses in expected) {
            val result = session.process(cardFrame).getOrThrow()
            val analysis = result.inputImageAnalysisResult
            assertEquals(statuses, listOf(analysis.processingStatus, analysis.scanningSide, result.resultCompleteness.scanningStatus))
            assertEquals(DetectionStatus.Success, analysis.detectionStatus)
            assertEquals(box, analysis.cardLocation)
        }
        // Processing after the card is scanned does not throw; the failure comes back inside the
        // Result.
        assertTrue(session.process(cardFrame).exceptionOrNull() is ScanAlreadyCompletedException)
    }

    @Test
    fun readsTheCardOnce(): Unit = runBlocking {
        val session = sessions.open(ScanningSettings(
            croppedImageSettings = CroppedImageSettings(returnCardImage = true),
            anonymizationSettings = AnonymizationSettings(
                CardNumberAnonymizationSettings(AnonymizationMode.ResultFieldsOnly, 2u, 4u)
            ),
        ))
        // Scans side one; its result is not needed.
        session.process(cardFrame)
        val completeness = session.process(cardFrame).getOrThrow().resultCompleteness
        assertEquals(FieldExtractionStatus.Extracted, completeness.cardNumberExtractionStatus)
        assertEquals(FieldExtractionStatus.NotPresent, completeness.cvvExtractionStatus)
        assertEquals(ImageExtractionStatus.Extracted, completeness.cardImageExtractionStatus)

        val result = session.getResult()
        val account = result.cardAccounts.single()
        assertEquals("45**********6467", account.cardNumber)
        assertTrue(account.cardNumberValid)
        // The prefix is the first six digits, unmasked with these settings.
        assertEquals("453914", account.cardNumberPrefix)
        // Each of the four must be null for the chain to end in null; the frame encodes none of
        // them.
        assertNull(account.cvv ?: account.expiryDate ?: result.iban ?: result.cardholderName)
        for (side in listOf(result.firstSideResult!!, result.secondSideResult!!)) {
            val bitmap = side.cardImage!!.bitmap
            // The image is cropped to the 320 by 200 card box. Its top-left cell holds digit 4,
            // giving grey(100), its top-right cell holds 7, giving grey(175), and its bottom-left
            // is white.
            assertEquals(listOf(320, 200), listOf(bitmap.width, bitmap.height))
            assertEquals(listOf(grey(100), grey(175), grey(255)), listOf(bitmap.getPixel(0, 0), bitmap.getPixel(319, 0), bitmap.getPixel(0, 199)))
            assertEquals(CheckResult.Pass, side.cardLivenessCheckResult.cardHeldInHandCheckResult)
        }
        // Once the result is retrieved, processing fails and restart is refused.
        assertTrue(session.process(cardFrame).exceptionOrNull() is ResultRetrievedException)
        assertFalse(session.restartSession())
    }

    @Test
    fun restartsCancelsAndCloses(): Unit = runBlocking {
        val session = sessions.open()
        session.process(cardFrame)
        // Cancelling after side one makes the next process report Cancelled and NotScanned.
        session.cancelActiveProcess()
        val cancelled = session.process(cardFrame).getOrThrow()
        assertEquals(ScanningStatus.Cancelled, cancelled.resultCompleteness.scanningStatus)
        assertEquals(ProcessingStatus.NotScanned, cancelled.inputImageAnalysisResult.processingStatus)

        // Restart is allowed after a cancel and starts again at side one; once both sides are
        // scanned, it returns false.
        assertTrue(session.restartSession())
        assertEquals(ScanningSide.First, session.process(cardFrame).getOrThrow().inputImageAnalysisResult.scanningSide)
        session.process(cardFrame)
        assertFalse(session.restartSession())

        // A second close is allowed. After close, process returns a failed Result, restart returns
        // false and getResult throws.
        session.close()
        session.close()
        assertTrue(session.process(cardFrame).exceptionOrNull() is IllegalStateException)
        assertFalse(session.restartSession())
        assertThrows(IllegalStateException::class.java) { runBlocking { session.getResult() } }
    }

    @Test
    fun callsQueuedBehindCloseFindTheSessionClosed(): Unit = runBlocking {
        // Each call passes its open check, then waits on the queue behind a close() queued first.
        suspend fun behindClose(call: suspend (BlinkCardScanningSession) -> Any): Any {
            // One worker thread, whose queue field lets the test count the tasks waiting behind
            // it.
            val queue = ScheduledThreadPoolExecutor(1)
            val session = BlinkCardScanningSession.create(BlinkCardSessionSettings(), queue.asCoroutineDispatcher(), sessions.resources, "test-user")
            val (started, gate) = CountDownLatch(1) to CountDownLatch(1)
            // Blocks the only worker until the gate opens; waiting on started ensures later tasks
            // queue behind it.
            queue.execute { started.countDown(); gate.await() }
            started.await()
            // close runs on its own thread because it waits for its queued task, which cannot
            // start before the gate opens.
            val closer = thread { session.close() }
            while (queue.queue.size < 1) Thread.sleep(5)
            // Captures either the call's return value or what it threw.
            val pending = async(Dispatchers.IO) { runCatching { call(session) }.getOrElse { it } }
            while (queue.queue.size < 2) Thread.sleep(5)
            // Releases the worker: the close task runs first, then the call's task finds the
            // session closed.
            gate.countDown()
            closer.join()
            return pending.await().also { queue.shutdown() }
        }

        // process reports through a Result, restart through false, and getResult by throwing.
        assertTrue((behindClose { it.process(cardFrame) } as Result<*>).exceptionOrNull() is IllegalStateException)
        assertEquals(false, behindClose { it.restartSession() })
        assertTrue(behindClose { it.getResult() } is IllegalStateException)
    }

    @Test
    fun cancelFromAnotherThreadRacesCloseSafely() {
        // A cancel that passed its open check must not reach the native engine with the handle
        // that closing terminated.
        repeat(200) {
            val session = sessions.open()
            val stop = AtomicBoolean(false)
            // Calls cancel in a loop until stopped, so some call overlaps the close.
            val canceller = thread { while (!stop.get()) session.cancelActiveProcess() }
            // Gives the canceller time to start before close.
            Thread.sleep(1)
            session.close()
            stop.set(true)
            canceller.join()
        }
    }

    @Test
    fun numberIsMaskedAndLuhnChecked(): Unit = runBlocking {
        // Processes one frame twice to cover both sides, then returns the last process result and
        // the final result.
        suspend fun scan(number: String, settings: ScanningSettings): Pair<BlinkCardProcessResult, BlinkCardScanningResult> {
            val session = sessions.open(settings)
            val frame = InputImage.createFromBitmap(frameBitmap(number))
            session.process(frame)
            val processResult = session.process(frame).getOrThrow()
            frame.close()
            return processResult to session.getResult()
        }

        // With default settings, a number that fails the Luhn check is not extracted, and no
        // account is reported.
        val (refused, none) = scan(INVALID_NUMBER, ScanningSettings())
        assertEquals(FieldExtractionStatus.NotExtracted, refused.resultCompleteness.cardNumberExtractionStatus)
        assertTrue(none.cardAccounts.isEmpty())

        val invalid = scan(INVALID_NUMBER, ScanningSettings(
            extractionSettings = ExtractionSettings(extractInvalidCardNumber = true),
            anonymizationSettings = AnonymizationSettings(
                CardNumberAnonymizationSettings(AnonymizationMode.FullResult, suffixDigitsVisible = 4u),
                cardNumberPrefixAnonymizationMode = AnonymizationMode.ResultFieldsOnly,
            ),
        )).second.cardAccounts.single()
        // extractInvalidCardNumber keeps the number but marks it invalid. FullResult with 4
        // trailing digits shows 12 masks and 6468, and ResultFieldsOnly on the prefix masks all
        // six of its digits.
        assertEquals(listOf("************6468", false, "******"), listOf(invalid.cardNumber, invalid.cardNumberValid, invalid.cardNumberPrefix))

        // ImageOnly leaves the fields whole; turned-off extraction and checks are reported as such.
        val (process, plain) = scan(VALID_NUMBER, ScanningSettings(
            extractionSettings = ExtractionSettings(false, false, false, false),
            livenessSettings = LivenessSettings(enableCardHeldInHandCheck = false, screenCheckStrictnessLevel = StrictnessLevel.Disabled),
            anonymizationSettings = AnonymizationSettings(CardNumberAnonymizationSettings(AnonymizationMode.ImageOnly)),
        ))
        assertEquals(VALID_NUMBER, plain.cardAccounts.single().cardNumber)
        val completeness = process.resultCompleteness
        // The four false flags of ExtractionSettings leave these four fields NotRequested.
        assertEquals(
            List(4) { FieldExtractionStatus.NotRequested },
            listOf(completeness.expiryDateExtractionStatus, completeness.cardholderNameExtractionStatus, completeness.cvvExtractionStatus, completeness.ibanExtractionStatus),
        )
        // The default cropped image settings do not request the card image, so cardImage below is
        // null.
        assertEquals(ImageExtractionStatus.NotRequested, completeness.cardImageExtractionStatus)
        val liveness = plain.firstSideResult!!.cardLivenessCheckResult
        // With the screen check disabled and the held-in-hand check off, both are NotPerformed;
        // the photocopy check still runs and passes.
        assertEquals(listOf(CheckResult.NotPerformed, CheckResult.Pass, CheckResult.NotPerformed),
            listOf(liveness.screenCheckResult, liveness.photocopyCheckResult, liveness.cardHeldInHandCheckResult))
        assertNull(plain.firstSideResult!!.cardImage)
    }

    @Test
    fun ordinalsFollowTheEngineNumbering() {
        // Entries are pinned by name and order, so reordering them would break the numbering the
        // test name says they follow.
        assertEquals(listOf("Photo", "Video"), InputImageSource.entries.map { it.name })
        assertEquals(
            listOf("Failed", "Success", "CameraTooFar", "CameraTooClose", "CameraAngleTooSteep", "DocumentTooCloseToCameraEdge", "DocumentPartiallyVisible"),
            DetectionStatus.entries.map { it.name },
        )
    }
}
