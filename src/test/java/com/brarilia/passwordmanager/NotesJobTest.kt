package com.brarilia.passwordmanager

import android.app.Activity
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import androidx.work.WorkManager
import androidx.work.impl.constraints.trackers.Trackers
import com.brarilia.passwordmanager.services.BaseUploadWorker
import com.brarilia.common.backend.BackendEnvironment
import com.brarilia.passwordmanager.backend.AuthCallback
import com.brarilia.passwordmanager.backend.PMRequestHandler
import com.brarilia.passwordmanager.backend.models.PMAuthResponse
import app.crypto.keystore.CryptoHelper
import com.google.android.material.textfield.TextInputLayout
import org.junit.After
import stubs.server.S3Service
import stubs.server.HostTunnel
import java.net.URI
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.di.AppComponentHolder
import com.amazonaws.regions.RegionUtils
import com.brarilia.common.licensing.models.restful.License
import com.brarilia.passwordmanager.activities.ShareActivity
import com.brarilia.passwordmanager.data.filemanager.FileCryptorVault
import com.brarilia.passwordmanager.data.filemanager.FileRepository
import com.brarilia.passwordmanager.data.filemanager.FileResult
import com.brarilia.passwordmanager.data.filemanager.constants.PhotoSize
import com.brarilia.passwordmanager.data.vault.VaultHelper
import com.brarilia.passwordmanager.licensing.activities.ProLandingActivity
import com.brarilia.passwordmanager.main.MainActivity
import com.brarilia.passwordmanager.notes.NoteActivity
import com.brarilia.passwordmanager.notes.NoteListFragment
import com.brarilia.passwordmanager.notes.files.FileListActivity
import com.brarilia.passwordmanager.notes.files.fragments.AddAttachmentFragment
import com.brarilia.passwordmanager.utils.migration.MigrationStatus
import com.brarilia.passwordmanager.utils.migration.MigrationUtils
import com.google.gson.Gson
import com.lanretro.vault.VaultManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import com.brarilia.passwordmanager.utils.LockUtils
import profile.LocalUserProfile
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.StubServer
import java.io.File
import java.net.BindException
import java.time.Duration

/** Notes, attachments and content shared into the app. */
@RunWith(StartMain.Runner::class)
class NotesJobTest {

    private val session get() = AppComponentHolder.getSessionComponent()
    private fun vaultNotes() = VaultManager.getInstance().decryptVaultData().notes
    private fun vaultFiles() = VaultManager.getInstance().decryptVaultData().files

    private var tunnel: HostTunnel? = null
    /** The note and file screens a test opened, closed after it as the user leaves them: a later test's closed vault is then not read to lay out their file rows. */
    private val screens = mutableListOf<ActivityController<out Activity>>()

    @After
    fun closeTunnel() {
        screens.forEach { it.pause().stop().destroy() }
        tunnel?.close()
    }

    private fun <T : Activity> open(type: Class<T>): T = Robolectric.buildActivity(type, started(type)).setup().also { screens += it }.get()

    /**
     * A signed-in user set up as the lock screen does it: keys made from the master password (no
     * file key, as an account from before file keys) and registered with the app's server (which answers the storage quota the upload work asks for),
     * vault created there, keys kept. The app's hosts are fixed names (PMRequestHandler, the app's
     * API client): a host tunnel carries them to the stand-in until the test ends.
     */
    private fun registered(): TestVault.User {
        val user = TestVault.signedInUser()
        val app = RuntimeEnvironment.getApplication()
        tunnel = HostTunnel.install(user.server.port(), URI(BackendEnvironment.webUrl).port)
        val clearKey = CryptoHelper.generateKey()
        var registered: Boolean? = null
        TestVault.await {
            PMRequestHandler.register(app, user.email, user.masterPassword, CryptoHelper.encrypt(clearKey, user.masterPassword)!!,
                CryptoHelper.encrypt(clearKey, clearKey)!!, "distinct-id", "",
                object : AuthCallback {
                    override fun onSuccess(response: PMAuthResponse, isLogin: Boolean) { registered = true }
                    override fun onError(code: Int, message: String) { registered = false }
                })
        }
        until("registered") { registered != null }
        assertEquals(true, registered)
        LocalUserProfile().apply { email = user.email; firstName = "Test"; lastName = "User" }.save()
        LockUtils.storeKeys(app, user.masterPassword, null)
        return user
    }

    /** The home screen's notes entry: the note list. */
    private fun noteList(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        idle()
        main.findViewById<RecyclerView>(R.id.featuresRecyclerView).findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        until("note list shown") { main.supportFragmentManager.findFragmentById(R.id.container) is NoteListFragment }
        return main
    }

