/*
 * Builds, by hand, everything one sync run needs and hands it to a SyncOrchestrator. The builder
 * collects a context, the calendar and tasks provider clients, the user and a lazy OkHttpClient.
 * RealSyncComponent keeps these and creates the shared pieces (provider clients, LocalIdCache, the
 * authenticated HTTP client) lazily, on first use. The orchestrator gets operation, which picks
 * one factory by user type and sync type. Each factory makes Retrofit APIs, wraps the provider
 * clients in DB adapters and assembles upload and download operations, most of them wrapped in op
 * so they are built only when first needed. SharedPrincipals reads the shared mailbox names for
 * the Microsoft shared-user syncs from account user data.
 */
package com.dorderex.noos.android

import android.accounts.AccountManager
import android.content.ContentProviderClient
import android.content.Context
import com.dorderex.noos.android.db.LocalIdCache
import com.dorderex.noos.android.db.RealAndroidAttendeeDb
import com.dorderex.noos.android.db.RealAndroidCalendarDb
import com.dorderex.noos.android.db.RealAndroidEventCategoryDb
import com.dorderex.noos.android.db.RealAndroidEventDb
import com.dorderex.noos.android.db.RealAndroidReminderDb
import com.dorderex.noos.android.db.RealAndroidSyncStateDb
import com.dorderex.noos.android.db.other.RealAndroidCategoryDb
import com.dorderex.noos.android.db.RealAndroidColorDb
import com.dorderex.noos.android.google.db.account
import com.dorderex.noos.android.google.db.CalendarDbForAndroid as GoogleCalendarDb
import com.dorderex.noos.android.google.db.ColorDbForAndroid as GoogleColorDb
import com.dorderex.noos.android.google.db.EventDbForAndroid as GoogleEventDb
import com.dorderex.noos.android.google.db.SyncStateDbForAndroid as GoogleSyncStateDb
import com.dorderex.noos.android.db.tasks.RealAndroidTaskDb
import com.dorderex.noos.android.db.tasks.RealAndroidTaskListDb
import com.dorderex.noos.android.google.db.TaskDbForAndroid as GoogleTaskDb
import com.dorderex.noos.android.google.db.TaskListDbForAndroid as GoogleTaskListDb
import com.dorderex.noos.android.google.db.TaskPositionDbForAndroid
import com.dorderex.noos.google.api.TaskListsApi
import com.dorderex.noos.google.api.TasksApi as GoogleTasksApi
import com.dorderex.noos.google.logic.GoogleTaskListSync
import com.dorderex.noos.google.logic.TaskDownloader as GoogleTaskDownloader
import com.dorderex.noos.google.logic.TaskListDownloader as GoogleTaskListDownloader
import com.dorderex.noos.google.logic.TaskListUploader as GoogleTaskListUploader
import com.dorderex.noos.google.logic.TaskPositionUploader
import com.dorderex.noos.google.logic.TaskUploader as GoogleTaskUploader
import com.dorderex.noos.google.api.CalendarListApi
import com.dorderex.noos.google.api.ColorsApi
import com.dorderex.noos.google.api.EventsApi as GoogleEventsApi
import com.dorderex.noos.google.logic.CalendarDownloader as GoogleCalendarDownloader
import com.dorderex.noos.google.logic.ColorDownloader
import com.dorderex.noos.google.logic.EventDownloader as GoogleEventDownloader
import com.dorderex.noos.google.model.GoogleJsonAdapterFactory
import com.dorderex.noos.ops.MultiDataSyncOperation
import com.dorderex.noos.ops.MultiOpSyncOperation
import com.dorderex.noos.android.microsoft.db.CalendarDbForAndroid
import com.dorderex.noos.android.microsoft.db.EventDbForAndroid
import com.dorderex.noos.android.microsoft.db.SyncStateDbForAndroid
import com.dorderex.noos.auth.User
import com.dorderex.noos.auth.UserType
import com.dorderex.noos.auth.android.AuthComponent
import com.dorderex.noos.auth.android.account.AndroidAccountManager
import com.dorderex.noos.auth.android.account.MetadataProvider
import com.dorderex.noos.android.caldav.db.SyncStateDbForAndroid as CalDavSyncStateDb
import com.dorderex.noos.android.caldav.db.TaskListDbForAndroid as CalDavTaskListDb
import com.dorderex.noos.caldav.api.TaskListApi
import com.dorderex.noos.caldav.logic.JacksonXmlConfig
import com.dorderex.noos.caldav.logic.TaskListDownloader
import okhttp3.Credentials
import okhttp3.HttpUrl
import org.json.JSONObject
import retrofit2.converter.jackson.JacksonConverterFactory
import com.dorderex.noos.microsoft.api.CalendarsApi
import com.dorderex.noos.microsoft.api.EventsApi
import com.dorderex.noos.microsoft.db.SharedUserDb
import com.dorderex.noos.microsoft.logic.CalendarDownloader
import com.dorderex.noos.microsoft.logic.CalendarUploader
import com.dorderex.noos.microsoft.logic.EventDownloader
import com.dorderex.noos.microsoft.logic.EventSync
import com.dorderex.noos.microsoft.logic.EventUpDown
import com.dorderex.noos.microsoft.logic.EventUploader
import com.dorderex.noos.microsoft.logic.MicrosoftCalendarSync
import com.dorderex.noos.microsoft.logic.SharedUserSync
import com.dorderex.noos.microsoft.model.UpdateJsonAdapterFactory
import com.dorderex.noos.android.db.tasks.RealAndroidAttachmentDb as RealAndroidTaskAttachmentDb
import com.dorderex.noos.android.db.tasks.RealAndroidReminderDb as RealAndroidTaskReminderDb
import com.dorderex.noos.android.db.tasks.RealAndroidTaskCategoryDb
import com.dorderex.noos.android.microsoft.db.CategoryDbForAndroid
import com.dorderex.noos.android.microsoft.db.ColorDbForAndroid
import com.dorderex.noos.android.microsoft.db.TaskAttachmentDbForAndroid
import com.dorderex.noos.android.microsoft.db.TaskDbForAndroid
import com.dorderex.noos.android.microsoft.db.TaskFolderDbForAndroid
import com.dorderex.noos.android.microsoft.db.ToDoTaskAttachmentDbForAndroid
import com.dorderex.noos.android.microsoft.db.ToDoTaskDbForAndroid
import com.dorderex.noos.android.microsoft.db.ToDoTaskListDbForAndroid
import com.dorderex.noos.microsoft.api.CategoriesApi
import com.dorderex.noos.microsoft.api.TaskFoldersApi
import com.dorderex.noos.microsoft.api.TasksApi
import com.dorderex.noos.microsoft.api.ToDoTaskApi
import com.dorderex.noos.microsoft.logic.CategoryDownloader
import com.dorderex.noos.microsoft.logic.CategoryUploader
import com.dorderex.noos.microsoft.logic.MicrosoftTasksSync
import com.dorderex.noos.microsoft.logic.TaskDownloader
import com.dorderex.noos.microsoft.logic.TaskFolderDownloader
import com.dorderex.noos.microsoft.logic.TaskFolderUploader
import com.dorderex.noos.microsoft.logic.TaskSync
import com.dorderex.noos.microsoft.logic.TaskUploader
import com.dorderex.noos.microsoft.logic.ToDoTaskDownloader
import com.dorderex.noos.microsoft.logic.ToDoTaskSync
import com.dorderex.noos.ops.SyncData
import com.dorderex.noos.ops.SyncOperation
import com.dorderex.noos.orchestrator.SyncOrchestrator
import com.dorderex.noos.orchestrator.SyncType
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import dagger.internal.DoubleCheck
import javax.inject.Provider
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * The parts of one sync run: the provider clients the sync framework hands over, the user, and
 * the application's OkHttpClient, from which it builds the servers' APIs (bearer token of the
 * user), the provider-backed DBs and the operations the orchestrator picks.
 */
