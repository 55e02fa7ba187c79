/*
 * Runs the scanning screen for box aggregation and special sessions. CameraX frames are decoded by
 * ZXing on one worker thread, and each code found comes back on the UI thread into scan().
 * Depending on purpose and the open box, scan() opens a box from an SSCC, adds a package to the
 * aggregation, or collects codes for a special session. Every change ends in refresh(), which
 * gates frames, redraws status and menu, and has save() store a JSON snapshot only when it differs
 * from the last one, so onCreate can resume it. Menu rows go through onMenu to dialogs whose
 * changes run inside attempt(). Export reads stored snapshots and either shares files or parks
 * them in pendingSave until the document picker returns.
 */
package ru.rallanor.matrixsweep

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import java.io.File
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** Main screen: camera preview, scan status and the job menu, all built in code. */
class MainActivity : Activity(), LifecycleOwner {
    /**
     * Activity supplies no lifecycle of its own, so this registry is driven by hand in the
     * callbacks below; bindToLifecycle(this, …) starts and stops the camera by these states.
     */
    private val registry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = registry

    /**
     * Stays null until the camera provider is ready in startCamera, and for good if permission is
     * refused.
     */
    internal var camera: Camera? = null
    internal lateinit var zoomLabel: TextView
    internal val muted = Color.rgb(110, 122, 134)

    /** Reads, deletes and frame decoding run here; results come back on the UI thread. */
    internal val worker: ExecutorService = Executors.newSingleThreadExecutor()
    internal lateinit var history: SessionHistory
    /**
     * Lazy because getSharedPreferences needs the context attached after construction, before
     * onCreate.
     */
    private val preferences by lazy { getSharedPreferences("matrixsweep", Context.MODE_PRIVATE) }
    /**
     * Created once and kept under "installation_id", so it is the same on every launch; shown in
     * About and given to each SessionIdentity.
     */
    private lateinit var installationId: String
    /**
     * trim drops the stray space when one of the two Build fields is empty.
     */
    private val deviceName = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    /**
     * Replaced whole by begin or restore when another session becomes current.
     */
    internal var session = AggregationSession(ScanSession())
    /**
     * Rebuilt with session in begin and restore, so its id names the current session.
     */
    internal lateinit var identity: SessionIdentity

    /** Set while the current session is a special one; its codes are then in specialCodes. */
    internal var purpose: SpecialPurpose? = null
    internal var specialCodes = ScanSession()
    /**
     * Set only by the finish row and by restore; begin clears it.
     */
    private var specialCompleted = false

    /**
     * The last snapshot written or restored; save compares against it to skip unchanged writes.
     */
    private var lastSaved: JSONObject? = null
    private var lastCode = ""
    private var message = ""

    /**
     * Volatile because analyze reads it on the worker thread while refresh writes it on the UI
     * thread.
     */
    @Volatile private var scanning = false
    /**
     * Export files and the session ids to mark "saved" once the picker returns a destination.
     */
    private var pendingSave: Pair<List<File>, List<String>>? = null