    private fun shown(main: MainActivity): List<String> {
        val rows = main.findViewById<RecyclerView>(R.id.notesRecyclerView)
        return (0 until rows.childCount).mapNotNull { rows.getChildAt(it).findViewById<TextView?>(R.id.noteTitleTextView)?.text?.toString() }
    }

    private fun row(main: MainActivity, title: String): View {
        val rows = main.findViewById<RecyclerView>(R.id.notesRecyclerView)
        return (0 until rows.childCount).map { rows.getChildAt(it) }
            .single { it.findViewById<TextView?>(R.id.noteTitleTextView)?.text?.toString() == title }
    }

    /** The list's + button, a title (maybe none) and a text typed, Save. */
    private fun addNote(main: MainActivity, title: String, text: String): NoteActivity {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))   // the button ignores taps within 1 s of the last (and of boot)
        main.findViewById<View>(R.id.fab).performClick()
        val note = open(NoteActivity::class.java)
        note.findViewById<EditText>(R.id.etTitle).setText(title)
        note.findViewById<EditText>(R.id.etContent).setText(text)
        shadowOf(note).clickMenuItem(R.id.action_save)
        until("note saved") { vaultNotes().any { it.info == text } }
        return note
    }

    /** Paid: set by the test alone, as the licence the server would have granted. */
    private fun paid() = session.licensingRepo.licensesLiveData.postValue(listOf(Gson().fromJson(
        """{"attributes":{"type":"premium","expiration_date":"2099-12-31T23:59:59Z"}}""", License::class.java)))

    /**
     * The states the app keeps after the first unlock (LockScreenActivityPresenter) and after the
     * migration check found the account migrated: content may be shared into the app.
     */
    private fun shareReady() {
        val app = RuntimeEnvironment.getApplication() as PManagerApplication
        app.initializeWorkers()
        MigrationUtils.saveMigrationStatus(app, MigrationStatus.MIGRATION_COMPLETED.status)
        VaultHelper.updateRepositories()
    }

    /**
     * Uploads through the AWS SDK reach the stand-in S3: the SDK's regions file (its setting
     * com.amazonaws.regions.RegionUtils.fileOverride) names the stand-in's HTTPS listener for
     * eu-central-1; the S3 credentials service has a fixed host name, which the JVM's hosts file
     * (stubs/data/hosts) sends here (port 443). The session's S3 client is made anew with it.
     * The upload work runs in WorkManager once a validated network is seen: a WorkManager and
     * constraint trackers of this test's Application (the sandbox keeps both singletons of an
     * earlier test, whose network tracking Robolectric has reset), on a validated network.
     */
    private fun uploadsReach(server: StubServer) {
        check(System.getProperty("jdk.net.hosts.file") != null) { "run with -Djdk.net.hosts.file=stubs/data/hosts" }
        try {
            server.addHttps(443)
        } catch (e: BindException) {
            // already listening (this server, from an earlier test)
        }
        val regions = File.createTempFile("regions", ".xml").apply { deleteOnExit() }
        regions.writeText("<XmlFile><Regions><Region><Name>eu-central-1</Name><Domain>amazonaws.com</Domain>" +
            "<Endpoint><ServiceName>s3</ServiceName><Http>false</Http><Https>true</Https><Hostname>127.0.0.1:443</Hostname></Endpoint>" +
            "</Region></Regions></XmlFile>")
        System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", regions.path)
        RegionUtils.init()
        AppComponentHolder.clearSessionComponent()
        validatedNetwork()
    }

    /** Waits for the upload work to store [name] in the stand-in S3. */
    private fun awaitUpload(server: StubServer, name: String) {
        try {
            until("upload of $name", 60) { server.s3.objects.keys.any { it.endsWith("/$name") } }
        } catch (e: AssertionError) {
            val app = RuntimeEnvironment.getApplication()
            val work = WorkManager.getInstance(app).getWorkInfosByTag(BaseUploadWorker.UPLOAD_FILE_WORKER_TAG).get().map { "${it.state}/${it.runAttemptCount}" }
            val wm = WorkManagerImpl.getInstance(app)!!
            val tracker = Trackers.getInstance(app, wm.workTaskExecutor).networkStateTracker
            fun field(o: Any, c: Class<*>, n: String) = c.getDeclaredField(n).apply { isAccessible = true }.get(o)
            val ct = androidx.work.impl.constraints.trackers.ConstraintTracker::class.java
            val greedy = wm.schedulers.map { sch -> sch.javaClass.simpleName + (if (sch is androidx.work.impl.background.greedy.GreedyScheduler)
                " default=" + field(sch, sch.javaClass, "mInDefaultProcess") + " constrained=" + (field(sch, sch.javaClass, "mConstrainedWorkSpecs") as Set<*>).size else "") }
            throw AssertionError("S3 holds ${server.s3.objects.keys}; upload work: $work; network now ${tracker.initialState}, " +
                "tracked ${field(tracker, ct, "mCurrentState")} for ${(field(tracker, ct, "mListeners") as Set<*>).size}; schedulers $greedy", e)
        }
    }

    /**
     * Waits for the app's file reads to end: they hold FileRepository's lock until they hand their
     * result to the main thread, which a later test's main looper never runs.
     */
    private fun fileReadsDone() = until("file reads done") {
        !(FileRepository::class.java.getDeclaredField("mutex").apply { isAccessible = true }.get(null) as kotlinx.coroutines.sync.Mutex).isLocked
    }

    /** A note added with no title (numbered), listed, edited and deleted. */
    @Test
    fun addEditAndDeleteNote() {
        unlocked()
        VaultHelper.updateRepositories()
        val main = noteList()
        addNote(main, "", "milk").onBackPressed()
        val untitled = RuntimeEnvironment.getApplication().getString(R.string.notes_default_title, 1)
        assertTrue(untitled, untitled.endsWith("1"))
        until("listed") { shown(main) == listOf(untitled) }

        row(main, untitled).findViewById<View>(R.id.noteFrontLayout).performClick()
        val edit = open(NoteActivity::class.java)
        assertEquals("milk", edit.findViewById<EditText>(R.id.etContent).text.toString())
        edit.findViewById<EditText>(R.id.etContent).setText("milk, eggs")
        shadowOf(edit).clickMenuItem(R.id.action_save)
        until("edit saved") { vaultNotes().map { it.title to it.info } == listOf(untitled to "milk, eggs") }

        edit.findViewById<View>(R.id.ivDelete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()   // the dialog hands the click to its listener through the main looper
        assertTrue(edit.isFinishing)
        until("deleted") { vaultNotes().isEmpty() && shown(main).isEmpty() }
    }

    /**
     * Paid: the attachment sheet shows the storage used (3 MB stored before); an image
     * attached to a note from the photo picker, listed, opened; what the stand-in S3 holds is
     * encrypted, and read back through the app it gives the same bytes.
     */
    @Test
    fun paidUserAttachesAnImage() {
        uploadsReach(TestVault.server())
        val user = registered()
        paid()
        VaultHelper.updateRepositories()
        val main = noteList()
        addNote(main, "Passport", "scan attached").onBackPressed()
        until("listed") { shown(main) == listOf("Passport") }

        val gif = byteArrayOf(71, 73, 70, 56, 57, 97, 1, 0, 1, 0, -128, 0, 0, 0, 0, 0, -1, -1, -1, 33, -7, 4, 1, 0, 0, 0, 0,
            44, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 68, 1, 0, 59)
        File(RuntimeEnvironment.getApplication().cacheDir, "passport.gif").writeBytes(gif)
        Robolectric.setupContentProvider(PickerProvider::class.java, PickerProvider.AUTHORITY)
        // 3 MB the user stored before (the stand-in counts what the user's S3 keys stored)
        user.server.s3.objects["earlier/scan"] = S3Service.S3Object::class.java.declaredConstructors.single().apply { isAccessible = true }
            .newInstance(ByteArray(3_000_000), "etag", user.server.connect.account(user.email)!!.id, null) as S3Service.S3Object

        row(main, "Passport").findViewById<View>(R.id.noteFrontLayout).performClick()
        val note = open(NoteActivity::class.java)
        note.findViewById<View>(R.id.ivAttachment).performClick()
        var sheet: AddAttachmentFragment? = null
        until("attachment sheet ready") {
            sheet = note.supportFragmentManager.fragments.filterIsInstance<AddAttachmentFragment>().firstOrNull()
            sheet?.view?.findViewById<View>(R.id.tvSelectPhoto)?.isEnabled == true
        }
        val used = sheet!!.requireView().findViewById<TextView>(R.id.tvStorageSize).text.toString()
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.mb, 3L), used)
        assertTrue(used, used.contains("3"))
        sheet!!.requireView().findViewById<View>(R.id.tvSelectPhoto).performClick()
        var pick = shadowOf(note).nextStartedActivityForResult
        while (pick.intent.action != MediaStore.ACTION_PICK_IMAGES) pick = shadowOf(note).nextStartedActivityForResult
        shadowOf(note).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://${PickerProvider.AUTHORITY}/passport.gif")))

        val attachments = note.findViewById<RecyclerView>(R.id.rvAttachments)
        until("listed on the note") { attachments.adapter!!.itemCount == 1 }
        attachments.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        attachments.layout(0, 0, 1080, attachments.measuredHeight)
        val listed = attachments.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("passport.gif", listed.findViewById<TextView>(R.id.tvTitle).text.toString())
        val file = vaultFiles().single()
        assertEquals(vaultNotes().single().guid, file.entityId)
        awaitUpload(user.server, "${file.guid}_fullpre")
        val stored = user.server.s3.objects.entries.single { it.key.endsWith("/${file.guid}_fullpre") }.value.bytes
        assertFalse(stored.toList().windowed(gif.size).any { it == gif.toList() })

        // opened: the file viewer; read back from S3 (no local copy left) and decrypted
        listed.performClick()
        val viewer = open(FileListActivity::class.java)
        until("viewer shows the file") { viewer.supportActionBar?.title?.toString().equals("passport.gif", ignoreCase = true) }
        FileRepository.findFilesById(RuntimeEnvironment.getApplication(), file.guid)!!.forEach { it.delete() }
        var read: FileResult<ByteArray>? = null
        session.fileRepository.getFile(RuntimeEnvironment.getApplication(), file.guid, PhotoSize.FULLPRE) { read = it }
        until("read back", 60) { read != null }
        assertArrayEquals(gif, (read as FileResult.Success<ByteArray>).data)
        fileReadsDone()
    }

    /** A picked file that its provider has no row for (gone when read): the upload fails with a message. */
    @Test
    fun aPickedFileThatIsGoneIsReported() {
        uploadsReach(TestVault.server())
        registered()
        paid()
        VaultHelper.updateRepositories()
        val main = noteList()
        addNote(main, "Passport", "scan attached").onBackPressed()
        until("listed") { shown(main) == listOf("Passport") }
        Robolectric.setupContentProvider(PickerProvider::class.java, PickerProvider.AUTHORITY)
        row(main, "Passport").findViewById<View>(R.id.noteFrontLayout).performClick()
        val note = open(NoteActivity::class.java)
        note.findViewById<View>(R.id.ivAttachment).performClick()
        val photo = { note.supportFragmentManager.fragments.filterIsInstance<AddAttachmentFragment>().firstOrNull()?.view?.findViewById<View>(R.id.tvSelectPhoto) }
        until("attachment sheet ready") { photo()?.isEnabled == true }
        photo()!!.performClick()
        var pick = shadowOf(note).nextStartedActivityForResult
        while (pick.intent.action != MediaStore.ACTION_PICK_IMAGES) pick = shadowOf(note).nextStartedActivityForResult
        shadowOf(note).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://${PickerProvider.AUTHORITY}/gone.gif")))
        val failed = note.getString(R.string.error_file_upload_failed)
        until("upload failed shown") { (ShadowDialog.getShownDialogs().lastOrNull() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text?.toString() == failed }
        assertTrue(vaultFiles().isEmpty())
    }

    /** Unpaid: adding an attachment offers the subscription and leads to its screen. */
    @Test
    fun unpaidUserIsLedToTheSubscriptionScreen() {
        unlocked()
        session.licensingRepo.licensesLiveData.postValue(emptyList())
        VaultHelper.updateRepositories()
        val main = noteList()
        val note = addNote(main, "Passport", "scan")
        note.findViewById<View>(R.id.ivAttachment).performClick()
        idle()
        assertTrue(note.supportFragmentManager.fragments.none { it is AddAttachmentFragment })
        // the offer is the AlertDialog shown, whichever dialog came last
        fun offer() = ShadowDialog.getShownDialogs().lastOrNull { it is AlertDialog && it.isShowing } as AlertDialog?
        until("the subscription offered") { offer() != null }
        offer()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        started(ProLandingActivity::class.java)
    }

    /** A text shared into the app, the notes list chosen, a new note saved with it. */
    @Test
    fun sharedTextIsSavedAsANote() {
        uploadsReach(TestVault.server())
        val user = registered()
        paid()
        shareReady()
        val share = Robolectric.buildActivity(ShareActivity::class.java, Intent(Intent.ACTION_SEND)
            .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Door code 4711")).setup().get()
        try {
            until("dashboard") { share.findViewById<View?>(R.id.notesCard) != null }
        } catch (e: AssertionError) {
            throw AssertionError("dashboard not shown: ${share.supportFragmentManager.fragments} finishing=${share.isFinishing}", e)
        }
        share.findViewById<View>(R.id.notesCard).performClick()
        until("notes to choose from") { share.findViewById<View?>(R.id.fab) != null }
        share.findViewById<View>(R.id.fab).performClick()
        val note = open(NoteActivity::class.java)
        note.findViewById<EditText>(R.id.etTitle).setText("Door")
        until("text attached") { vaultFiles().size == 1 }
        shadowOf(note).clickMenuItem(R.id.action_save)
        until("saved as a note") { vaultNotes().map { it.title } == listOf("Door") && vaultFiles().single().entityId == vaultNotes().single().guid }
        awaitUpload(user.server, vaultFiles().single().guid)
        fileReadsDone()
    }

    /**
     * App locked: two files shared into the app; a wrong master password is refused, the
     * right one leads to the notes list, where the files are attached to an existing note.
     */
    @Test
    fun sharedFilesAreAttachedToAnExistingNoteOnceUnlocked() {
        uploadsReach(TestVault.server())
        val user = registered()
        shareReady()
        addNote(noteList(), "Passport", "scan")
        val app = RuntimeEnvironment.getApplication()
        LockUtils.lockApp(app, false)   // as the Lock menu item does
        paid()
        val uris = listOf("front.txt", "back.txt").map {
            File(app.cacheDir, it).writeText("page $it")
            Uri.parse("content://${PickerProvider.AUTHORITY}/$it")
        }
        Robolectric.setupContentProvider(PickerProvider::class.java, PickerProvider.AUTHORITY)
        val share = Robolectric.buildActivity(ShareActivity::class.java, Intent(Intent.ACTION_SEND_MULTIPLE)
            .setType("text/plain").putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))).setup().get()
        fun unlock(password: String) {
            until("unlock asked") { share.findViewById<View?>(R.id.unlockButton)?.isEnabled == true }
            share.findViewById<EditText>(R.id.etMasterPassword).setText(password)
            share.findViewById<View>(R.id.unlockButton).performClick()
        }
        unlock("Wrong-Pass-77!")
        until("refused") { share.findViewById<TextInputLayout>(R.id.tilMasterPassword).error?.toString() == app.getString(R.string.wrong_master_password) }
        unlock(user.masterPassword)
        until("dashboard") { share.findViewById<View?>(R.id.notesCard) != null }
        share.findViewById<View>(R.id.notesCard).performClick()
        val rows = { share.findViewById<RecyclerView?>(R.id.recyclerView)?.let { list -> (0 until list.childCount).map { list.getChildAt(it) } }.orEmpty() }
        until("the note's row shown") { rows().any { it.findViewById<TextView?>(R.id.noteTitleTextView)?.text?.toString() == "Passport" } }
        rows().single { it.findViewById<TextView?>(R.id.noteTitleTextView)?.text?.toString() == "Passport" }.performClick()
        until("attached to the note") { vaultFiles().map { it.entityId } == List(2) { vaultNotes().single().guid } }
        vaultFiles().forEach { awaitUpload(user.server, it.guid) }
        fileReadsDone()
    }

    /** File encryption: a round trip gives the bytes back; another file's id opens nothing. */
    @Test
    fun fileEncryptionIsBoundToTheFileId() {
        TestVault.unlockedVault()
        val (key, obfuscation) = VaultHelper.getKeyPair()
        val bytes = "passport scan".toByteArray()
        val sealed = FileCryptorVault.encryptBytes(bytes.copyOf(), "file-1", key, obfuscation)!!
        assertFalse(String(sealed, Charsets.ISO_8859_1).contains("passport scan"))
        val file = File.createTempFile("sealed", ".bin").apply { deleteOnExit(); writeBytes(sealed) }
        assertArrayEquals(bytes, (FileCryptorVault.decryptImage(file, "file-1", key, obfuscation) as FileResult.Success<ByteArray>).data)
        assertTrue(FileCryptorVault.decryptImage(file, "file-2", key, obfuscation) is FileResult.Failure)
    }

    /**
     * Test stand-in for another app's provider (the system photo picker, an app sharing files):
     * serves the files of the app's cache folder by name; a file that is gone has no row.
     */
    class PickerProvider : ContentProvider() {
        companion object {
            const val AUTHORITY = "test.photopicker"
        }

        private fun file(uri: Uri) = File(context!!.cacheDir, uri.lastPathSegment!!)
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { if (file(uri).exists()) addRow(arrayOf(file(uri).name, file(uri).length())) }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri) = "image/gif"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }
}