interface SyncComponent {

    /**
     * In RealSyncComponent, each call builds a new SyncOrchestrator over the same component.
     */
    fun orchestrator(): SyncOrchestrator

    /**
     * build throws IllegalStateException when context, user or okHttpClient was not set; the
     * clients may be left out.
     */
    interface Builder {
        fun context(context: Context): Builder
        /**
         * first is the calendar provider client and second the tasks provider client. Either may
         * be null, which only fails when an operation first uses that client.
         */
        fun contentProviderClients(clients: Pair<ContentProviderClient?, ContentProviderClient?>): Builder
        fun user(user: User): Builder
        /**
         * A Kotlin Lazy, so the application's client is only touched when a factory needs HTTP.
         */
        fun okHttpClient(okHttpClient: Lazy<OkHttpClient>): Builder
        fun build(): SyncComponent
    }

    companion object {
        /**
         * Always returns a fresh RealSyncComponent.Builder.
         */
        fun builder(): Builder = RealSyncComponent.Builder()
    }
}

/** Builds the parts only when the chosen operation asks for them. */
internal class RealSyncComponent(
    private val context: Context,
    clients: Pair<ContentProviderClient?, ContentProviderClient?>,
    private val user: User,
    private val okHttpClient: Lazy<OkHttpClient>
) : SyncComponent {

    /**
     * Supplies the server base URLs read by retrofit and the settings that AndroidAccountManager
     * gets in orchestrator.
     */
    private val metadata = MetadataProvider(context)
    /**
     * If the sync framework gave no calendar client, checkNotNull throws IllegalStateException
     * with this message on first access, not when the component is built.
     */
    private val calendarClient by lazy { checkNotNull(clients.first) { "no calendar provider" } }
    private val tasksClient by lazy { checkNotNull(clients.second) { "no tasks provider" } }
    /**
     * Creating the cache reads both lazy clients, so any factory that uses localIdCache needs both
     * providers. One cache is shared by all DBs of the run.
     */
    private val localIdCache by lazy { LocalIdCache(calendarClient, tasksClient) }

    /**
     * The same AuthenticationInterceptor is added as interceptor and as authenticator, so it both
     * decorates requests and answers authentication challenges for the user. newBuilder keeps the
     * application client's settings. If AuthComponent.from returns null, checkNotNull throws
     * IllegalStateException. Every Retrofit made by retrofit shares this one client.
     */
    private val httpClient by lazy {
        val auth = AuthenticationInterceptor(checkNotNull(AuthComponent.from(context)).tokenManager(), user)
        okHttpClient.value.newBuilder().addInterceptor(auth).authenticator(auth).build()
    }

    /**
     * Moshi asks its factories in the order they were added, so the given factory wins over
     * KotlinJsonAdapterFactory for the types it handles.
     */
    private fun moshi(factory: JsonAdapter.Factory): Moshi =
        Moshi.Builder().add(factory).add(KotlinJsonAdapterFactory()).build()

    /** Retrofit on the server whose base URL is the meta-data setting [urlKey]. */
    private fun retrofit(urlKey: String, moshi: Moshi): Retrofit = Retrofit.Builder()
        .baseUrl(metadata.get(urlKey))
        .client(httpClient)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()

    /** An operation made on first use, as Dagger's Lazy does. */
    private fun op(make: () -> SyncOperation): dagger.Lazy<SyncOperation> =
        DoubleCheck.lazy(Provider<SyncOperation> { make() })

    /**
     * Syncs Graph calendars and events. The Graph base URL comes from the meta-data setting
     * noos_graph_url.
     */
    private fun microsoftCalendarSync(): SyncOperation {
        // The same Moshi instance serves the Graph API and the sync-state DB, so the state is
        // written with the same adapters.
        val moshi = moshi(UpdateJsonAdapterFactory)
        val graph = retrofit("noos_graph_url", moshi)
        val calendarsApi = graph.create(CalendarsApi::class.java)
        val eventsApi = graph.create(EventsApi::class.java)
        val calendarDb = CalendarDbForAndroid(RealAndroidCalendarDb(calendarClient))
        // Events, attendees and reminders are stored through the calendar client; categories and
        // event categories go through the tasks client.
        val eventDb = EventDbForAndroid(
            RealAndroidEventDb(calendarClient, localIdCache),
            RealAndroidAttendeeDb(calendarClient, localIdCache),
            RealAndroidCategoryDb(tasksClient),
            RealAndroidEventCategoryDb(tasksClient, localIdCache),
            RealAndroidReminderDb(calendarClient, localIdCache)
        )
        // Event attachments live in the tasks provider; one instance is shared by the uploader and
        // the downloader.
        val attachmentDb = EventAttachmentDbForAndroid(tasksClient, localIdCache)
        // Sync state is kept through the calendar client.
        val stateDb = SyncStateDbForAndroid(RealAndroidSyncStateDb(calendarClient), moshi)
        // EventSync is built now, but its uploader and downloader are ops, so they are only
        // created when first resolved.
        val events = EventSync(calendarDb, EventUpDown(
            op { EventUploader(eventDb, attachmentDb, eventsApi) },
            op { EventDownloader(stateDb, eventDb, attachmentDb, eventsApi) }
        ))
        // lateinit lets SharedUserSync receive the very MicrosoftCalendarSync it belongs to. The
        // op lambda reads sync only when it is resolved, which comes after the assignment below;
        // reading it earlier would throw UninitializedPropertyAccessException.
        lateinit var sync: SyncOperation
        sync = MicrosoftCalendarSync(
            op { CalendarUploader(calendarDb, calendarsApi) },
            op { CalendarDownloader(calendarDb, calendarsApi) },
            op { events },
            op { SharedUserSync(SharedPrincipals(context), sync) }
        )
        return sync
    }

    /**
     * Microsoft tasks: the Outlook path (categories, task folders and their tasks up, then down, then
     * the same per shared mailbox), then each list's To Do tasks and checklist items down.
     */
    private fun microsoftTasksSync(): SyncOperation {
        val moshi = moshi(UpdateJsonAdapterFactory)
        val graph = retrofit("noos_graph_url", moshi)
        val categoriesApi = graph.create(CategoriesApi::class.java)
        val foldersApi = graph.create(TaskFoldersApi::class.java)
        val tasksApi = graph.create(TasksApi::class.java)
        // Categories, task folders, tasks, reminders, task categories and attachments all use the
        // tasks client. The category downloader's colour DB and the sync state use the calendar
        // client.
        val categoryDb = CategoryDbForAndroid(RealAndroidCategoryDb(tasksClient))
        val folderDb = TaskFolderDbForAndroid(RealAndroidTaskListDb(tasksClient))
        // androidTaskDb, reminderDb, taskCategoryDb and attachmentDb are each shared by the
        // Outlook path and the To Do path below.
        val androidTaskDb = RealAndroidTaskDb(tasksClient, localIdCache)
        val reminderDb = RealAndroidTaskReminderDb(tasksClient, localIdCache)
        val taskCategoryDb = RealAndroidTaskCategoryDb(tasksClient, localIdCache)
        val attachmentDb = RealAndroidTaskAttachmentDb(tasksClient, localIdCache)
        val taskDb = TaskDbForAndroid(androidTaskDb, reminderDb, taskCategoryDb)
        val taskAttachmentDb = TaskAttachmentDbForAndroid(attachmentDb)
        // The To Do downloader receives this state DB; its Moshi is the one the Graph Retrofit
        // uses.
        val stateDb = SyncStateDbForAndroid(RealAndroidSyncStateDb(calendarClient), moshi)
        val toDo = ToDoTaskSync<ToDoTaskDownloader>(ToDoTaskListDbForAndroid(RealAndroidTaskListDb(tasksClient)),
            ToDoTaskDownloader(stateDb, ToDoTaskDbForAndroid(androidTaskDb, reminderDb, taskCategoryDb),
                ToDoTaskAttachmentDbForAndroid(attachmentDb), graph.create(ToDoTaskApi::class.java)))
        // Assigned inside the first op's lambda, so MicrosoftTasksSync is only built when that op
        // is resolved. Its SharedUserSync op reads sync later and so gets the same instance.
        lateinit var sync: SyncOperation
        val ops = listOf(
            op {
                sync = MicrosoftTasksSync(
                    op { CategoryUploader(categoryDb, categoriesApi) },
                    op { TaskFolderUploader(folderDb, foldersApi) },
                    op { TaskSync(folderDb, TaskUploader(taskDb, taskAttachmentDb, tasksApi)) },
                    op { CategoryDownloader(categoryDb, ColorDbForAndroid(RealAndroidColorDb(calendarClient)), categoriesApi) },
                    op { TaskFolderDownloader(folderDb, foldersApi) },
                    op { TaskSync(folderDb, TaskDownloader(taskDb, taskAttachmentDb, tasksApi)) },
                    op { SharedUserSync(SharedPrincipals(context), sync) }
                )
                // The lambda yields the just-assigned instance as the op's value.
                sync
            },
            op { toDo }
        )
        // getSyncOperations returns the same list for every SyncData, with the Outlook operation
        // before the To Do one.
        return object : MultiOpSyncOperation() {
            override fun getSyncOperations(data: SyncData) = ops
        }
    }

    /** Google calendars: the colour palette, the calendar list, then each calendar's events (down only). */
    private fun googleCalendarSync(): SyncOperation {
        // The Google base URL comes from the meta-data setting noos_google_url. One stateDb is
        // shared by the colour, calendar and event downloaders.
        val moshi = moshi(GoogleJsonAdapterFactory)
        val google = retrofit("noos_google_url", moshi)
        val stateDb = GoogleSyncStateDb(RealAndroidSyncStateDb(calendarClient), moshi)
        val calendarDb = GoogleCalendarDb(RealAndroidCalendarDb(calendarClient))
        // Google events use the calendar client for events, attendees, reminders and colours, all
        // with the shared localIdCache.
        val eventDb = GoogleEventDb(RealAndroidEventDb(calendarClient, localIdCache),
            RealAndroidAttendeeDb(calendarClient, localIdCache), RealAndroidReminderDb(calendarClient, localIdCache),
            RealAndroidColorDb(calendarClient))
        // One downloader is fanned out per calendar. getSyncDatas derives one SyncData for each
        // syncable calendar, each carrying that calendar's id under
        // extras.google.events.calendarId. With three syncable calendars it yields three SyncData
        // values; with none, an empty list.
        val events = object : MultiDataSyncOperation(
            GoogleEventDownloader(stateDb, calendarDb, eventDb, google.create(GoogleEventsApi::class.java))
        ) {
            // The calendar list is read each time getSyncDatas is called, not when the factory
            // runs, so it reflects the calendar rows stored at that moment.
            override fun getSyncDatas(data: SyncData) = calendarDb.getSyncableCalendars(data)
                .map { data.withExtra("extras.google.events.calendarId", it.id) }
        }
        // Listed in the order colour palette, calendar list, events. The list is built once and
        // returned for every SyncData.
        val ops = listOf(
            op { ColorDownloader(stateDb, GoogleColorDb(RealAndroidColorDb(calendarClient)), google.create(ColorsApi::class.java)) },
            op { GoogleCalendarDownloader(stateDb, calendarDb, google.create(CalendarListApi::class.java)) },
            op { events }
        )
        return object : MultiOpSyncOperation() {
            override fun getSyncOperations(data: SyncData) = ops
        }
    }

    /**
     * CalDAV task lists down from the user's calendar home (basicAuthExtras' calendar_url); the
     * requests carry the user's email and stored password as basic credentials. No CalDAV task
     * operation is in the tree to run per list through caldav TaskSync.
     */
    private fun calDavTaskListSync(): SyncOperation {
        // If AuthComponent.from returns null, checkNotNull throws IllegalStateException. The token
        // manager's auth token for the user serves as the basic-auth password.
        val tokenManager = checkNotNull(AuthComponent.from(context)).tokenManager()
        // A separate client without AuthenticationInterceptor. Its interceptor fetches the
        // password on every request and sets the Authorization header from user.email and that
        // password.
        val client = okHttpClient.value.newBuilder().addInterceptor { chain ->
            val password = tokenManager.authToken(user.id, user.services)
            chain.proceed(chain.request().newBuilder().header("Authorization", Credentials.basic(user.email, password)).build())
        }.build()
        // basicAuthExtras must be JSON with a calendar_url string. A null value throws
        // IllegalStateException, a missing key throws JSONException, and a malformed URL throws
        // IllegalArgumentException.
        val home = HttpUrl.get(JSONObject(checkNotNull(user.basicAuthExtras)).getString("calendar_url"))
        // The base URL is the root of the home URL: a calendar_url with path /a/b/ gives the same
        // scheme and host with path /, so TaskListApi paths are taken from the server root.
        val api = Retrofit.Builder().baseUrl(home.resolve("/")!!).client(client)
            .addConverterFactory(JacksonConverterFactory.create(JacksonXmlConfig.xmlMapper))
            .build().create(TaskListApi::class.java)
        // This Moshi has only KotlinJsonAdapterFactory, unlike the Google and Microsoft ones.
        val stateDb = CalDavSyncStateDb(RealAndroidSyncStateDb(calendarClient), Moshi.Builder().add(KotlinJsonAdapterFactory()).build())
        // The downloader is returned directly, without op or a wrapping multi-operation.
        return TaskListDownloader(stateDb, CalDavTaskListDb(RealAndroidTaskListDb(tasksClient)), api)
    }

    /** Google tasks: task lists up, tasks up, positions up, then lists and tasks (with their order) down. */
    private fun googleTaskSync(): SyncOperation {
        // Sets up the Google base URL and Moshi the same way googleCalendarSync does.
        val google = retrofit("noos_google_url", moshi(GoogleJsonAdapterFactory))
        val listsApi = google.create(TaskListsApi::class.java)
        val tasksApi = google.create(GoogleTasksApi::class.java)
        val listDb = GoogleTaskListDb(RealAndroidTaskListDb(tasksClient))
        // GoogleTaskDb also takes the context and the raw tasks client; like positionDb, it works
        // on the tasks provider.
        val taskDb = GoogleTaskDb(context, RealAndroidTaskDb(tasksClient, localIdCache), tasksClient)
        val positionDb = TaskPositionDbForAndroid(context, tasksClient)
        // listDb, taskDb and positionDb are shared by all these operations. The downloaders and
        // uploaders are passed as ops, while TaskPositionUploader is built at once.
        return GoogleTaskListSync(
            op { GoogleTaskListDownloader(listDb, listsApi) }, op { GoogleTaskDownloader(listDb, taskDb, positionDb, tasksApi) },
            op { GoogleTaskListUploader(listDb, listsApi) }, op { GoogleTaskUploader(listDb, taskDb, positionDb, tasksApi) },
            TaskPositionUploader(listDb, positionDb, tasksApi), positionDb, listDb
        )
    }

    /** The operation for the user type and sync type; null where none is in the build. */
    private fun operation(type: UserType, syncType: SyncType): SyncOperation? = when {
        // Branches are tried top to bottom; the first three pick a tasks operation by user type.
        syncType == SyncType.TASKS && type == UserType.MICROSOFT_OPEN_ID -> microsoftTasksSync()
        type == UserType.CAL_DAV && syncType == SyncType.TASKS -> calDavTaskListSync()
        syncType == SyncType.TASKS && (type == UserType.GOOGLE_PLAY_SERVICES || type == UserType.GOOGLE_OPEN_ID) -> googleTaskSync()
        // Any remaining sync type other than CALENDAR ends here with null, so the branches below
        // only see CALENDAR. For example, CAL_DAV with CALENDAR passes this line, matches neither
        // branch below and gets null.
        syncType != SyncType.CALENDAR -> null
        type == UserType.MICROSOFT_OPEN_ID -> microsoftCalendarSync()
        type == UserType.GOOGLE_PLAY_SERVICES || type == UserType.GOOGLE_OPEN_ID -> googleCalendarSync()
        else -> null
    }

    /**
     * operation is passed as a function reference. The lambda decides re-authentication for the
     * given id and services, using a new AndroidAccountManager over the meta-data and the platform
     * AccountManager.
     */
    override fun orchestrator() = SyncOrchestrator(::operation) {
        AndroidAccountManager(metadata, AccountManager.get(context)).needsReAuthentication(it.id, it.services)
    }

    class Builder : SyncComponent.Builder {
        private var context: Context? = null
        /**
         * Defaults to two nulls, so build succeeds without clients; a missing provider only fails
         * later, in calendarClient or tasksClient.
         */
        private var clients: Pair<ContentProviderClient?, ContentProviderClient?> = null to null
        private var user: User? = null
        private var okHttpClient: Lazy<OkHttpClient>? = null

        override fun context(context: Context) = apply { this.context = context }
        override fun contentProviderClients(clients: Pair<ContentProviderClient?, ContentProviderClient?>) =
            apply { this.clients = clients }
        override fun user(user: User) = apply { this.user = user }
        override fun okHttpClient(okHttpClient: Lazy<OkHttpClient>) = apply { this.okHttpClient = okHttpClient }
        /**
         * checkNotNull throws IllegalStateException naming the setter that was not called.
         */
        override fun build(): SyncComponent = RealSyncComponent(
            checkNotNull(context) { "context() not set" }, clients,
            checkNotNull(user) { "user() not set" }, checkNotNull(okHttpClient) { "okHttpClient() not set" }
        )
    }
}

/**
 * The shared mailboxes a Microsoft user syncs: the principal names kept, comma-separated, in the
 * account's user data `noos_shared_principals`.
 */
internal class SharedPrincipals(private val context: Context) : SharedUserDb {
    /**
     * Missing user data reads as an empty string, and blank pieces are dropped: null gives an
     * empty list, and " a, b,,c " gives [a, b, c].
     */
    override fun getPrincipalNames(data: SyncData): List<String> =
        AccountManager.get(context).getUserData(data.account(), "noos_shared_principals")
            .orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
}
