/*
 * Builds and launches the share chooser for a recording and keeps its own record of shares as JSON
 * strings in the "garlador-shares" preference set. share debounces through static class-level
 * state, then on a handler thread createShareIntent builds a Share with a new referral code,
 * encodes media or picks a fallback image, uploads and saves the share, and wraps a chooser of
 * per-app LabeledIntents in an intent to ShareActivity. Stored shares are upserted by share id;
 * the fetch, remove and retry methods each load and rewrite the whole set. The constructor
 * registers this object as the ApiClient's shares and GIF listener, so upload outcomes return here
 * to be resaved or to move media into the retry directory.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CyclicBarrier;

/**
 * Helps with sharing recordings to other apps and keeps track of the shares made.
 */
class ShareManager implements ApiClient.GifUploadListener, ApiClient.SharesListener, ShareSelectedReceiver.ChannelListener {
  /**
   * Serializer used for the locally stored share JSON in the "garlador-shares" preference.
   */
  private final Gson gson;
  private final Context context;
  private final ReferralManager referralManager;
  private final SessionStore sessionStore;
  private final EventManager eventQueue;
  private final ApiClient apiClient;
  private final RecordingManager recordingManager;
  private final SharedPreferences prefs;
  private final Handler handler;
  /**
   * Supplies the installed share targets, each with package, activity, label, icon and media
   * format, that queryTargetIntents iterates in the order returned.
   */
  private CachedPackageManager frecencyManager;

  /**
   * The debounce state is static and guarded by ShareManager.class, so it is shared by every
   * instance.
   */
  private static boolean shareInProgress = false;
  private static long lastShareTimeMs = 0;
  private static long minShareIntervalMs = 2000;

  /**
   * Time of the last package refresh, compared against Credentials.now() in refreshPackagesIfDue.
   */
  private long lastPackageRefreshMs = 0;

  /**
   * Apps whose intents get no file and so are sent as text/plain; createShareIntent adds or
   * removes textOnlyPackages here depending on the strategy, and every access synchronizes on this
   * set.
   */
  private static final Set<String> socialPackages = new HashSet<>();
  private static final Set<String> textOnlyPackages = new HashSet<>();
  /**
   * The target lists hold substrings matched with contains against package names, and their
   * identity is compared to log which channel was targeted.
   */
  private static final List<String> messengerTargets = new ArrayList<>();
  private static final List<String> emailTargets = new ArrayList<>();
  private static final List<String> messagesTargets = new ArrayList<>();
  /**
   * Empty until the task posted by a constructor runs, and filled only when the device can encode
   * MP4.
   */
  private static final Set<String> mp4Packages = new HashSet<>();
  private static final Set<String> newTaskPackages = new HashSet<>();
  private static final List<String> twitterTargets = new ArrayList<>();
  /**
   * Never null, because setShareConfig replaces null with a default ShareConfig.
   */
  private volatile ShareConfig shareConfig = new ShareConfig();
  /**
   * Package picked in the chooser, set by onChannelSelected and read and cleared by
   * handleShareResult.
   */
  private String selectedChannel;

  static {
    textOnlyPackages.add("com.facebook.katana");
    textOnlyPackages.add("com.facebook.lite");
    textOnlyPackages.add("com.facebook.mlite");
    textOnlyPackages.add("com.facebook.orca");
    textOnlyPackages.add("com.linecorp.linelite");
    textOnlyPackages.add("jp.naver.line.android");
    textOnlyPackages.add("kik.android");
    textOnlyPackages.add("com.snapchat.android");
    textOnlyPackages.add("com.reddit.frontpage");
    textOnlyPackages.add("com.kakao.talk");
    textOnlyPackages.add("com.tencent.mm"); // WeChat

    synchronized (socialPackages) {
      socialPackages.addAll(textOnlyPackages);
      socialPackages.add("com.skype.raider");
      socialPackages.add("com.Slack");
      socialPackages.add("com.zhihu.android");
      socialPackages.add("me.bluemail.mail"); // Blue Mail
    }

    // Substring matching means "facebook.orca" selects "com.facebook.orca".
    messengerTargets.add("facebook.orca");
    messengerTargets.add("facebook.mlite");

    // Short entries match broadly, e.g. "gm" selects "com.google.android.gm" and any other package
    // whose name contains "gm".
    emailTargets.add("email");
    emailTargets.add("mail");
    emailTargets.add("gm");
    emailTargets.add("outlook");
    emailTargets.add("k9");

    messagesTargets.add("messaging");
    messagesTargets.add("mms");
    messagesTargets.add("sms");
    messagesTargets.add("conversations");

    twitterTargets.add("twitter");

    // These apps get the NEW_TASK flag set on their share intents.
    newTaskPackages.add("com.discord");
    newTaskPackages.add("com.snapchat.android");
    newTaskPackages.add("com.facebook.lite");
  }

