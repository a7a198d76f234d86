package com.calreza

import android.app.Application
import android.net.Uri

import com.calreza.data.billing.BillingManager
import com.calreza.data.billing.BillingManagerImpl
import com.calreza.data.billing.DebugBillingOverride
import com.calreza.data.billing.DefaultBillingClientProvider
import com.calreza.data.preferences.AppPreferencesImpl
import com.calreza.data.preferences.AppPreferencesStore
import com.calreza.data.preferences.getDataStore
import com.calreza.data.repository.CategoryRepository
import com.calreza.data.repository.CategoryRepositoryImpl
import com.calreza.data.repository.RecordRepository
import com.calreza.data.repository.RecordRepositoryImpl
import com.calreza.data.repository.VehicleRepository
import com.calreza.data.repository.VehicleRepositoryImpl
import com.calreza.data.storage.VaultStorage
import com.calreza.data.storage.VaultStorageImpl
import com.calreza.domain.AppGate
import com.calreza.util.CrashReporter
import com.calreza.util.SentryInitParams
import com.calreza.util.SentryWrapper
import com.calreza.util.SentryWrapperImpl

import io.sentry.Hint
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryOptions
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.SentryAndroidOptions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

open class CalrezaApplication : Application() {

    protected open var applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // --- Vault hot-swap signal ---------------------------------------------
    //
    // Signals a completed vault migration to current observers. Holds at most
    // one pending event; a newer one replaces an unconsumed one.
    private val _vaultMigrationEvents = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val vaultMigrationEvents: SharedFlow<Unit> = _vaultMigrationEvents.asSharedFlow()

    suspend fun notifyVaultMigrated() {
        _vaultMigrationEvents.emit(Unit)
    }

    // --- Dependencies ---
    open lateinit var preferences: AppPreferencesStore
        protected set
    open lateinit var vaultStorage: VaultStorage
        protected set
    open lateinit var vehicleRepository: VehicleRepository
        protected set
    open lateinit var recordRepository: RecordRepository
        protected set
    open lateinit var categoryRepository: CategoryRepository
        protected set
    open lateinit var billingManager: BillingManager
        protected set
    open lateinit var appGate: com.calreza.domain.AppGate
        protected set

    // --- Lifecycle ---------------------------------------------------------

    override fun onCreate() {
        super.onCreate()
        installCrashReporter()
        initDependencies()
        initSentry()
    }

    // --- Sentry init + event handling ---------

    /**
     * Sentry DSN 주입 지점. BuildConfig.SENTRY_DSN by default; a non-blank system property
     * `calreza.sentry.dsn` overrides it (runs here point it at the local stand-in server).
     */
    protected open fun getSentryDsn(): String =
        System.getProperty(SENTRY_DSN_PROPERTY)?.takeIf { it.isNotBlank() } ?: BuildConfig.SENTRY_DSN

    /**
     * 크래시 리포팅 토글이 켜져 있고 DSN이 비어 있지 않을 때만 Sentry를 초기화한다.
     */
    protected open fun initSentry() {
        val enabled = preferences.isCrashReportingEnabledSync()
        val dsn = getSentryDsn()
        if (!enabled || dsn.isEmpty()) return
        doSentryInit(dsn)
    }

    /** Sentry 초기화. 중복 초기화 방지는 [enableSentryNow]에서 처리한다. */
    protected open fun doSentryInit(dsn: String) {
        SentryAndroid.init(this) { options -> configureSentryOptions(options) }
    }

    /**
     * Sentry init 인수 묶음. DSN/환경/release를 한 곳에서 모은다.
     */
    internal open val sentryInitParams: SentryInitParams
        get() = SentryInitParams(getSentryDsn(), getSentryEnvironment(), getSentryRelease())

    /**
     * Sentry 호출을 감싸는 래퍼. 처음 접근할 때 생성된다.
     */
    internal open val sentryWrapper: SentryWrapper by lazy {
        SentryWrapperImpl(sentryInitParams)
    }