    private lateinit var status: TextView
    private lateinit var previewView: PreviewView
    private lateinit var menu: ListView
    /**
     * One reader serves every frame; frames reach it only from the single worker thread, and
     * analyze resets it after each attempt. The hints limit decoding to Data Matrix and Code 128.
     */
    private val reader = MultiFormatReader().apply {
        setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.DATA_MATRIX, BarcodeFormat.CODE_128)))
    }

    internal val completed: Boolean get() = if (purpose != null) specialCompleted else session.completed

    internal val actions: ScanActions
        get() {
            // In a special session the aggregation's own actions are ignored and flags come only
            // from the code count and completion; the first, seventh and eighth are always false
            // here.
            if (purpose == null) return session.actions
            val codes = specialCodes.size
            return ScanActions(
                false,
                !specialCompleted && codes > 0,
                specialCompleted,
                codes > 0,
                !specialCompleted,
                !specialCompleted && codes > 0,
                false,
                false
            )
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // CREATED is set before the camera is bound, so binding does not start it until onResume.
        registry.currentState = Lifecycle.State.CREATED
        installationId = preferences.getString("installation_id", null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString("installation_id", it).apply() }
        history = SessionHistory(File(filesDir, "history"))
        // Needs installationId, so it must follow the line that loads or creates it.
        identity = newIdentity()
        // A save still waiting on the picker when the device turned comes back here, before its
        // result arrives.
        savedInstanceState?.getStringArrayList("pending_files")?.let { paths ->
            pendingSave = paths.map(::File) to savedInstanceState.getStringArrayList("pending_ids").orEmpty()
        }
        // A read failure leaves the fresh session; a completed session is not reopened; a restore
        // failure is only shown as the message.
        preferences.getString("current_session", null)?.let { id ->
            runCatching { history.read(id) }.getOrNull()
                ?.takeUnless { it.optBoolean("session_completed") }
                ?.let { saved -> runCatching { restore(saved) }.onFailure { message = it.message.orEmpty() } }
        }
        // Builds the views that startCamera and refresh use, so it must come before both.
        setContentView(screen())
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            // The answer arrives in onRequestPermissionsResult.
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
        }
        // Sets the frame gate and first status; save does nothing for a session that has not
        // started.
        refresh()
    }

    override fun onResume() {
        super.onResume()
        // Moving from CREATED to RESUMED passes through STARTED, so the bound camera starts here;
        // onStop drops back and stops it.
        registry.currentState = Lifecycle.State.RESUMED
    }

    override fun onStop() {
        registry.currentState = Lifecycle.State.CREATED
        super.onStop()
    }

    /** A save waiting for the document picker outlives the activity, which a turn of the device recreates. */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        pendingSave?.let { (files, ids) ->
            outState.putStringArrayList("pending_files", ArrayList(files.map(File::getPath)))
            outState.putStringArrayList("pending_ids", ArrayList(ids))
        }
    }

    override fun onDestroy() {
        registry.currentState = Lifecycle.State.DESTROYED
        // Tasks already queued still run; no new ones are taken.
        worker.shutdown()
        super.onDestroy()
    }

    /**
     * Preview and menu share the height left by the other rows in a 2:3 ratio.
     */
    private fun screen() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Color.rgb(28, 43, 59))
        setPadding(16, 16, 16, 16)
        // The about dialog opens only on a double tap, through AboutTitleView.
        addView(AboutTitleView(context).apply {
            text = "DMatrixSweep"
            tag = "title"
            textSize = 20f
            setTextColor(Color.WHITE)
            setOnClickListener { showAbout() }
        })
        previewView = PreviewView(context).apply { tag = "preview" }
        addView(previewView, LinearLayout.LayoutParams(MATCH_PARENT, 0, 2f))
        val zoom = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        zoom.addView(SeekBar(context).apply {
            tag = "zoom"
            max = 100
            setOnSeekBarChangeListener(StartCameraSeekListener(this@MainActivity))
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        zoomLabel = TextView(context).apply {
            // Matches no zoom, before the seek bar moves.
            text = "1.0×"
            setTextColor(Color.WHITE)
        }
        zoom.addView(zoomLabel)
        addView(zoom)
        status = TextView(context).apply {
            tag = "status"
            setTextColor(Color.WHITE)
        }
        addView(status)
        menu = ListView(context).apply {
            tag = "menu"
            adapter = JobMenuAdapter(this@MainActivity, MENU)
            setOnItemClickListener { _, _, position, _ -> onMenu(position) }
        }
        addView(menu, LinearLayout.LayoutParams(MATCH_PARENT, 0, 3f))
    }

    /** Status, menu rows and the frame gate follow the session after every change, which is then stored. */
    internal fun refresh() {
        // analyze drops every frame while this is false.
        scanning = actions.canScanCodes
        status.text = statusText()
        (menu.adapter as JobMenuAdapter).notifyDataSetChanged()
        // A save failure is appended to the status, not thrown, so the change stays in memory.
        runCatching { save() }.onFailure { status.append("\n${it.message}") }
    }

    private fun statusText(): String {
        val lines = mutableListOf<String>()
        val special = purpose
        if (special != null) {
            lines += "Специальная сессия: ${special.label} (552/${special.withdrawalType})"
            lines += if (specialCompleted) "Сессия завершена" else "Сканируйте упаковки"
            lines += "Кодов: ${specialCodes.size}"
        } else {
            // getValue throws for any phase without an entry in PHASES.
            lines += PHASES.getValue(session.phase)
            // Box lines appear only while a box is open.
            session.activeSscc?.let { sscc ->
                lines += "Короб: $sscc"
                // E.g. second of three layers with four codes of ten: "Слой 2 из 3: 4 / 10".
                lines += "Слой ${session.layerNumber} из ${session.layerCount}: " +
                    "${session.currentLayerSize} / ${session.layerCapacity}"
                lines += "В коробе: ${session.current.size} / ${session.capacity}"
            }
            lines += "Всего упаковок: ${session.total} • закрытых коробов: ${session.boxes.size}"
        }
        if (lastCode.isNotEmpty()) lines += "Последний код: $lastCode"
        if (message.isNotEmpty()) lines += message
        return lines.joinToString("\n")
    }

    /** Scan entry: one decoded code, from the camera's analyzer or any other reader. */
    internal fun scan(format: String, bytes: ByteArray, text: String) {
        // The timestamp is taken on arrival on the UI thread, not at frame capture.
        val record = ScanRecord(format, bytes, text, System.currentTimeMillis())
        message = try {
            val special = purpose
            when {
                special != null -> {
                    if (specialCompleted) throw IllegalArgumentException("Сессия завершена. Начните новую сессию")
                    // Used only as a check: any code that sgtin rejects is refused as not a
                    // package code.
                    AggregationSession.sgtin(bytes) ?: throw IllegalArgumentException("Нужен код потребительской упаковки")
                    if (specialCodes.add(record)) "Упаковка добавлена" else "Повтор: код уже считан"
                }
                // With no open box, any code is taken as the box's SSCC; when normalizeSscc
                // returns null the raw text is used.
                session.activeSscc == null -> {
                    session.startBox(AggregationSession.normalizeSscc(text) ?: text)
                    "Короб открыт"
                }
                // A false from add is reported as a repeat.
                session.add(record) -> "Упаковка добавлена"
                else -> "Повтор: код уже считан"
            }.also { lastCode = record.displayText }
        } catch (error: IllegalArgumentException) {
            // Only IllegalArgumentException becomes the message, and then lastCode keeps its
            // previous value.
            error.message.orEmpty()
        }
        refresh()
    }

    /** Runs a session change; a refusal's message is shown and nothing else changes. */
    private fun attempt(done: String, change: () -> Unit) {
        message = try {
            change()
            done
        } catch (error: RuntimeException) {
            error.message ?: error.toString()
        }
        refresh()
    }

    private fun onMenu(position: Int) {
        // The guard repeats the row's enabled rule, so a click on a disabled row does nothing.
        if (!jobMenuItemEnabled(this, position)) return
        when (position) {
            // Row 0 closes the box when it can, otherwise cancels the empty box.
            0 -> if (session.canClose) {
                attempt("Короб закрыт") { session.closeBox(System.currentTimeMillis()) }
            } else {
                attempt("Пустой короб отменён") { session.cancelEmptyBox() }
            }
            1 -> if (purpose != null) {
                attempt("Последний код удалён") { specialCodes.removeLast() }
            } else {
                // The choice index follows CORRECTIONS: 0 undoes, 1 restarts the layer, any other
                // restarts the box.
                choose("Исправить короб", CORRECTIONS.map { it.first }) { choice ->
                    attempt(CORRECTIONS[choice].second) {
                        when (choice) {
                            0 -> session.undo()
                            1 -> session.restartLayer()
                            else -> session.restartBox()
                        }
                    }
                }
            }
            // Export reads from history, so it gets the session as last stored.
            2 -> exportDialog(listOf(identity.id))
            // Shows the in-memory state, not the stored one.
            3 -> historyUi().showContents(snapshot())
            4 -> attempt("Слой закрыт") { session.closeLayer() }
            5 -> attempt("Начат следующий слой") { session.startNextLayer() }
            6 -> AlertDialog.Builder(this)
                .setTitle("Завершить сессию?")
                .setMessage("После завершения сессию нельзя изменить")
                .setPositiveButton("Завершить") { _, _ ->
                    attempt("Сессия завершена") {
                        // A special session is finished by its flag alone.
                        if (purpose != null) specialCompleted = true else session.finishSession(System.currentTimeMillis())
                    }
                }
                .setNegativeButton("Отмена", null)
                .show()
            7 -> settingsDialog(null)
            // The chosen file comes back in onActivityResult as REQUEST_JOB.
            8 -> startActivityForResult(
                Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/json"),
                REQUEST_JOB
            )
            // The current aggregation is passed back in unchanged; purpose and a new random id
            // switch the screen to special mode.
            9 -> choose("Специальная сессия", SpecialPurposes.all.map { it.label }) { choice ->
                begin(session, SpecialPurposes.all[choice])
                // begin does not touch message, so it is set here.
                message = "Сканируйте упаковки"
                refresh()
            }
            10 -> operatorDialog()
            11 -> historyUi().show()
        }
    }

    /**
     * then receives the index of the chosen item.
     */
    private fun choose(title: String, items: List<String>, then: (Int) -> Unit) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setItems(items.toTypedArray()) { _, choice -> then(choice) }
            .setNegativeButton("Отмена", null)
            .show()
    }

    private fun input(hint: String, value: String, name: String, type: Int) = EditText(this).apply {
        this.hint = hint
        tag = name
        inputType = type
        setText(value)
    }

    /** New aggregation (job == null), or the layers of a freshly loaded job. */
    private fun settingsDialog(job: AggregationJob?) {
        val number = InputType.TYPE_CLASS_NUMBER
        // A job's capacity fills the field and cannot be edited; a new aggregation starts from the
        // current capacity.
        val capacity = input("Пачек в коробе", (job?.capacity ?: session.capacity).toString(), "capacity", number)
        capacity.isEnabled = job == null
        val layers = input("Слоёв в коробе", "1", "layers", number)
        val name = input("Название сессии (необязательно)", "", "session_name", InputType.TYPE_CLASS_TEXT)
        val summary = TextView(this).apply { tag = "layer_summary" }
        // The watcher recomputes the summary as either field changes; the next call fills it once
        // before any typing.
        val watcher = SessionSettingsWatcher(capacity, layers, summary)
        capacity.addTextChangedListener(watcher)
        layers.addTextChangedListener(watcher)
        sessionSettingsUpdateLayerSummary(capacity, layers, summary)
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 8, 32, 8)
            listOf(capacity, layers, summary, name).forEach(::addView)
        }
        AlertDialog.Builder(this)
            .setTitle(if (job == null) "Новая группировка" else "Задание: ${job.name}")
            .setView(body)
            .setPositiveButton("Начать") { _, _ ->
                attempt(if (job == null) "Новая группировка" else "Задание загружено") {
                    // A blank or non-numeric field gives 0, which the layout rules refuse inside
                    // attempt.
                    val boxSize = capacity.number()
                    val layerCount = layers.number()
                    // startStandalone runs before begin, so a refused layout leaves the old
                    // identity current.
                    if (job == null) {
                        session.startStandalone(boxSize, layerCount)
                        begin(session)
                    } else {
                        // loadJob has already made this session current, so only the layout is
                        // set.
                        session.configureLayout(boxSize, layerCount)
                    }
                    identity.title = name.text.toString().trim()
                }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    private fun loadJob(uri: Uri) {
        attempt("Задание загружено") {
            val job = try {
                // A missing stream, read error or bad JSON all become one IllegalArgumentException
                // with the cause's message.
                val text = contentResolver.openInputStream(uri)!!.use { it.readBytes().toString(Charsets.UTF_8) }
                parseJob(JSONObject(text))
            } catch (error: Exception) {
                throw IllegalArgumentException("Не удалось прочитать задание: ${error.message}")
            }
            // A fresh session is loaded and made current before the dialog, so cancelling it keeps
            // the job with the layout that load set.
            val loaded = AggregationSession(ScanSession())
            loaded.load(job)
            begin(loaded).apply {
                jobName = job.name
                series = job.series
                product = job.product
            }
            settingsDialog(job)
        }
    }

    private fun operatorDialog() {
        // The success text uses the same normalization before changeOperator runs; a refusal's
        // message replaces it.
        val name = input("ФИО оператора", identity.operatorName, "operator", InputType.TYPE_CLASS_TEXT)
        AlertDialog.Builder(this)
            .setTitle("Сменить оператора")
            .setView(name)
            .setPositiveButton("Сохранить") { _, _ ->
                attempt("Оператор: ${SessionIdentity.normalizeOperator(name.text.toString())}") {
                    identity.changeOperator(name.text.toString())
                }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    private fun showAbout() {
        AlertDialog.Builder(this)
            .setTitle("О приложении")
            .setMessage(
                "DMatrixSweep\nВерсия ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})\n" +
                    "ID установки: $installationId"
            )
            .setPositiveButton("Закрыть", null)
            .show()
    }

    /**
     * Defaults to the aggregation's own session id.
     */
    private fun newIdentity(id: String = session.sessionId) = SessionIdentity(id, installationId, deviceName)

    /** Makes a new, not yet stored session current: an aggregation, or a special one for purpose. */
    private fun begin(aggregation: AggregationSession, special: SpecialPurpose? = null): SessionIdentity {
        // Read before identity is replaced, so the operator carries over.
        val operator = identity.operatorName
        session = aggregation
        purpose = special
        specialCodes = ScanSession()
        specialCompleted = false
        // Special sessions get a random id; an aggregation keeps its own sessionId.
        identity = newIdentity(if (special == null) aggregation.sessionId else UUID.randomUUID().toString())
        // The operator at the phone stays with the next session.
        if (operator.isNotEmpty()) identity.changeOperator(operator)
        // Cleared so the new session's first change is always written.
        lastSaved = null
        lastCode = ""
        return identity
    }

    /**
     * Built anew each time; continuing restores through attempt, and deletes run on the worker.
     */
    private fun historyUi() = SessionHistoryUi(
        this,
        history,
        worker,
        { payload -> attempt("Сессия продолжена") { restore(payload) } },
        ::exportDialog,
        { ids, done ->
            worker.execute {
                // forEach stops at the first failing id; its message replaces the count.
                val failure = runCatching { ids.forEach(history::delete) }.exceptionOrNull()
                runOnUiThread {
                    // If the current session was deleted, an empty one replaces it; save skips it
                    // until it starts, so the entry is not written back.
                    if (identity.id in ids) begin(AggregationSession(ScanSession()))
                    message = failure?.message ?: "Удалено сессий: ${ids.size}"
                    refresh()
                    done()
                }
            }
        }
    )

    // ---- Export -------------------------------------------------------------------------------

    private fun exportDialog(ids: List<String>) {
        // JSON and PDF start checked; the listener updates this array, which the buttons read when
        // pressed.
        val checked = booleanArrayOf(true, true, false)
        AlertDialog.Builder(this)
            .setTitle("Выгрузка")
            .setMultiChoiceItems(arrayOf("JSON", "PDF", "Подробный PDF"), checked) { _, which, value ->
                checked[which] = value
            }
            .setPositiveButton("Поделиться") { _, _ -> export(ids, checked, share = true) }
            .setNeutralButton("Сохранить") { _, _ -> export(ids, checked, share = false) }
            .setNegativeButton("Отмена", null)
            .show()
    }

    /**
     * For each id the stored snapshot is built as JSON and/or PDF, plus a separate detailed PDF
     * build when the third box is checked; all files go to cacheDir.
     */
    private fun export(ids: List<String>, formats: BooleanArray, share: Boolean) {
        message = try {
            val files = ids.flatMap { id ->
                val data = history.read(id)
                SessionExport.build(data, formats[0], formats[1], false) +
                    if (formats[2]) SessionExport.build(data, false, true, true) else emptyList()
            }.map { ExportFiles.create(cacheDir, it.name, it.bytes) }
            // With no format checked no files are made, and this message is shown.
            require(files.isNotEmpty()) { "Выберите формат выгрузки" }
            if (share) {
                startActivity(Intent.createChooser(ExportSharing.intent(this, files), "Выгрузка"))
                // Marked as soon as the chooser starts.
                ids.forEach { history.markExported(it, "shared") }
                "Передано файлов: ${files.size}"
            } else {
                // Set before the picker opens, so the result can find the files.
                pendingSave = files to ids
                // One file is saved as itself, with its own type and name; several go into one
                // zip.
                val single = files.singleOrNull()
                startActivityForResult(
                    Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType(single?.let { ExportSharing.intent(this, files).type } ?: "application/zip")
                        .putExtra(Intent.EXTRA_TITLE, single?.name ?: "DMatrixSweep_${System.currentTimeMillis()}.zip"),
                    REQUEST_SAVE
                )
                "Выберите, куда сохранить"
            }
        } catch (error: Exception) {
            error.message ?: "Не удалось выгрузить"
        }
        refresh()
    }

    private fun saveExport(uri: Uri) {
        // Returns when nothing is pending, as after a second result.
        val (files, ids) = pendingSave ?: return
        // Cleared first, so a failed write does not leave a stale save.
        pendingSave = null
        message = try {
            contentResolver.openOutputStream(uri)!!.use { output ->
                files.singleOrNull()?.inputStream()?.use { it.copyTo(output) } ?: SessionExport.zipFiles(files, output)
            }
            // Marked only after the write succeeded.
            ids.forEach { history.markExported(it, "saved") }
            "Сохранено"
        } catch (error: Exception) {
            error.message ?: "Не удалось сохранить"
        }
        refresh()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        if (resultCode != RESULT_OK || uri == null) {
            // A cancelled save drops its files; a cancelled job pick changes nothing.
            if (requestCode == REQUEST_SAVE) pendingSave = null
            return
        }
        when (requestCode) {
            REQUEST_JOB -> loadJob(uri)
            REQUEST_SAVE -> saveExport(uri)
        }
    }

    // ---- Camera -------------------------------------------------------------------------------

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != REQUEST_CAMERA) return
        // Only one permission was asked for, so only the first result counts.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            message = "Нет доступа к камере: разрешите его в настройках"
            refresh()
        }
    }

    private fun startCamera() {
        val future = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor once the provider is ready.
        future.addListener({
            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(previewView.surfaceProvider)
            // The default analysis keeps only the latest frame; the analyzer shares the worker, so
            // reads and deletes queue with frames.
            val analysis = ImageAnalysis.Builder().build()
            analysis.setAnalyzer(worker, ::analyze)
            camera = future.get().bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
        }, mainExecutor)
    }

    /** Decodes the luminance plane on the worker; frames are dropped while scanning is off. */
    private fun analyze(image: ImageProxy) {
        // use closes the image on every return, which CameraX needs before it delivers the next
        // frame.
        image.use {
            if (!scanning) return
            val plane = image.planes[0]
            // The whole Y plane is copied; rowStride serves as data width so padded rows are
            // skipped by the crop to width × height.
            val data = ByteArray(plane.buffer.remaining()).also { plane.buffer.get(it) }
            val source = PlanarYUVLuminanceSource(data, plane.rowStride, image.height, 0, 0, image.width, image.height, false)
            val result = try {
                reader.decodeWithState(BinaryBitmap(HybridBinarizer(source)))
            } catch (error: ReaderException) {
                return
            } finally {
                // reset runs in finally so the next frame starts from clean state.
                reader.reset()
            }
            // ZXing decodes bytes as ISO-8859-1 unless told otherwise, so this gives them back.
            val bytes = result.text.toByteArray(Charsets.ISO_8859_1)
            // scanning is checked again, since it may turn off between decode and this post.
            runOnUiThread { if (scanning) scan(result.barcodeFormat.name, bytes, result.text) }
        }
    }

    // ---- Snapshots ----------------------------------------------------------------------------

    internal fun snapshot(): JSONObject {
        // The id comes first; the rest depends on the session kind.
        val data = JSONObject().put("scan_session_id", identity.id)
        val special = purpose
        if (special != null) {
            return data.put("session_kind", "special")
                .put("session_completed", specialCompleted)
                .put("purpose", special.key)
                .put("withdrawal_type", special.withdrawalType)
                .put("codes", codesJson(specialCodes.records))
        }
        data.put("session_kind", "aggregation")
            .put("session_completed", session.completed)
            .put("job_id", session.job?.id ?: JSONObject.NULL)
            .put("box_capacity", session.capacity)
            .put("layer_count", session.layerCount)
            .put("started", session.started)
            .put("boxes", JSONArray(session.boxes.map { box ->
                JSONObject().put("sscc", box.sscc)
                    .put("codes", codesJson(box.codes))
                    .put("closed_at_ms", box.closedAt)
                    .put("partial", box.partial)
            }))
        // The whole job is stored so restore can reload it without the file.
        session.job?.let { data.put("job", jobJson(it)) }
        // Present only while a box is open.
        session.activeSscc?.let { sscc ->
            data.put("active_box", JSONObject().put("sscc", sscc)
                .put("codes", codesJson(session.current.records))
                .put("closed_layers", session.closedLayerCount)
                .put("awaiting_next_layer", session.awaitingNextLayer)
                .put("overflowed", session.overflowed))
        }
        return data
    }

    /** Stores the session when it changed; one that has scanned nothing is not stored. */
    private fun save() {
        // A special session is skipped while it has no codes and was never stored; an aggregation
        // is skipped until it has started.
        if (if (purpose != null) specialCodes.size == 0 && lastSaved == null else !session.started) return
        val data = SessionSnapshots.annotate(snapshot(), identity)
        // An equivalent snapshot means nothing changed, so neither touch nor a write happens.
        if (lastSaved?.let { SessionSnapshots.equivalent(it, data) } == true) return
        // The identity is touched only after the comparison and annotated again, so the stored
        // data carries it.
        identity.touch(completed)
        SessionSnapshots.annotate(data, identity)
        history.save(data)
        lastSaved = data
        // Lets the next onCreate find this session.
        preferences.edit().putString("current_session", identity.id).apply()
    }

    /** Makes a stored snapshot the current session, through the session's own restore steps. */
    private fun restore(data: JSONObject) {
        // The identity is read first, so a bad snapshot fails before any field changes.
        val restoredIdentity = SessionSnapshots.identity(data, installationId, deviceName)
        if (data.optString("session_kind") == "special") {
            // Codes are rebuilt before any field is assigned.
            val codes = ScanSession().apply { restore(records(data.getJSONArray("codes"))) }
            purpose = SpecialPurposes.get(data.getString("purpose"))
            specialCodes = codes
            specialCompleted = data.optBoolean("session_completed")
        } else {
            val restored = AggregationSession(ScanSession())
            // The job is loaded before the layout is set, as in loadJob.
            data.optJSONObject("job")?.let { restored.load(parseJob(it)) }
            // Snapshots without layer_count count as one layer.
            restored.configureLayout(data.getInt("box_capacity"), data.optInt("layer_count", 1))
            val boxes = data.optJSONArray("boxes") ?: JSONArray()
            for (index in 0 until boxes.length()) {
                val box = boxes.getJSONObject(index)
                restored.restoreClosed(
                    AggregatedBox(
                        box.getString("sscc"),
                        records(box.getJSONArray("codes")),
                        box.optLong("closed_at_ms"),
                        box.optBoolean("partial")
                    )
                )
            }
            data.optJSONObject("active_box")?.let { active ->
                restored.restoreActiveBox(
                    active.getString("sscc"),
                    records(active.getJSONArray("codes")),
                    active.optInt("closed_layers"),
                    active.optBoolean("awaiting_next_layer"),
                    active.optBoolean("overflowed")
                )
            }
            // Identity and completion are applied after all box content.
            restored.restoreIdentity(restoredIdentity.id, data.optBoolean("started"))
            restored.restoreCompletion(data.optBoolean("session_completed"))
            session = restored
            purpose = null
        }
        identity = restoredIdentity
        // The restored data counts as stored, so an unchanged session is not written again.
        lastSaved = data
        lastCode = ""
        preferences.edit().putString("current_session", identity.id).apply()
    }

    /** Title whose double tap performs its click, which shows the about dialog. */
    class AboutTitleView(context: Context) : TextView(context) {
        private val taps = GestureDetector(context, AboutTitleViewTaps(this))

        /**
         * Every touch goes to the gesture detector.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean = taps.onTouchEvent(event)

        override fun performClick(): Boolean = super.performClick()
    }

    companion object {
        /**
         * Tell apart results arriving in onRequestPermissionsResult and onActivityResult.
         */
        private const val REQUEST_CAMERA = 1
        private const val REQUEST_JOB = 2
        private const val REQUEST_SAVE = 3

        /**
         * Row positions must match the numbers in onMenu and jobMenuItemEnabled.
         */
        private val MENU = arrayOf(
            "Закрыть короб",
            "Исправить короб",
            "Выгрузить",
            "Просмотреть короба",
            "Закрыть слой",
            "Начать следующий слой",
            "Завершить сессию",
            "Новая группировка…",
            "Загрузить задание…",
            "Специальная сессия…",
            "Сменить оператора…",
            "История сессий",
        )

        /**
         * Each pair is a row label and its success message; the order matches the when in onMenu.
         */
        private val CORRECTIONS = listOf(
            "Удалить последнюю упаковку" to "Последняя упаковка удалена",
            "Пересканировать текущий слой" to "Слой очищен: сканируйте его заново",
            "Пересканировать короб" to "Короб очищен: считайте SSCC заново",
        )

        /**
         * Needs an entry for each phase statusText may meet.
         */
        private val PHASES = mapOf(
            ScanPhase.BOX to "Считайте SSCC короба",
            ScanPhase.PACKAGING to "Сканируйте упаковки",
            ScanPhase.READY to "Слой собран",
            ScanPhase.LAYER_WAITING to "Слой закрыт: начните следующий слой",
            ScanPhase.OVERFLOW to "Превышено количество: пересканируйте слой",
            ScanPhase.FINISHED to "Сессия завершена",
        )

        /**
         * Bytes go as Base64, so non-text bytes survive JSON; records reads this shape back.
         */
        private fun codesJson(records: List<ScanRecord>) = JSONArray(records.map { record ->
            JSONObject().put("format", record.format)
                .put("bytes_base64", Base64.getEncoder().encodeToString(record.bytes))
                .put("text", record.text)
                .put("scanned_at_ms", record.timestamp)
        })

        /**
         * Format and bytes are required; missing text or time read as empty or 0.
         */
        private fun records(codes: JSONArray) = (0 until codes.length()).map { index ->
            val code = codes.getJSONObject(index)
            ScanRecord(
                code.getString("format"),
                Base64.getDecoder().decode(code.getString("bytes_base64")),
                code.optString("text"),
                code.optLong("scanned_at_ms")
            )
        }

        /**
         * A set, so duplicate entries in the file collapse.
         */
        private fun strings(array: JSONArray) = (0 until array.length()).map(array::getString).toSet()

        /** A job file, in the format the main accounting application writes. */
        internal fun parseJob(json: JSONObject) = AggregationJob(
            json.getString("job_id"),
            json.optString("name"),
            json.getInt("box_capacity"),
            strings(json.getJSONArray("ssccs")),
            strings(json.getJSONArray("sgtins")),
            json.optString("series"),
            json.optString("product_name")
        )

        /**
         * Writes the keys parseJob reads, so a stored job loads back the same way.
         */
        private fun jobJson(job: AggregationJob) = JSONObject()
            .put("job_id", job.id)
            .put("name", job.name)
            .put("box_capacity", job.capacity)
            .put("ssccs", JSONArray(job.ssccs.toList()))
            .put("sgtins", JSONArray(job.allowedSgtins.toList()))
            .put("series", job.series)
            .put("product_name", job.product)
    }
}