  public ShareManager(final Context context) {
    this.context = context;

    DependencyManager serviceLocator = DependencyManager.getInstance();
    this.gson = serviceLocator.getGson();
    this.referralManager = serviceLocator.getReferralManager();
    this.recordingManager = serviceLocator.getRecordingManager();
    this.apiClient = serviceLocator.getApiClient();
    this.sessionStore = serviceLocator.getSessionStore();
    apiClient.setSharesListener(this);
    apiClient.setGifListener(this);
    this.eventQueue = serviceLocator.getEventQueue();
    this.prefs = DependencyManager.getInstance().getPrefs();
    this.handler = AppUtils.newHandler("ShareThread");
    frecencyManager = serviceLocator.getCachedPackageManager();

    // The MP4 capability check runs on the share handler rather than in the constructor; since the
    // set is static, repeated constructions add the same names again without duplicates.
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (MediaFormat.MP4.canEncode(context)) {
          mp4Packages.add("com.facebook.katana");
          mp4Packages.add("com.facebook.lite");
          mp4Packages.add("com.instagram.android");
          mp4Packages.add("com.linecorp.linelite");
          mp4Packages.add("com.tencent.androidqqmail");
          mp4Packages.add("com.twitter.android");
          mp4Packages.add("com.zing.zalo");
          mp4Packages.add("jp.naver.line.android");
          mp4Packages.add("com.viber.voip");
          mp4Packages.add("com.imgur.mobile");
          mp4Packages.add("kik.android");
        }
      }
    });
  }

  void setShareConfig(@Nullable ShareConfig shareConfig) {
    if (shareConfig == null) {
      this.shareConfig = new ShareConfig();
    } else {
      this.shareConfig = shareConfig;
    }
  }

  @NonNull
  ShareConfig getShareConfig() {
    return this.shareConfig;
  }

  @Nullable
  String getSelectedChannel() {
    return selectedChannel;
  }

  void setSelectedChannel(@Nullable String selectedChannel) {
    this.selectedChannel = selectedChannel;
  }

  /**
   * Each share step is run through this handler so the caller's thread is not blocked.
   */
  void post(Runnable runnable) {
    handler.post(runnable);
  }

  /**
   * Opens the share chooser for the configured recording. Calls made while a recent share is
   * still in progress are ignored.
   *
   * @param activity The activity from which to launch the share intent.
   * @param shareConfig The configuration to use for the share operation.
   */
  public void share(
    @NonNull final Activity activity,
    @Nullable final ShareConfig shareConfig,
    @NonNull final String sharingUrlPath,
    @Nullable final List<String> targets,
    @Nullable final Bundle extras
  ) {
    // A call is dropped only if a share is in progress and the last one started under 2000 ms ago:
    // started at 1000, a call at 2500 gives 1500 and is dropped, one at 3100 gives 2100 and goes
    // ahead.
    long now;
    synchronized (ShareManager.class) {
      now = SystemClock.elapsedRealtime();
      boolean shouldDebounce = shareInProgress && (now - lastShareTimeMs) < minShareIntervalMs;
      if (shouldDebounce) {
        Logger.error("Share already in progress, aborting");
        return;
      }
      shareInProgress = true;
      lastShareTimeMs = now;
    }
    // The start time is stored in the static ShareActivity field and kept locally for the timing
    // set on the handler thread.
    final long startNanos = ShareActivity.fullShareStartNanos = System.nanoTime();
    // The per-call config is merged over the stored one before anything is posted.
    final ImmutableShareConfig merged = this.shareConfig.merge(shareConfig);

    Logger.log("strategy", merged.getStrategy());
    // A RuntimeException is only logged, and the completed event is queued only after
    // startActivity returns without one.
    post(new Runnable() {
      @Override
      public void run() {
        Logger.begin("SharingManager.share");
        try {
          Logger.setStartTime(startNanos);
          Intent intent = createShareIntent(merged, sharingUrlPath, targets, extras);
          activity.startActivity(intent);
          String sessionId = sessionStore.getSessionId();
          eventQueue.addEvent(ShareCompletedEvent.create(sessionId, referralManager.getReferralCode().getShareId()));
        } catch (RuntimeException exception) {
          Logger.error(exception);
        } finally {
          Logger.end();
        }
      }
    });
  }

  /**
   * Clears the in-progress flag so the next share call is not debounced regardless of elapsed
   * time.
   */
  static void resetInProgress() {
    synchronized (ShareManager.class) {
      shareInProgress = false;
    }
  }

  /**
   * Reports the chooser's outcome to the host: completed on RESULT_OK, possibly completed when a
   * target was chosen for this share, otherwise dismissed (and a share-aborted event is queued).
   */
  void handleShareResult(final boolean shared, @Nullable String shareId) {
    // The chosen target belongs to the share in progress, so it is taken and cleared here.
    final boolean chosen = getSelectedChannel() != null;
    setSelectedChannel(null);
    if (!shared && !chosen) {
      eventQueue.addEvent(ShareAbortedEvent.create(sessionStore.getSessionId(), shareId, null));
    }

    // When no listener is configured, only the aborted event is queued.
    final BaseEventListener listener = DependencyManager.getInstance().getSettings().getBaseEventListener();
    if (listener == null) {
      return;
    }
    // A successful share reports completed even if a channel was also chosen.
    AppUtils.dispatch(listener, new Runnable() {
      @Override
      public void run() {
        if (shared) {
          listener.shareCompleted();
        } else if (chosen) {
          listener.sharePossiblyCompleted();
        } else {
          listener.shareDismissed();
        }
      }
    });
  }

  @NonNull
  Intent createShareIntent(@NonNull ImmutableShareConfig shareConfig, @NonNull String sharingUrlPath, @Nullable List<String> targets, @Nullable Bundle extras) {
    // Each call generates a new referral code, so each share has its own share id.
    Share share = shareConfig.createShare(referralManager.generateReferralCode());

    RecordingConfig config = new RecordingConfig().id(shareConfig.getRecordingId());
    Recording recording = recordingManager.getOrCreateRecording(config);
    if (recording.getMediaId() == null) {
      recording.setMediaId(null);
    }
    share.setMediaId(recording.getMediaId());
    // The URL is built before media is encoded, from the share's current ids.
    Uri url = buildShareUri(share, sharingUrlPath);

    Logger.log("hasUrl", !Uri.parse("/").equals(share.getUrl()));
    Logger.log("media", "no-source");

    File gifFile = null;

    // Recordings with frames are encoded by every available encoder; otherwise the share is marked
    // as using a fallback GIF.
    if (recording.hasFrames()) {
      List<MediaEncoder> mediaEncoders = MediaEncoder.getEncoders();

      CyclicBarrier uploadBarrier = null;
      if (mediaEncoders.size() > 1) {
        // Lets the encoders synchronize with each other when there is more than one.
        uploadBarrier = new CyclicBarrier(mediaEncoders.size());
      }

      for (MediaEncoder mediaEncoder : mediaEncoders) {
        // With a single encoder the barrier is null.
        encodeMedia(mediaEncoder, recording, shareConfig, share, uploadBarrier);
      }

      Logger.log("media", "encode");

    } else {
      share.useFallbackGif();

      // A nonzero drawable resource takes precedence over an asset path; with neither, gifFile
      // stays null and later code derives a GIF file from the recording.
      if (shareConfig.getFallbackImage() != 0) {
        gifFile = AppUtils.drawableToFile(context, shareConfig.getFallbackImage());
        Logger.log("fallback", "bitmap");

      } else if (shareConfig.getFallbackImageAsset() != null) {
        gifFile = AppUtils.assetToFile(context, shareConfig.getFallbackImageAsset());
        Logger.log("fallback", "path");
      }
    }

    // The same Share object is uploaded and then stored locally.
    apiClient.uploadShare(share);

    // Save the share locally as well.
    saveShare(share);

    String shareUrl = url.toString();
    String fullMessage = joinMessageAndUrl(shareConfig.getMessage(), shareUrl);
    String htmlMessage = formatHtmlMessage(shareConfig.getMessage(), shareUrl);

    // Under MEDIA the text-only apps leave the no-file set and receive media; any other strategy
    // puts them back, and because the set is static the change stays until a later call changes
    // it.
    if (shareConfig.getStrategy() == SharingStrategy.MEDIA) {
      synchronized (socialPackages) {
        socialPackages.removeAll(textOnlyPackages);
      }
    } else {
      synchronized (socialPackages) {
        socialPackages.addAll(textOnlyPackages);
      }
    }

    Intent chooser = createChooserIntent(
      recording,
      fullMessage,
      htmlMessage,
      share.getShareId(),
      shareConfig.getModalTitle(),
      gifFile,
      targets,
      extras
    );
    // ShareActivity receives the chooser and share id as extras rather than the chooser being
    // launched directly.
    Intent sharedIntent = new Intent(context, ShareActivity.class);
    sharedIntent.putExtra("EXTRA_SHARE_INTENT", chooser);
    sharedIntent.putExtra("EXTRA_SHARE_ID", share.getShareId());
    return sharedIntent;
  }

  void shareToMessenger(
    @NonNull final Activity activity,
    @Nullable final ShareConfig shareConfig,
    @NonNull final String sharingUrlPath
  ) {
    // Packages whose names contain a Messenger target are offered; if none match,
    // queryTargetIntents falls back to all packages.
    share(activity, shareConfig, sharingUrlPath, messengerTargets, null);
  }

  void shareToTwitter(
      @NonNull final Activity activity,
      @Nullable final ShareConfig shareConfig,
      @NonNull final String sharingUrlPath
  ) {
    share(activity, shareConfig, sharingUrlPath, twitterTargets, null);
  }

  void shareToMessages(
      @NonNull final Activity activity,
      @Nullable final ShareConfig shareConfig,
      @NonNull final String sharingUrlPath
  ) {
    share(activity, shareConfig, sharingUrlPath, messagesTargets, null);
  }

  void shareToEmail(
      @NonNull final Activity activity,
      @Nullable final ShareConfig shareConfig,
      @NonNull final String sharingUrlPath
  ) {
    share(activity, shareConfig, sharingUrlPath, emailTargets, null);
  }


  private Uri buildShareUri(Share share, String sharingUrlPath) {
    String host;

    // The link host comes from a string resource; if that lookup fails with NoClassDefFoundError,
    // the hard-coded host is used instead.
    try {
      host = context.getResources().getString(R.string.garlador_host);

    } catch (NoClassDefFoundError ignored) {
      Logger.log("Failed to load link domain from string resources, using default");
      host = "mgcl.co";
    }

    return share.buildUrl(host, sharingUrlPath);
  }

  private Intent createChooserIntent(
    @NonNull Recording recording,
    @NonNull String fullMessage,
    @NonNull String htmlMessage,
    @NonNull String shareId,
    @NonNull String modalTitle,
    @Nullable File gifFile,
    @Nullable List<String> targets,
    @Nullable Bundle extras
  ) {
    long start = System.nanoTime();

    Set<LabeledIntent> intents = queryTargetIntents(recording, fullMessage, htmlMessage, gifFile, targets, extras);
    // With no targets, a standard chooser is built for the fallback GIF, or for a GIF file path
    // derived from the recording.
    if (intents.isEmpty()) {
      Logger.log("Unable to create Garlador chooser intent (no intents found to handle media), defaulting to standard system chooser intent for GIFs only.");

      Uri uri;
      if (gifFile != null) {
        uri = getFileUri(gifFile);
      } else {
        File file = MediaFormat.GIF.createFile(context, recording.getIdentifier(), recording.getMediaId());
        uri = getFileUri(file);
      }
      return Intent.createChooser(populateShareIntent(new Intent(), uri, fullMessage, htmlMessage, null, null), modalTitle);
    }

    // The last intent is the chooser's main intent, all others are passed as initial intents.
    LabeledIntent[] targetedShareIntents = new LabeledIntent[intents.size() - 1];
    Iterator<LabeledIntent> itr = intents.iterator();
    LabeledIntent intent = null;
    // For three intents the array holds the first two and the third becomes the main intent,
    // keeping frecency order.
    for (int i = 0; i < intents.size(); ++i) {
      intent = itr.next();
      if (i == intents.size() - 1) {
        break;
      }
      targetedShareIntents[i] = intent;
    }

    Logger.count("packageCount", intents.size());

    Intent chooserIntent;
    // The IntentSender overload exists from API 22 on; there the share id is broadcast back when
    // the user picks a target. The pending intent takes this share's id, and stays mutable so the
    // chooser can add the chosen target.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
      Intent intentNotifyLaterChosen = new Intent("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED");
      intentNotifyLaterChosen.setPackage(context.getPackageName());
      intentNotifyLaterChosen.putExtra("EXTRA_SHARE_ID", shareId);
      // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent across shares and
      // replaces its share id extra each time.
      PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentNotifyLaterChosen,
          PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
      chooserIntent = Intent.createChooser(intent, modalTitle, pendingIntent.getIntentSender());
    } else {
      chooserIntent = Intent.createChooser(intent, modalTitle);
    }
    // The initial intents are shown in addition to the main intent's target.
    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents);
    Logger.log("getChooserIntent", start);
    return chooserIntent;
  }

  private Set<LabeledIntent> queryTargetIntents(
    @NonNull Recording recording,
    @NonNull String fullMessage,
    @NonNull String htmlMessage,
    @Nullable File gifFile,
    @Nullable List<String> targets,
    @Nullable Bundle extras
  ) {
    Set<LabeledIntent> labeledIntents = new LinkedHashSet<LabeledIntent>();

    // Copying the set under its lock lets the loop test membership without holding the lock.
    Set<String> packagesWithoutFile = new HashSet<String>(9);
    synchronized (socialPackages) {
      packagesWithoutFile.addAll(socialPackages);
    }

    boolean hasFrames = recording.hasFrames();

    for (FrecencyEntry packageInfo : frecencyManager.getPackages()) {
      String packageName = packageInfo.getPackageName();

      // With targets given, a package is kept only if its name contains at least one target
      // substring.
      if (targets != null) {
        boolean matched = false;

        for (String targetApp : targets) {
          if (packageName.contains(targetApp)) {
            matched = true;
            break;
          }
        }

        if (!matched) {
          continue;
        }
      }

      File file = null;
      // Text-only apps, and targets found only for text, get no file, so their intent is sent as
      // text/plain.
      if (!packagesWithoutFile.contains(packageName) && packageInfo.getMediaFormat() != MediaFormat.TEXT) {

        // for video files, generate distinct file to share to ensure correct extension/file-type
        if (gifFile != null) {
          // A fallback image is shared unchanged to every app that receives a file.
          file = gifFile;

        } else if (hasFrames) {
          // MP4-capable apps get an MP4 file; others get a file in their entry's own media format.
          // Without frames or a fallback image, the file stays null.
          if (mp4Packages.contains(packageName)) {
            file = MediaFormat.MP4.createFile(context, recording.getIdentifier(), recording.getMediaId());
          } else {
            file = packageInfo.getMediaFormat().createFile(context, recording.getIdentifier(), recording.getMediaId());
          }
        }
      }

      // A null file, or a failed provider lookup, gives a null URI, which makes the intent
      // text/plain.
      Uri uri = getFileUri(file);
      Intent intent = new Intent();
      populateShareIntent(intent, uri, fullMessage, htmlMessage, extras, packageName);

      // The explicit component sends each intent straight to that app's activity.
      intent.setComponent(new ComponentName(packageName, packageInfo.getActivityName()));
      if (newTaskPackages.contains(packageName)) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }
      LabeledIntent labeledIntent = new LabeledIntent(
        intent,
        packageName,
        packageInfo.getLabel(),
        packageInfo.getIcon()
      );
      labeledIntents.add(labeledIntent);
    }

    // The retry passes null targets, so it cannot recurse again.
    if (targets != null) {
      if (labeledIntents.isEmpty()) {
        Logger.log("Unable to get targeted intents, defaulting to regular share");
        return queryTargetIntents(recording, fullMessage, htmlMessage, gifFile, null, extras);

      } else {
        // Identity comparison only recognises the static lists passed by the shareTo methods;
        // other lists log no channel.
        if (targets == emailTargets) {
          Logger.log("targetChannel", "mail");

        } else if (targets == messagesTargets) {
          Logger.log("targetChannel", "messages");

        } else if (targets == messengerTargets) {
          Logger.log("targetChannel", "messenger");

        } else if (targets == twitterTargets) {
          Logger.log("targetChannel", "twitter");
        }
      }
    }

    return labeledIntents;
  }

  @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
  private void encodeMedia(
    @NonNull MediaEncoder encoder,
    @NonNull Recording recording,
    @NonNull ImmutableShareConfig shareConfig,
    @NonNull Share share,
    @Nullable CyclicBarrier uploadBarrier
  ) {
    encoder.encode(context, recording, shareConfig, share, apiClient, uploadBarrier);
  }

  /**
   * Converts a file to a content URI through GarladorFileProvider under the authority
   * "<package>.garlador_file_provider"; on failure it logs the misconfiguration and returns null.
   */
  @Nullable
  private Uri getFileUri(@Nullable File src) {
    if (src == null) {
      return null;
    }
    Uri contentUri = null;
    String authority = fileProviderAuthority();
    try {
      contentUri = GarladorFileProvider.getUriForFile(context, authority, src);
    } catch (NullPointerException | IllegalArgumentException e) {
      Logger.log(
        "Application is misconfigured, there's no file provider declared with the expected authority '%s'. " +
        "If using Unity, make sure the AndroidManifest.xml is updated by clicking \"Save changes\" in the Garlador configuration.",
        authority
      );
      Logger.error(e);
    }
    return contentUri;
  }

  /**
   * Appends a URL on a new line to a message.
   * @param message the message to share
   * @param url the URL to append
   * @return the message with a new line and the URL appended
   */
  private String joinMessageAndUrl(String message, String url) {
    return message + "\n" + url;
  }

  private String formatHtmlMessage(String message, String url) {
    String actualUrl = url.replaceFirst("[a-z]+://", "");
    return String.format(Locale.ENGLISH, "%s<br /><a href=\"%s\">%s</a>", message, url, actualUrl);
  }

  private Intent populateShareIntent(@NonNull Intent intent, @Nullable Uri uri, String fullMessage, String htmlMessage, @Nullable Bundle extras, @Nullable String packageName) {
    // A null package becomes an empty string so the equality check below works.
    if (packageName == null) {
      packageName = "";
    }
    intent.setAction(Intent.ACTION_SEND);
    if (uri == null) {
      intent.setType("text/plain");
    } else {
      // The MIME type comes from the content resolver, and read access is both flagged on the
      // intent and granted directly to the target package.
      String mimeType = context.getContentResolver().getType(uri);
      intent.setType(mimeType);
      intent.putExtra(Intent.EXTRA_STREAM, uri);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
    // For YouTube the message goes into the subject, and the text carries a fixed keyword list
    // plus AppUtils.getKeywords.
    if (packageName.equals("com.google.android.youtube")) {
      intent.putExtra(Intent.EXTRA_SUBJECT, fullMessage);
      intent.putExtra(Intent.EXTRA_TEXT, "gaming, mobile, android, " + AppUtils.getKeywords(context));
    } else {
      intent.putExtra(Intent.EXTRA_TEXT, fullMessage);
    }
    intent.putExtra(Intent.EXTRA_HTML_TEXT, htmlMessage);
    // Extras are added last, so they replace any same-named extras set above.
    if (extras != null) {
      intent.putExtras(extras);
    }
    return intent;
  }

  private String fileProviderAuthority() {
    return context.getPackageName() + ".garlador_file_provider";
  }

  void saveShare(@Nullable Share share) {
    if (share != null) {
      upsertShare(share);
    }
  }

  /**
   * Update existing share with the same share id. If no such share exists, appends it to the
   * collection.
   *
   * @param share the share with id and updated infos
   */
  private void upsertShare(Share share) {
    // Each upsert loads the whole stored set, replaces or appends one share, and writes the set
    // back.
    List<Share> shares = loadShares();

    boolean updated = false;
    for (int i = 0; i < shares.size(); i++) {
      if (shares.get(i).getShareId().equals(share.getShareId())) {
        shares.set(i, share);
        updated = true;
        break;
      }
    }

    if (!updated) {
      shares.add(share); // does not exist in store, add to it
    }

    storeShares(shares);
  }

  @NonNull
  private List<Share> loadShares() {
    // A missing preference gives an empty list; malformed or null entries are skipped and the rest
    // sorted by Share's natural order into a new mutable list.
    Set<String> jsons = prefs.getStringSet("garlador-shares", Collections.<String>emptySet());
    List<Share> stored = new ArrayList<>();
    for (String json : jsons) {
      try {
        final Share deserialized = gson.fromJson(json, Share.class);
        if (deserialized != null) {
          stored.add(deserialized);
        }
      } catch (JsonSyntaxException exception) {
        Logger.log("Local share JSON was malformed, skipping it (got %s)", exception);
      }
    }
    Collections.sort(stored);
    return stored;
  }

  private void storeShares(@NonNull List<Share> shares) {
    // A fresh set is built for each write, so shares with identical JSON collapse into one entry;
    // apply writes it asynchronously.
    Set<String> jsons = new HashSet<>();
    for (Share share : shares) {
      String json = gson.toJson(share);
      jsons.add(json);
    }
    prefs.edit().putStringSet("garlador-shares", jsons).apply();
  }

  List<Share> fetchShares(@Nullable final Garlador.ShareCallback callback, @Nullable Garlador.ShareFilter filter) {
    List<Share> allShares = loadShares();
    List<Share> matches = new ArrayList<>();

    // The default filter counts only shares that reach it, so of 30 eligible shares it accepts the
    // first 25 in sorted order.
    if (filter == null) {
      // by default, accept the first 25 shares
      filter = new Garlador.ShareFilter() {

        int count = 0;

        @Override
        public boolean accept(@NonNull Share share) {
          boolean ok = count < 25;
          ++count;
          return ok;
        }
      };
    }

    for (Share share : allShares) {
      // Only submitted shares whose referral code has a user id are offered to the filter.
      if (!share.isSubmitted() || !share.getReferralCode().hasUserId()) {
        continue;
      }

      try {
        if (filter.accept(share)) {
          matches.add(share);
        }
      } catch (final RuntimeException ex) {
        // Exceptions from the caller's filter are rethrown wrapped in WrappedException.
        throw new WrappedException(ex);
      }
    }

    // The callback is only reached through the API update, so with no matches it is never called;
    // the returned list is the pre-update one.
    if (!matches.isEmpty()) {
      dispatchShares(matches, callback);
    }

    return matches;
  }

  /**
   * Sends the shares to the API client and saves the updated shares it returns.
   */
  private void dispatchShares(@NonNull List<Share> shares, @Nullable final Garlador.ShareCallback callback) {
    // The list the API returns is what gets saved and passed to the caller's callback.
    apiClient.updateShares(shares, new Garlador.ShareCallback() {
      @Override
      public void shares(@NonNull List<Share> shares) {
        saveAndNotify(shares, callback);
      }
    });
  }

  /**
   * Each share is upserted separately, so the store is loaded and written once per share before
   * the callback is posted.
   */
  private void saveAndNotify(@NonNull final List<Share> shares, @Nullable final Garlador.ShareCallback callback) {
    for (Share share : shares) {
      upsertShare(share);
    }

    if (callback != null) {
      AppUtils.postCallback(callback, new Runnable() {
        @Override
        public void run() {
          callback.shares(shares);
        }
      });
    }
  }

  void removeShares(Garlador.ShareFilter filter) {
    List<Share> shares = loadShares();
    List<Share> remainder = new ArrayList<>();

    // The filter selects shares to delete; only the rejected ones are written back.
    for (Share share : shares) {
      if (!filter.accept(share)) {
        remainder.add(share);
      }
    }

    storeShares(remainder);
  }

  @Override
  public void onSharesUpdated(List<Share> submitted) {
    resaveShares(submitted);
  }

  @Override
  public void onGifUploadFailed(File file, Share share) {
    replaceMediaFile(file, share);
  }

  @Override
  public void onSharesFailed(List<Share> submitted) {
    resaveShares(submitted);
  }

  /**
   * Both the success and the failure callback mark the shares submitted, so uploadUnfinishedShares
   * will not send them again.
   */
  private void resaveShares(List<Share> submitted) {
    for (Share share : submitted) {
      share.setSubmitted(true);
    }
    saveAndNotify(submitted, null);
  }

  /**
   * Keeps at most one existing retry file with the same suffix and moves the given file into the
   * retry directory, named by the share id.
   *
   * @param file the file that was uploaded successfully (retry)
   * @param share the share that the medium was uploaded for
   */
  void replaceMediaFile(File file, Share share) {
    File retryDir = AppUtils.getRetryDirectory(context);

    final String suffix = AppUtils.getFileSuffix(file);
    File[] retryFiles = retryDir.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        return name.endsWith(suffix);
      }
    });

    if (retryFiles == null) {
      Logger.log("Unable to delete existing media, none found");

    } else {
      List<File> filesWithSuffix = new ArrayList<>(Arrays.asList(retryFiles));
      // Files are removed from the front of the sorted list until one remains; with three matching
      // files two are deleted, and the moved file then makes two.
      List<File> sorted = AppUtils.sortFiles(filesWithSuffix, true);
      while (sorted.size() >= 2) {
        File delete = sorted.remove(0);
        if (!delete.delete()) {
          Logger.warn("Failed to delete file: %s", delete.getAbsolutePath());
        }
      }
    }

    // The retry file is named by the share id followed by the original file's suffix, which
    // retryMediaUploads later strips to find the share.
    File target = new File(retryDir.getAbsolutePath() + "/" + share.getShareId() + suffix);
    boolean ok = file.renameTo(target);
    if (!ok) {
      Logger.error("Unable to rename " + file.getPath() + " to " + target.getPath());
    }
  }

  void retryMediaUploads() {
    // A null listing means the directory could not be read, so nothing is retried.
    File[] files = AppUtils.getRetryDirectory(context).listFiles();
    if (files == null) {
      Logger.error("Failed to get files in media retry directory");
      return;
    }

    for (final File file : files) {

      MediaFormat format = null;
      // The first format whose extension ends the file name wins; files matching no format are
      // skipped.
      for (MediaFormat format2 : MediaFormat.values()) {
        if (file.getName().endsWith(format2.extension)) {
          format = format2;
          break;
        }
      }
      if (format == null) {
        continue;
      }

      // The share id is the file name with the format's extension removed, and the stored shares
      // are reloaded for each file.
      String shareId = file.getName().replace(format.extension, "");
      List<Share> shares = loadShares();

      Share share = null;
      for (Share share2 : shares) {
        if (share2.getShareId().equals(shareId)) {
          share = share2;
          break;
        }
      }

      // No stored share for this file, upload it with a share built from its id
      if (share == null) {
        // The placeholder share carries only the share id, inside a new referral code.
        share = new Share(null, null, new ReferralCode(null, shareId));
      }

      apiClient.uploadGif(context, format, file, share);
    }
  }

  void uploadUnfinishedShares() {
    // Only shares not yet marked submitted are uploaded again.
    for (Share share : loadShares()) {
      if (!share.isSubmitted()) {
        apiClient.uploadShare(share);
      }
    }
  }

  void refreshPackagesIfDue() {
    long now = Credentials.now();
    // The interval is five minutes, 300000 ms: last at 1000000 and now at 1200000 differ by
    // 200000, so no refresh happens.
    if (now - lastPackageRefreshMs < (1000 * 60 * 5)) {
      return;
    }

    frecencyManager.refreshPackages();

    // The time is read again after refreshing, so the next interval starts when the refresh ends.
    lastPackageRefreshMs = Credentials.now();
  }

  @Override
  public void onChannelSelected(String packageName, String activityName) {
    // The chosen package is kept so handleShareResult can report the share as possibly completed,
    // then its frecency is incremented for this activity.
    setSelectedChannel(packageName);
    SessionEvent event = new SessionEvent("share-channel-selected", sessionStore.getSessionId());
    event.data.channel = packageName;
    eventQueue.addEvent(event);
    frecencyManager.incrementFrecency(packageName, activityName);
  }
}
