/*
 * Bridges the Godot game to Android services: Google and Facebook sign-in, country lookup,
 * deep-link hand-off, install referrer, in-app updates, rewarded ads with consent, and Play
 * Billing. Most methods called from Godot check for an activity, move SDK work onto the UI thread,
 * and report back later through the declared signals; country, take_link and ads_privacy_required
 * return their value directly instead. Instance state links the calls: ad_load fills rewarded and
 * ad_show empties it, billing_start creates billing, and billing_products fills billingProducts,
 * which billing_buy needs, so those billing calls must run in that order. onMainActivityResult
 * feeds activity results to the Facebook callbacks that the latest facebook call registered.
 */
package com.quanerix.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.CancellationSignal;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plugin do jogo - ponte de login Google/Facebook, anuncios, billing,
 * install referrer e app update com o Godot.
 * Cada provedor de login emite:  signal "login_result"(provider, status, value)
 *   status: "ok" (value = idToken / accessToken) | "cancel" | "error" (value = motivo)
 * O login Facebook pede SO public_profile.
 */
public class NtiLogin extends GodotPlugin {

    /**
     * Replaced on every facebook call, so onMainActivityResult always routes results to the most
     * recent login attempt. It is null until the first call.
     */
    private CallbackManager facebookCallbacks;
    /**
     * Holds at most one loaded rewarded ad. It is set by onAdLoaded and cleared on load failure or
     * when ad_show takes it, so each loaded ad can be shown only once.
     */
    private RewardedAd rewarded;
    /**
     * Makes MobileAds.initialize run at most once per plugin instance. Later startAds calls that
     * pass the consent check report "ready" immediately.
     */
    private boolean adsStarted;
    /**
     * Created lazily by billing_start and reused afterwards. Until then it is null, and each
     * billing method checks that before use.
     */
    private BillingClient billing;

    public NtiLogin(Godot godot) {
        super(godot);
    }

    @Override
    public String getPluginName() {
        // Godot exposes the plugin under this singleton name, so game scripts must use this exact
        // string.
        return "NtiLogin";
    }

    @Override
    public Set<SignalInfo> getPluginSignals() {
        // Every emitSignal call in this class passes exactly the declared number of String
        // arguments for its signal name. Adding a signal or an argument means changing both
        // places.
        Set<SignalInfo> signals = new HashSet<>();
        signals.add(new SignalInfo("login_result", String.class, String.class, String.class));
        signals.add(new SignalInfo("ad_event", String.class, String.class));     // (evento, info)
        signals.add(new SignalInfo("billing_event", String.class, String.class)); // (evento, payload)
        signals.add(new SignalInfo("install_referrer", String.class));            // ref da campanha
        signals.add(new SignalInfo("app_update", String.class, String.class));    // (estado, info)
        return signals;
    }

    private void result(String provider, String status, String value) {
        // Turns a null value into "" so the game always receives three strings. For example, a
        // Facebook error with no message arrives as ("facebook", "error", "").
        emitSignal("login_result", provider, status, value == null ? "" : value);
    }

    // ---------- Google ----------