    /**
     * Sentry AOS 옵션 셋업. 다음 세 가지 축으로 구성한다:
     *
     * 1. **PII 차단** — `isSendDefaultPii=false`, `attachScreenshot=false`,
     *    `attachViewHierarchy=false`, [beforeSend]에서 `event.user=null`/
     *    `serverName=null` 강제.
     * 2. **샘플링** — `sampleRate=1.0` 모든 에러 이벤트 전송,
     *    `tracesSampleRate=0.0` performance tracing 완전 비활성.
     * 3. **자동 수집 OFF** — user interaction/세션 tracking 자동 캡처 비활성.
     */
    internal fun configureSentryOptions(options: SentryAndroidOptions) {
        options.apply {
            val params = sentryInitParams
            dsn = params.dsn
            environment = params.environment
            release = params.release

            // 1. PII 차단
            setSendDefaultPii(false)
            isAttachScreenshot = false
            isAttachViewHierarchy = false

            // 2. 샘플링 — 모든 에러 이벤트 전송, tracing 비활성
            sampleRate = 1.0
            tracesSampleRate = 0.0

            // 3. 자동 수집 OFF — user interaction/세션 트래킹 회피
            isEnableUserInteractionTracing = false
            isEnableAutoSessionTracking = false

            beforeSend = SentryOptions.BeforeSendCallback { event, hint -> beforeSend(event, hint) }
        }
    }

    /** Sentry environment 태그. BuildConfig 빌드타입을 그대로 매핑. */
    internal open fun getSentryEnvironment(): String = if (BuildConfig.DEBUG) "debug" else "release"

    /** Sentry release 식별자. `${applicationId}@${versionName}+${versionCode}` 형식. */
    internal open fun getSentryRelease(): String = "com.calreza@1.0.0-rc.1+2"

    /**
     * 즉시 init. DSN이 비어 있거나 이미 init된 상태면 no-op.
     */
    fun enableSentryNow() {
        val dsn = getSentryDsn()
        if (dsn.isEmpty()) return
        if (!Sentry.isEnabled()) {
            doSentryInit(dsn)
        }
    }

    /**
     * Sentry가 활성 상태면 IO 디스패처에서 close한다.
     */
    suspend fun disableSentryNow() {
        if (Sentry.isEnabled()) {
            withContext(Dispatchers.IO) {
                Sentry.close()
            }
        }
    }

    /**
     * Sentry `beforeSend` 콜백 본체. 토글 OFF면 null, 아니면 PII를 지운 이벤트를 반환.
     *
     * 우선순위:
     * 1. **선조회**: 토글 OFF면 즉시 `null`.
     * 2. **PII 후처리**: event.user/serverName 강제 null.
     */
    internal fun beforeSend(event: SentryEvent, hint: Hint): SentryEvent? {
        if (!preferences.isCrashReportingEnabledSync()) return null
        event.user = null
        event.serverName = null
        return event
    }

    /**
     * CrashReporter 설치 진입점. 하위 클래스에서 대체할 수 있다.
     */
    protected open fun installCrashReporter() {
        CrashReporter.install(this)
    }

    protected open fun initDependencies() {
        preferences = AppPreferencesImpl(this, getDataStore(this))
        vaultStorage = VaultStorageImpl(this)
        categoryRepository = CategoryRepositoryImpl(this, vaultStorage)
        vehicleRepository = VehicleRepositoryImpl(vaultStorage)
        recordRepository = RecordRepositoryImpl(vaultStorage, categoryRepository, vehicleRepository)

        if (BuildConfig.DEBUG) {
            debugBillingOverride = DebugBillingOverride(preferences, applicationScope)
        }

        billingManager = BillingManagerImpl(
            preferences = preferences,
            coroutineScope = applicationScope,
            billingClientProvider = DefaultBillingClientProvider(this),
            debugOverride = debugBillingOverride,
        )

        appGate = AppGate(
            vehicleRepository = vehicleRepository,
            billingManager = billingManager,
            scope = applicationScope,
        )
    }

    /** Debug-only 구매 상태 오버라이드. RELEASE 빌드에서는 null. */
    open var debugBillingOverride: DebugBillingOverride? = null
        protected set

    /**
     * 볼트 URI를 VaultStorage에 적용한 뒤 차량/기록/카테고리 저장소를 새로고침한다.
     */
    open fun applyVaultUri(uriString: String?) {
        val uri = uriString?.let { Uri.parse(it) }
        vaultStorage.setVaultUri(uri)

        applicationScope.launch {
            vehicleRepository.refresh()
            recordRepository.refresh()
            categoryRepository.refresh()
        }
    }

    companion object {
        /** System property that, when set and non-blank, replaces BuildConfig.SENTRY_DSN. */
        const val SENTRY_DSN_PROPERTY = "calreza.sentry.dsn"
    }
}
