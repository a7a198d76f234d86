/*
 * Tracks ownership of the single premium in-app product and exposes it as StateFlows, with Play
 * Billing as the live source and a stored preferences flag as the offline fallback. A successful
 * connection setup queries existing purchases and prefetches product details. Purchase updates,
 * refresh and restore all end in processPurchases, which sets the billing-derived flags, persists
 * the premium flag when it changes and acknowledges completed purchases. isPremium and
 * hasPendingPurchase combine these flows with the cached flag and, when an override is supplied,
 * its mode, which also short-circuits purchase launch and restore.
 */
package com.calreza.data.billing

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.calreza.data.preferences.AppPreferencesStore
import com.calreza.data.preferences.DebugBillingOverrideMode
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Log tag for acknowledgement failures and unfetched product warnings.
 */
private const val TAG = "BillingManager"

/**
 * [BillingManager] 의 Google Play Billing 구현체.
 *
 * 이 구현체는 비즈니스 규칙과 상태 공개에 집중하며, 구글 SDK 의 세부 구현은 [BillingClientProvider] 로 위임한다.
 */
public class BillingManagerImpl(
    private val preferences: AppPreferencesStore,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val billingClientProvider: BillingClientProvider,
    private val debugOverride: DebugBillingOverride? = null,
) : BillingManager, DebugBillingActions {

    // ─── 내부 상태 (Google Play Billing 에서 derive) ───────────────────────────
    // "billing 을 실제로 조회한 결과가 있는지"를 기계적으로 구분하기 위해 nullable 로 둔다.
    // - billingDerivedPremium == null → 아직 billing 쿼리 결과가 없음
    // - billingDerivedPremium != null → billing 에서 가져온 값 (cache 를 덮어써도 됨)
    private val billingDerivedPremium: MutableStateFlow<Boolean?> = MutableStateFlow(null)
    /**
     * True while the last processPurchases call saw a PENDING premium purchase; also cleared when
     * the purchase flow reports any code other than OK or ITEM_ALREADY_OWNED.
     */
    private val billingDerivedPending: MutableStateFlow<Boolean> = MutableStateFlow(false)

    // ─── Fallback 상태 (preferences 에서 로드) ────────────────────────────────
    // null 이면 "아직 한 번도 billing 쿼리를 성공한 적이 없음(첫 실행)".
    // null 이 아닐 때만 오프라인 폴백으로 사용한다. 결제 시작/복원처럼 "실제 Play 연결 결과"가 반드시 필요한 경로는
    // cache 를 절대 참조하지 않는다(캐시 기반 검증을 거부).
    private val cachedPremiumFlow: StateFlow<Boolean?> =
        BillingManagerImplSpecialInlinedMapClosure(preferences.preferences)
            .stateIn(coroutineScope, SharingStarted.Eagerly, null)

    // ─── 파생 StateFlow ────────────────────────────────────────────────────
    override val isPremium: StateFlow<Boolean> = (
        if (debugOverride != null) {
            // All three sources are StateFlows, so this emits at once: billing null with the cache
            // not yet loaded gives false, and billing null, cache true, mode NONE gives true.
            combine(
                billingDerivedPremium,
                cachedPremiumFlow,
                debugOverride.mode,
                BillingManagerImplIsPremiumClosure(),
            ).stateIn(coroutineScope, SharingStarted.Eagerly, false)
        } else {
            // Same precedence without an override: billing false beats cache true and gives false,
            // while billing null falls through to the cache.
            combine(
                billingDerivedPremium,
                cachedPremiumFlow,
                BillingManagerImplIsPremiumClosure2(),
            ).stateIn(coroutineScope, SharingStarted.Eagerly, false)
        }
    )

    /**
     * With an override present, FORCE_PENDING forces true; any other mode passes the
     * billing-derived pending flag through.
     */
    override val hasPendingPurchase: StateFlow<Boolean> = (
        if (debugOverride != null) {
            combine(
                billingDerivedPending,
                debugOverride.mode,
                BillingManagerImplHasPendingPurchaseClosure(),
            ).stateIn(coroutineScope, SharingStarted.Eagerly, false)
        } else {
            // Without an override the pending flag is exposed read-only and unchanged.
            billingDerivedPending.asStateFlow()
        }
    )

    // ─── Product Details 캐시 ──────────────────────────────────────────────
    private val cachedProductDetails: AtomicReference<ProductDetails?> = AtomicReference(null)

    // ─── BillingClient 초기화 ───────────────────────────────────────────────
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        when (billingResult.responseCode) {
            // A null purchase list is treated as empty, which sets both derived premium and
            // pending flags to false.
            BillingClient.BillingResponseCode.OK -> {
                coroutineScope.launch(
                    block = BillingManagerImplPurchasesUpdatedListenerClosure1x1(this@BillingManagerImpl, purchases),
                )
            }
            // The update's purchase list is not used here; a fresh purchase query reloads
            // ownership instead.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                coroutineScope.launch(
                    block = BillingManagerImplPurchasesUpdatedListenerClosure1x2(this@BillingManagerImpl),
                )
            }
            else -> {
                // 실패/취소 등은 대기 상태만 해제
                billingDerivedPending.value = false
            }
        }
    }

    /**
     * Must stay declared after purchasesUpdatedListener, since property initialisers run in
     * declaration order and the listener is passed in here. It is a var because endConnection
     * swaps in a new client.
     */
    private var billingClient: com.android.billingclient.api.BillingClient =
        billingClientProvider.provide(purchasesUpdatedListener)

    // ─── 공개 API ──────────────────────────────────────────────────────────

    override fun startConnection() {
        // Setup is asynchronous: nothing is queried until it reports OK, and a non-OK setup leaves
        // all state as it was.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // The purchase query and the details prefetch run as two coroutines with no
                    // ordering between them, so a purchase flow started right after setup may
                    // still find no cached details.
                    coroutineScope.launch(
                        block = BillingManagerImplStartConnectionOnBillingSetupFinishedClosure1x1(this@BillingManagerImpl),
                    )
                    coroutineScope.launch(
                        block = BillingManagerImplStartConnectionOnBillingSetupFinishedClosure1x2(this@BillingManagerImpl),
                    )
                }
            }

            // Dropping the product details makes launchPremiumPurchaseFlow return
            // BillingUnavailable until a later successful setup prefetches them again.
            override fun onBillingServiceDisconnected() {
                cachedProductDetails.set(null)
                // billingDerivedPremium 을 null 로 초기화하지 않음 → 캐시 fallback 유지.
            }
        })
    }

    /**
     * Ends the current client, clears the details fetched through it and installs a new client
     * from the provider, so a following startConnection works on a fresh instance.
     */
    override fun endConnection() {
        billingClient.endConnection()
        cachedProductDetails.set(null)
        billingClient = billingClientProvider.provide(purchasesUpdatedListener)
    }

    /**
     * When not ready, reconnecting is enough, because a successful setup queries purchases itself.
     * When ready, only purchases are queried again, not product details.
     */
    override fun refresh() {
        if (!billingClient.isReady) {
            startConnection()
        } else {
            coroutineScope.launch {
                queryPurchases()
            }
        }
    }

    /**
     * Reports only whether the Play purchase UI could be launched. The real outcome arrives later
     * through purchasesUpdatedListener.
     */
    override fun launchPremiumPurchaseFlow(activity: Activity): BillingLaunchResult {
        return when (debugOverride?.mode?.value) {
            // Forced premium or pending report Success without opening any UI.
            DebugBillingOverrideMode.FORCE_PREMIUM,
            DebugBillingOverrideMode.FORCE_PENDING,
            -> BillingLaunchResult.Success
            DebugBillingOverrideMode.FORCE_FREE -> BillingLaunchResult.BillingUnavailable
            DebugBillingOverrideMode.NONE, null -> {
                // Uses the details cached by prefetchProductDetails. The cached premium flag is
                // never read here, so a device without a ready connection cannot start a purchase.
                val productDetails = cachedProductDetails.get()
                if (!billingClient.isReady || productDetails == null) {
                    return BillingLaunchResult.BillingUnavailable
                }

                val productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .build()

                val billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(listOf(productDetailsParams))
                    .build()

                // Every response code other than OK and BILLING_UNAVAILABLE is passed through in
                // Error, so callers can tell them apart.
                val result = billingClient.launchBillingFlow(activity, billingFlowParams)
                when (result.responseCode) {
                    BillingClient.BillingResponseCode.OK -> BillingLaunchResult.Success
                    BillingClient.BillingResponseCode.BILLING_UNAVAILABLE ->
                        BillingLaunchResult.BillingUnavailable
                    else -> BillingLaunchResult.Error(result.responseCode)
                }
            }
        }
    }

    /**
     * Needs a live query and returns BillingUnavailable rather than falling back to the cached
     * flag. FORCE_PENDING reports hadPurchase false, matching isPremium in that mode.
     */
    override suspend fun restorePurchases(): RestoreResult {
        return when (debugOverride?.mode?.value) {
            DebugBillingOverrideMode.FORCE_PREMIUM -> RestoreResult.Success(hadPurchase = true)
            DebugBillingOverrideMode.FORCE_PENDING,
            DebugBillingOverrideMode.FORCE_FREE,
            -> RestoreResult.Success(hadPurchase = false)
            DebugBillingOverrideMode.NONE, null -> {
                if (!billingClient.isReady) {
                    return RestoreResult.BillingUnavailable
                }

                val params = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()

                // Suspends until Play answers. The query covers in-app products only, the same
                // type prefetchProductDetails uses for PRODUCT_ID.
                val (billingResult, purchases) = queryPurchasesAsync(params)

                when (billingResult.responseCode) {
                    BillingClient.BillingResponseCode.OK -> {
                        // A pending premium purchase yields hadPurchase false, while
                        // hasPendingPurchase becomes true.
                        val isPremium = processPurchases(purchases)
                        RestoreResult.Success(hadPurchase = isPremium)
                    }
                    BillingClient.BillingResponseCode.BILLING_UNAVAILABLE ->
                        RestoreResult.BillingUnavailable
                    else -> RestoreResult.Error(billingResult.responseCode)
                }
            }
        }
    }

    /**
     * Clears the override first so isPremium follows the billing-derived value, which is then set
     * true and persisted as after a real purchase.
     */
    override suspend fun simulatePurchaseSuccess() {
        preferences.setDebugBillingOverrideMode(DebugBillingOverrideMode.NONE)
        billingDerivedPending.value = false
        billingDerivedPremium.value = true
        preferences.setIsPremiumCached(true)
    }

    /**
     * With the billing-derived value null, isPremium follows the cached flag, which is then
     * written false, leaving free with nothing pending.
     */
    override suspend fun resetBillingState() {
        preferences.setDebugBillingOverrideMode(DebugBillingOverrideMode.NONE)
        billingDerivedPending.value = false
        billingDerivedPremium.value = null
        preferences.setIsPremiumCached(false)
    }

    // ─── Internal Methods ──────────────────────────────────────────────────────

    internal suspend fun queryPurchases() {
        // Returns silently when disconnected. A non-OK response also leaves the derived flags and
        // the cache unchanged.
        if (!billingClient.isReady) return

        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build()

        val (billingResult, purchases) = queryPurchasesAsync(params)
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            processPurchases(purchases)
        }
    }

    /**
     * Rebuilds premium state from a full purchase list and returns whether a premium purchase is
     * PURCHASED. Example: a PENDING purchase of PRODUCT_ID plus some other product PURCHASED gives
     * premium false and pending true, and nothing is acknowledged.
     */
    internal suspend fun processPurchases(purchases: List<Purchase>): Boolean {
        // 상품 ID 검사는 Purchase.getProducts() 로 한다.
        val premiumPurchases = purchases.filter {
            // A purchase counts if any of its product IDs matches, so purchases of several
            // products are included.
            PRODUCT_ID in it.products
        }
        val hasPremium = premiumPurchases.any { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        val hasPending = premiumPurchases.any { it.purchaseState == Purchase.PurchaseState.PENDING }

        // Google Play Billing 에서 실제 조회의 결과가 나왔으므로 billingDerived 를 덮어씀.
        // 이 값이 곧 최신 진실(source of truth).
        billingDerivedPremium.value = hasPremium
        billingDerivedPending.value = hasPending

        // 프리미엄 상태가 변경되었으면 캐시도 갱신(오프라인 폴백용).
        // 캐시와 값이 이미 같으면 I/O 생략.
        if (cachedPremiumFlow.value != hasPremium) {
            // Also writes when the cached value is still null, because null differs from both true
            // and false.
            preferences.setIsPremiumCached(hasPremium)
        }

        // Only completed, unacknowledged premium purchases are acknowledged. Pending ones wait for
        // a later update that reports them PURCHASED.
        premiumPurchases
            .filter {
                it.purchaseState == Purchase.PurchaseState.PURCHASED && !it.isAcknowledged
            }
            .forEach { acknowledgeOnePurchase(it) }

        return hasPremium
    }

    /**
     * processPurchases does not wait for this result, and a failed acknowledgement is only logged.
     * The purchase is sent again when a later query still finds it unacknowledged.
     */
    private fun acknowledgeOnePurchase(purchase: Purchase) {
        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        billingClient.acknowledgePurchase(params) { result ->
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                // ack 실패는 logcat 에만 기록.
                Log.w(TAG, "Acknowledge failed (code=${result.responseCode}): ${result.debugMessage}")
            }
        }
    }

    /**
     * Wraps the callback API as a suspend call. Cancelling the caller does not cancel the Play
     * request, and the listener drops its late answer.
     */
    internal suspend fun queryPurchasesAsync(
        params: QueryPurchasesParams,
    ): Pair<BillingResult, List<Purchase>> = suspendCancellableCoroutine { continuation ->
        billingClient.queryPurchasesAsync(
            params,
            BillingManagerImplQueryPurchasesAsyncClosure2x1(continuation),
        )
    }

    /**
     * Loads ProductDetails for PRODUCT_ID, which launchPremiumPurchaseFlow needs to build its
     * params. Returns at once when not ready.
     */
    internal suspend fun prefetchProductDetails() {
        if (!billingClient.isReady) return

        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(PRODUCT_ID)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                )
            )
            .build()

        // Resumes in every case, including errors, so the caller is released. On a non-OK response
        // the previously cached details stay in place.
        suspendCancellableCoroutine<Unit> { continuation ->
            billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                ProductDetailsResponseListener { billingResult, productDetailsQueryResult ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        // Only one product is requested, so the first entry is the premium
                        // product. An empty list stores null, which blocks purchase launch.
                        val product = productDetailsQueryResult.productDetailsList.firstOrNull()
                        cachedProductDetails.set(product)
                        if (product == null) {
                            productDetailsQueryResult.unfetchedProductList.forEach { unfetched ->
                                Log.w(TAG, "Product detail query failed for: ${unfetched.productId}")
                            }
                        }
                    }
                    // Skips resuming a coroutine that was cancelled while waiting.
                    if (continuation.isActive) continuation.resume(Unit)
                }
            )
        }
    }

    companion object {
        /**
         * Used both to filter purchases and to query details, with the INAPP type in both.
         */
        const val PRODUCT_ID = "premium_lifetime"
    }
}