    @UsedByGodot
    public void google(final String serverClientId) {
        // With no activity there is nothing to host the account picker, so the failure is reported
        // at once through the signal.
        final Activity activity = getActivity();
        if (activity == null) {
            result("google", "error", "sem atividade");
            return;
        }
        // Credential Manager needs an activity context and shows UI, so the request is built and
        // started on the UI thread, not on the thread Godot called from.
        activity.runOnUiThread(() -> {
            try {
                // The serverClientId passed from the game goes into the Sign in with Google
                // option. The ID token returned on success is what the game gets as value.
                GetSignInWithGoogleOption option =
                    new GetSignInWithGoogleOption.Builder(serverClientId).build();
                GetCredentialRequest request = new GetCredentialRequest.Builder()
                    .addCredentialOption(option)
                    .build();
                CredentialManager manager = CredentialManager.create(activity);
                // Results are delivered on the main executor. The CancellationSignal is never
                // cancelled here, so the request ends only through the user or the system.
                manager.getCredentialAsync(activity, request, new CancellationSignal(),
                    ContextCompat.getMainExecutor(activity),
                    new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                        @Override
                        public void onResult(GetCredentialResponse response) {
                            Credential credential = response.getCredential();
                            // A Google ID token arrives as a CustomCredential of the Google ID
                            // token type. Any other credential kind is reported as an error rather
                            // than parsed.
                            if (credential instanceof CustomCredential
                                    && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                                            .equals(credential.getType())) {
                                try {
                                    // createFrom reads the token out of the credential's data
                                    // bundle. A parse failure is reported with a "token: " prefix
                                    // so it can be told apart from picker errors.
                                    GoogleIdTokenCredential google = GoogleIdTokenCredential
                                        .createFrom(credential.getData());
                                    result("google", "ok", google.getIdToken());
                                } catch (Exception e) {
                                    result("google", "error", "token: " + e.getMessage());
                                }
                            } else {
                                result("google", "error", "credencial inesperada");
                            }
                        }

                        @Override
                        public void onError(GetCredentialException e) {
                            // A user dismissal becomes "cancel" with an empty value. Other
                            // failures carry the exception class and message, for example
                            // "NoCredentialException: ..." when no account is offered.
                            if (e instanceof GetCredentialCancellationException) {
                                result("google", "cancel", "");
                            } else {
                                result("google", "error",
                                    e.getClass().getSimpleName() + ": " + e.getMessage());
                            }
                        }
                    });
            } catch (Throwable e) {
                // Catching Throwable also covers Errors thrown while the request is being built,
                // so they become an error result instead of escaping the UI-thread runnable.
                result("google", "error", e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        });
    }

    // ---------- Facebook ----------

    @UsedByGodot
    public void facebook(final String appId, final String clientToken, final boolean webOnly) {
        final Activity activity = getActivity();
        if (activity == null) {
            result("facebook", "error", "sem atividade");
            return;
        }
        activity.runOnUiThread(() -> {
            try {
                // The SDK is set up only once. The appId and clientToken from the first call stay
                // in effect, and later different values are ignored. Automatic app-event logging
                // and advertiser ID collection are switched off before sdkInitialize so they are
                // never on.
                if (!FacebookSdk.isInitialized()) {
                    FacebookSdk.setApplicationId(appId);
                    FacebookSdk.setClientToken(clientToken);
                    FacebookSdk.setAutoLogAppEventsEnabled(false);
                    FacebookSdk.setAdvertiserIDCollectionEnabled(false);
                    FacebookSdk.sdkInitialize(activity.getApplicationContext());
                }
                // Runs only when the SDK is not yet fully initialized, so repeat logins skip it.
                if (!FacebookSdk.isFullyInitialized()) {
                    FacebookSdk.fullyInitialize();
                }
                // A fresh CallbackManager per attempt, which the field keeps so
                // onMainActivityResult can forward the login activity's result to it.
                facebookCallbacks = CallbackManager.Factory.create();
                LoginManager loginManager = LoginManager.getInstance();
                // Clearing the current session first means every call runs a full login and
                // returns a newly issued token, not a cached one.
                loginManager.logOut();
                // webOnly forces the browser flow. Otherwise the native Facebook app is tried
                // first, with the web flow as fallback.
                loginManager.setLoginBehavior(webOnly
                    ? LoginBehavior.WEB_ONLY : LoginBehavior.NATIVE_WITH_FALLBACK);
                loginManager.registerCallback(facebookCallbacks, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // The value sent is the access token string, not the user id.
                        result("facebook", "ok", loginResult.getAccessToken().getToken());
                    }

                    @Override
                    public void onCancel() {
                        result("facebook", "cancel", "");
                    }

                    @Override
                    public void onError(FacebookException e) {
                        result("facebook", "error", e.getMessage());
                    }
                });
                loginManager.logInWithReadPermissions(activity,
                    Collections.singletonList("public_profile"));
            } catch (Throwable e) {
                result("facebook", "error", e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        });
    }

    // pais do chip/rede (ISO de 2 letras, maiusculo) ou "" se indisponivel
    @UsedByGodot
    public String country() {
        // Tries the SIM country first and falls back to the network country. For example, a SIM
        // iso of "br" returns "BR", and no SIM with a network iso of "pt" returns "PT".
        try {
            Activity activity = getActivity();
            if (activity == null) return "";
            TelephonyManager tel = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            if (tel == null) return "";
            String iso = tel.getSimCountryIso();
            // The length check also rejects the empty string reported when there is no SIM, which
            // triggers the network fallback.
            if (iso == null || iso.length() != 2) iso = tel.getNetworkCountryIso();
            // Locale.ROOT keeps the upper-casing independent of the device language, so letters
            // such as "i" always become "I".
            return (iso != null && iso.length() == 2) ? iso.toUpperCase(java.util.Locale.ROOT) : "";
        } catch (Exception e) {
            return "";
        }
    }

    // link que a LinkActivity guardou - le UMA vez (zera) e
    // retorna "" se nao veio link.
    @UsedByGodot
    public String take_link() {
        // Read-then-clear makes each stored link come out at most once. A second call returns ""
        // until LinkActivity stores a new link.
        String link = LinkActivity.pendingLink;
        LinkActivity.pendingLink = "";
        // Keeps the Godot side free of null.
        return (link == null) ? "" : link;
    }

    // ====================================================================
    // Install Referrer: le o `referrer` do install informado pela Play e
    // entrega via signal. Falha/sem servico = vazio.
    // ====================================================================
    @UsedByGodot
    public void install_referrer() {
        Activity activity = getActivity();
        // Without an activity the game still gets an empty referrer, so it does not wait for a
        // signal.
        if (activity == null) { emitSignal("install_referrer", ""); return; }
        try {
            final InstallReferrerClient client =
                InstallReferrerClient.newBuilder(activity).build();
            // Only a setup result of OK leads to reading the referrer. Any other code, or an
            // exception while reading, leaves ref as "".
            client.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int code) {
                    String ref = "";
                    if (code == InstallReferrerClient.InstallReferrerResponse.OK) {
                        try { ref = client.getInstallReferrer().getInstallReferrer(); }
                        catch (Exception ignored) { }
                    }
                    // The client is created per call and closed after one read, so each
                    // install_referrer call opens a new connection.
                    try { client.endConnection(); } catch (Exception ignored) { }
                    emitSignal("install_referrer", ref != null ? ref : "");
                }
                // A disconnect emits nothing. The signal comes only from
                // onInstallReferrerSetupFinished.
                @Override
                public void onInstallReferrerServiceDisconnected() { }
            });
        } catch (Exception e) {
            // Covers failures while building the client or connecting, such as a device without
            // the Play referrer service.
            emitSignal("install_referrer", ""); // sem servico -> sem ref
        }
    }

    // ====================================================================
    // App Update: immediate=false so LE o estado e emite "available"/"none"
    // (info = versionCode disponivel); immediate=true inicia a atualizacao
    // imediata da Play, se houver e for permitida.
    // estado ∈ {available, none, started, cancel, unavailable, error}.
    // ====================================================================
    @UsedByGodot
    public void app_update(boolean immediate) {
        final Activity activity = getActivity();
        if (activity == null) { emitSignal("app_update", "error", "sem atividade"); return; }
        activity.runOnUiThread(() -> {
            try {
                // A new manager per call, created on the UI thread because startUpdateFlow below
                // needs the activity.
                final AppUpdateManager mgr = AppUpdateManagerFactory.create(activity);
                mgr.getAppUpdateInfo()
                    .addOnSuccessListener(info -> {
                        // An update already started by the app and still in progress also counts
                        // as available, so an interrupted immediate update can be picked up again.
                        boolean disponivel = info.updateAvailability()
                            == UpdateAvailability.UPDATE_AVAILABLE
                            || info.updateAvailability()
                            == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS;
                        // Read-only mode reports the Play version code, for example ("available",
                        // "42"), or ("none", ...) with whatever code Play returns.
                        if (!immediate) { // so LE o estado (sem instalador)
                            emitSignal("app_update",
                                disponivel ? "available" : "none",
                                String.valueOf(info.availableVersionCode()));
                            return;
                        }
                        // Immediate mode stops here when there is nothing to install or Play does
                        // not allow an immediate update. In that case the info is the raw
                        // availability code.
                        if (!disponivel
                                || !info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                            emitSignal("app_update", "unavailable",
                                String.valueOf(info.updateAvailability()));
                            return;
                        }
                        // The task result is the flow's activity result code. RESULT_OK gives
                        // "started"; anything else gives "cancel" with the code, for example
                        // RESULT_CANCELED gives ("cancel", "0").
                        mgr.startUpdateFlow(info, activity,
                                AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE))
                            .addOnSuccessListener(resultado -> emitSignal("app_update",
                                resultado == Activity.RESULT_OK ? "started" : "cancel",
                                String.valueOf(resultado)))
                            .addOnFailureListener(e -> emitSignal("app_update", "error",
                                String.valueOf(e.getMessage())));
                    })
                    .addOnFailureListener(e -> emitSignal("app_update", "error",
                        String.valueOf(e.getMessage())));
            } catch (Exception e) {
                // Also catches failures thrown while the manager is created, separately from the
                // task failure listeners above.
                emitSignal("app_update", "error", String.valueOf(e.getMessage()));
            }
        });
    }

    // ====================================================================
    // AdMob - UMP (consentimento) + video premiado.
    // Sinais para o jogo: ad_event(evento, info). Eventos:
    //   ready        -> SDK pronto (ou info = motivo de nao iniciar)
    //   privacy      -> formulario de privacidade fechou (info = "ok" ou erro)
    //   loaded       -> video premiado carregado (pode exibir)
    //   load_failed  -> falha ao carregar (info = motivo)
    //   reward       -> usuario ganhou (info = quantidade)
    //   show_failed  -> nao exibiu (info = motivo)
    //   closed       -> video fechado
    // ====================================================================
    private void ad(String evento, String info) {
        // Turns a null info into "", so ad_event always carries two strings.
        emitSignal("ad_event", evento, info == null ? "" : info);
    }

    @UsedByGodot
    public void ads_init() {
        final Activity activity = getActivity();
        if (activity == null) { ad("ready", "sem atividade"); return; }
        activity.runOnUiThread(() -> {
            try {
                // Consent info is refreshed first, and the form is shown only if UMP says it is
                // required. Both the form-closed path and the refresh-failure path call startAds,
                // so canRequestAds alone decides whether ads start. If UMP throws, startAds gets
                // null and skips the consent check.
                ConsentInformation consent = UserMessagingPlatform.getConsentInformation(activity);
                ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
                consent.requestConsentInfoUpdate(activity, params,
                    () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity,
                        (FormError formError) -> startAds(activity, consent)),
                    // falha ao atualizar o consentimento: segue com o estado que houver
                    (FormError formError) -> startAds(activity, consent)
                );
            } catch (Throwable e) { startAds(activity, null); }
        });
    }

    private void startAds(Activity activity, ConsentInformation consent) {
        // The consent check comes before the adsStarted check, so consent withdrawn after a start
        // still reports "sem consentimento".
        if (consent != null && !consent.canRequestAds()) {
            ad("ready", "sem consentimento");
            return;
        }
        if (adsStarted) { ad("ready", "ok"); return; }
        // The flag is set before the thread starts, so a second call made during initialization
        // does not initialize again.
        adsStarted = true;
        // inicializa o MobileAds numa thread a parte
        new Thread(() -> MobileAds.initialize(activity, status -> ad("ready", "ok"))).start();
    }

    // se o formulario de opcoes de privacidade deve ser oferecido ao usuario
    @UsedByGodot
    public boolean ads_privacy_required() {
        // Reads the status left by the last consent update in ads_init. Before one completes, the
        // status is not REQUIRED, so this returns false.
        final Activity activity = getActivity();
        if (activity == null) return false;
        ConsentInformation consent = UserMessagingPlatform.getConsentInformation(activity);
        return consent.getPrivacyOptionsRequirementStatus()
            == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    @UsedByGodot
    public void ads_privacy_form() {
        final Activity activity = getActivity();
        if (activity == null) return;
        // The result of closing the form comes back as a "privacy" event, with "ok" or the form
        // error message. With no activity no event is sent.
        activity.runOnUiThread(() ->
            UserMessagingPlatform.showPrivacyOptionsForm(activity,
                (FormError formError) -> ad("privacy",
                    formError == null ? "ok" : formError.getMessage())));
    }

    @UsedByGodot
    public void ad_load(final String adUnitId, final String userId, final String customData) {
        final Activity activity = getActivity();
        if (activity == null) { ad("load_failed", "sem atividade"); return; }
        activity.runOnUiThread(() -> {
            try {
                // Loading is started on the UI thread. Completion arrives through the callback
                // below, never as a return value.
                RewardedAd.load(activity, adUnitId, new AdRequest.Builder().build(),
                    new RewardedAdLoadCallback() {
                        @Override
                        public void onAdLoaded(RewardedAd ad) {
                            // A new load replaces any earlier ad that was not shown. The
                            // verification options are attached before "loaded" is emitted, so the
                            // ad already carries userId and customData when the game shows it.
                            rewarded = ad;
                            // dados para a verificacao server-side do premio
                            ad.setServerSideVerificationOptions(
                                new ServerSideVerificationOptions.Builder()
                                    .setUserId(userId)
                                    .setCustomData(customData)
                                    .build());
                            ad("loaded", "");
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError error) {
                            // Clearing on failure makes a later ad_show report "sem vídeo
                            // carregado" rather than show an older ad.
                            rewarded = null;
                            ad("load_failed", error.getCode() + ": " + error.getMessage());
                        }
                    });
            } catch (Throwable e) {
                ad("load_failed", e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        });
    }

    @UsedByGodot
    public void ad_show() {
        final Activity activity = getActivity();
        // The field is copied to a local and cleared before the UI-thread hop, so two quick
        // ad_show calls cannot show the same ad twice.
        final RewardedAd ad = rewarded;
        if (activity == null || ad == null) {
            ad("show_failed", "sem vídeo carregado");
            return;
        }
        rewarded = null;
        activity.runOnUiThread(() -> {
            // The callback is set before show so that dismissal and show failures reach the game
            // as "closed" or "show_failed".
            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    ad("closed", "");
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError error) {
                    ad("show_failed", error.getCode() + ": " + error.getMessage());
                }
            });
            // The reward amount is sent as text, for example 10 becomes "10".
            ad.show(activity, item ->
                ad("reward", String.valueOf(item.getAmount())));
        });
    }

    // ====================================================================
    // Google Play Billing - compras in-app.
    // Sinais: billing_event(evento, payload):
    //   ready | disconnected | products(json) | purchase(json) | cancel | error
    // ====================================================================
    private final Map<String, ProductDetails> billingProducts = new HashMap<>();

    private void billingEvent(String evento, String payload) {
        // Same null-to-empty rule as the other signal helpers.
        emitSignal("billing_event", evento, payload == null ? "" : payload);
    }

    // listener das compras
    private final PurchasesUpdatedListener purchasesListener = (result, purchases) -> {
        // Receives the outcome of every billing flow. This class never acknowledges or consumes a
        // purchase; it only reports each one with its acknowledged flag. An OK code with a null
        // list matches no branch above the else, so it ends up as an "error" event with code 0.
        int code = result.getResponseCode();
        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                billingEvent("purchase", purchaseJson(purchase));
            }
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            billingEvent("cancel", "");
        } else if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // item ja comprado: re-consulta as compras e re-emite as nao reconhecidas
            billing_pending();
        } else {
            billingEvent("error", code + ": " + result.getDebugMessage());
        }
    };

    // serializa a compra em json para o jogo
    private static String purchaseJson(Purchase p) {
        // Example output:
        // {"products":["gems"],"token":"...","order_id":"","state":"pending","acknowledged":false}.
        // A null order id becomes "", states other than purchased or pending become "unknown", and
        // a JSON failure yields "{}".
        try {
            JSONObject o = new JSONObject();
            o.put("products", new JSONArray(p.getProducts()));
            o.put("token", p.getPurchaseToken());
            o.put("order_id", p.getOrderId() == null ? "" : p.getOrderId());
            o.put("state", p.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                ? "purchased"
                : (p.getPurchaseState() == Purchase.PurchaseState.PENDING ? "pending" : "unknown"));
            o.put("acknowledged", p.isAcknowledged());
            return o.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    // Connected to Play. isReady() can't tell: with auto service reconnection it is always true.
    private boolean billingReady() {
        // Requires billing to be non-null. Each caller checks that first, and billing_start
        // assigns it before calling.
        return billing.getConnectionState() == BillingClient.ConnectionState.CONNECTED;
    }

    @UsedByGodot
    public void billing_start() {
        final Activity activity = getActivity();
        if (activity == null) { billingEvent("error", "sem atividade"); return; }
        // Built once on the application context and reused, so the listener and settings chosen
        // here stay fixed for all later calls.
        if (billing == null) {
            billing = BillingClient.newBuilder(activity.getApplicationContext())
                .setListener(purchasesListener)
                // habilita compras pendentes de produtos one-time
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts().build())
                .enableAutoServiceReconnection()
                .build();
        }
        // Avoids a second startConnection when the client is already connected, while still giving
        // the caller a "ready" event.
        if (billingReady()) {  // ja conectado: nao reconecta, so confirma
            billingEvent("ready", "");
            return;
        }
        // Setup reports "ready" or "error" with the setup response code. A later service
        // disconnect emits "disconnected".
        billing.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult r) {
                if (r.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    billingEvent("ready", "");
                } else {
                    billingEvent("error", "setup " + r.getResponseCode() + ": " + r.getDebugMessage());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                billingEvent("disconnected", "");
            }
        });
    }

    // consulta os produtos e emite json [{id, price, micros, currency}, ...]
    // `ids` = lista separada por virgula dos productIds.
    @UsedByGodot
    public void billing_products(String ids) {
        // No query is made until billing_start has connected.
        if (billing == null || !billingReady()) {
            billingEvent("error", "billing não está pronto");
            return;
        }
        java.util.List<QueryProductDetailsParams.Product> list =
            new java.util.ArrayList<>();
        // Ids are trimmed and blanks skipped. For example, " a, ,b" queries "a" and "b", and an
        // all-blank string emits "[]" without a query.
        for (String id : ids.split(",")) {
            if (id.trim().isEmpty()) continue;
            list.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(id.trim())
                .setProductType(BillingClient.ProductType.INAPP)
                .build());
        }
        if (list.isEmpty()) { billingEvent("products", "[]"); return; }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
            .setProductList(list).build();
        // Every returned product is cached for billing_buy, including products without one-time
        // offer details, which are cached but left out of the JSON. micros is the price times one
        // million, so 4.99 becomes 4990000.
        billing.queryProductDetailsAsync(params, (result, qr) -> {
            JSONArray arr = new JSONArray();
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && qr != null) {
                for (ProductDetails pd : qr.getProductDetailsList()) {
                    billingProducts.put(pd.getProductId(), pd);
                    ProductDetails.OneTimePurchaseOfferDetails price =
                        pd.getOneTimePurchaseOfferDetails();
                    if (price == null) continue;
                    try {
                        JSONObject o = new JSONObject();
                        o.put("id", pd.getProductId());
                        o.put("price", price.getFormattedPrice());
                        o.put("micros", price.getPriceAmountMicros());
                        o.put("currency", price.getPriceCurrencyCode());
                        arr.put(o);
                    } catch (Exception skip) { }
                }
                billingEvent("products", arr.toString());
            } else {
                billingEvent("error", "produtos " + result.getResponseCode() + ": "
                    + result.getDebugMessage());
            }
        });
    }

    @UsedByGodot
    public void billing_buy(final String productId, final String accountId) {
        final Activity activity = getActivity();
        final ProductDetails pd = billingProducts.get(productId);
        if (activity == null || billing == null || !billingReady() || pd == null) {
            billingEvent("error", "produto indisponível: " + productId);
            return;
        }
        // obfuscatedAccountId: amarra a compra a conta do jogador
        final BillingFlowParams flow = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(Collections.singletonList(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(pd).build()))
            .setObfuscatedAccountId(accountId)
            .build();
        // Only an immediate launch failure is reported here. The purchase outcome arrives later
        // through purchasesListener.
        activity.runOnUiThread(() -> {
            BillingResult r = billing.launchBillingFlow(activity, flow);
            if (r.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                billingEvent("error", "compra " + r.getResponseCode() + ": " + r.getDebugMessage());
            }
        });
    }

    // compras concluidas e ainda nao reconhecidas: re-emite cada uma como "purchase"
    @UsedByGodot
    public void billing_pending() {
        // Returns silently, with no event, when billing is not connected. A non-OK query result is
        // also dropped without a signal.
        if (billing == null || !billingReady()) return;
        billing.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP).build(),
            (result, purchases) -> {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
                for (Purchase p : purchases) {
                    // Pending purchases and already acknowledged ones are skipped, so only
                    // completed purchases that still need handling reach the game.
                    if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                            && !p.isAcknowledged()) {
                        billingEvent("purchase", purchaseJson(p));
                    }
                }
            });
    }

    @Override
    public void onMainActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards activity results to the latest Facebook CallbackManager so its login callback
        // fires. Before any facebook call there is nothing to forward to.
        if (facebookCallbacks != null) {
            facebookCallbacks.onActivityResult(requestCode, resultCode, data);
        }
    }
}