/** Which job menu rows work now, in the order of MainActivity's menu. */
internal fun jobMenuItemEnabled(activity: MainActivity, position: Int): Boolean {
    val actions = activity.actions
    return when (position) {
        0 -> actions.canFinishBox
        1 -> actions.canCorrectBox
        2 -> actions.canExportBoxes
        3 -> actions.canViewBoxes
        4 -> actions.canFinishLayer
        5 -> actions.canStartNextLayer
        6 -> actions.canFinishSession
        // Operator changes stop once the session is completed; rows 7, 8, 9 and 11 are always
        // enabled.
        10 -> !activity.completed
        else -> true
    }
}

/** Shows the codes per layer for the entered capacity and layers, or why they do not fit. */
internal fun sessionSettingsUpdateLayerSummary(input: EditText, layersInput: EditText, layerSummary: TextView) {
    val capacity = input.number()
    val layers = layersInput.number()
    layerSummary.text = try {
        // Throws for a layout that does not fit; e.g. capacity 12 and 3 layers shows three layers
        // of 4.
        AggregationSession.validateLayout(capacity, layers)
        "Слоёв: $layers, по ${capacity / layers} пачек в слое"
    } catch (error: IllegalArgumentException) {
        error.message
    }
}

/** The entered whole number; anything else counts as 0, which the layout rules refuse. */
private fun EditText.number(): Int = text.toString().trim().toIntOrNull() ?: 0
