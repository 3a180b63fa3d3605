/*
 * Performs SDK start-up as a Runnable while holding Apptimize.lock. It resolves the dashboard URL,
 * debug settings and region, then opens the main and cancelled experiment sources. Around a single
 * ExperimentManager it builds the server client, stores, trackers and managers, and it publishes
 * them into static Apptimize fields. Developer-mode and verification checks decide whether a
 * dashboard connector is created. An InvalidPropertyException is logged and ends the run early, so
 * any fields not yet assigned stay unset.
 */
package com.apptimize;

import android.content.Context;
import android.util.Log;

import java.security.SecureRandom;
import java.util.Properties;

final class SdkInitializer implements Runnable
{
  /**
   * Only captures its inputs; no work happens until run is called.
   */
  SdkInitializer(final String inputAppKey, final Context context, final Properties configurableProperties, final ApptimizeOptions options, final ClientConfigState pairingInfo)
  {
    this.inputAppKey = inputAppKey;
    this.context = context;
    this.configurableProperties = configurableProperties;
    this.options = options;
    this.pairingInfo = pairingInfo;
  }

  @Override
  public void run()
  {
    // Read once, so every branch below sees the same value of Apptimize.branchFlag.
    final boolean branchFlag = Apptimize.branchFlag;
    try
    {
      // Code that also takes this lock waits until every field below is assigned or an exception
      // leaves the block.
      synchronized (Apptimize.lock)
      {
        String dashboardUrl;

        Logger.infoTagged(Apptimize.tag, strings[9] + inputAppKey + strings[0]);

        // Completed only near the end, after the manager, view tracking and connector exist; if an
        // exception leaves early, complete is never called.
        final Provider providerReady = ProviderFactory.createProvider();

        final String guid = DeviceInfo.getGuid(context, Apptimize.environment);
        // Dashboard URL precedence, lowest to highest: the table default, then Config.serverUrl,
        // then the value read from the properties. When both of the last two are set, the property
        // value wins.
        dashboardUrl = strings[3];

        if (Config.serverUrl != null)
        {
          dashboardUrl = Config.serverUrl;
        }
        final String urlFromProperties = ApptimizeManager.getAppKey(configurableProperties);
        if (urlFromProperties != null)
        {
          dashboardUrl = urlFromProperties;
        }
        // A debug-mode value found in the properties overrides Config.debugMode; null means the
        // properties do not set one.
        boolean isDebugMode = false;
        final Boolean debugModeFromProperties = ApptimizeManager.getDebugMode(configurableProperties);
        if (debugModeFromProperties == null)
        {
          isDebugMode = Config.debugMode;
        }
        else
        {
          isDebugMode = debugModeFromProperties.booleanValue();
        }

        Settings settings;
        if (isDebugMode)
        {
          // Loaded on first use in debug mode; later runs reuse Config.debugSettings while it
          // stays non-null.
          if (Config.debugSettings == null)
          {
            Config.loadDebugSettings();
          }
          settings = new Settings(Config.debugSettings);
          // When branchFlag is set, the debug settings are discarded and default Settings are
          // used, as in the non-debug branch.
          if (branchFlag)
          {
            settings = new Settings();
          }
        }
        else
        {
          settings = new Settings();
        }
        // Falls back to the input app key when the properties give none. The resulting value is
        // shared by the server client, verification, flusher, connector, managers and the system
        // attribute set at the end.
        String regionUrl = ApptimizeManager.getRegion(configurableProperties);
        if (regionUrl == null)
        {
          regionUrl = inputAppKey;
        }
        // Both sources open on the default executor. The main source backs the trackers and stores
        // built below; the cancelled source goes only to the two managers.
        final ExperimentSource mainExperimentSource = DatabaseHelper.getSource(context, DbType.MAIN, SdkExecutors.DEFAULT);
        final ExperimentSource cancelledExperimentSource = DatabaseHelper.getSource(context, DbType.CANCELLED, SdkExecutors.DEFAULT);

        // Must be assigned before the server client and the image loader are built, since both
        // receive Apptimize.cacheConfig.
        Apptimize.cacheConfig = new CacheConfig(context, Apptimize.offlineMode);

        AppInfo appInfo = new AppInfo(context.getPackageName(), DeviceInfo.getAppVersion(context));
        final ServerClient serverClient = new ServerClient(settings, new SecureRandom(), appInfo, regionUrl, Apptimize.environment, Apptimize.cacheConfig);

        // Requires developer mode not to be blocked by Config or by the options, then any one of
        // three: logging enabled in the properties, a valid signature, or passed verification. The
        // || chain stops at the first true value, so runVerification runs only when the first two
        // fail.
        final boolean isFullyInitialize = !Config.developerModeBlocked && !options.isDeveloperModeDisabled() && (ApptimizeManager.isLoggingEnabled(configurableProperties) || DeviceInfo.isValidSignature(context, Apptimize.environment)
          || DeviceInfo.runVerification(context, regionUrl, pairingInfo, serverClient, Apptimize.environment));

        // With activities in other processes, an enabled multiprocess mode logs info; a disabled
        // mode (or branchFlag) logs an error and reports MULTIPROCESS. With no other processes,
        // enabling the mode only logs a warning.
        if (DeviceInfo.hasActivitiesInOtherProcesses(context))
        {
          if (options.isMultiprocessModeEnabled())
          {
            Logger.infoTagged(Apptimize.tag, strings[8]);
          }
          if (!options.isMultiprocessModeEnabled() || branchFlag)
          {
            Logger.errorTagged(Apptimize.tag, strings[7]);
            Apptimize.environment.getConfig().report(ErrorCode.MULTIPROCESS);
            if (branchFlag && options.isMultiprocessModeEnabled())
            {
              Logger.warningTagged(Apptimize.tag, strings[2]);
            }
          }
        }
        else if (options.isMultiprocessModeEnabled())
        {
          Logger.warningTagged(Apptimize.tag, strings[2]);
        }

        // These components share the main source and the environment.
        final TimingTracker trackedActionTiming = new TimingTracker(mainExperimentSource, Apptimize.environment);
        final AttributeStore attributeStore = new AttributeStore(mainExperimentSource, Apptimize.environment);
        final DataProvider dataProvider = new DataProvider(mainExperimentSource, Apptimize.environment);
        final EventSyncManager eventSyncManager = new EventSyncManager(mainExperimentSource, attributeStore,
          dataProvider, Apptimize.eventListener,
          Apptimize.environment, new PendingEventBuffer(mainExperimentSource), new TaskExecutor(SdkExecutors.TASKS));

        // Started here, but markReady is called only near the end of run, after pending events
        // have been flushed.
        eventSyncManager.start();
        final EventRecorder eventRecorder = new EventRecorder(mainExperimentSource, Apptimize.environment);

        final ExperimentStore experimentStore = new ExperimentStore(mainExperimentSource, Apptimize.environment, false);
        final FlagStore flagStore = new FlagStore(mainExperimentSource, Apptimize.environment);
        final ActivityTracker activityTracker = new ActivityTracker();
        final ImageLoader imageLoader = new ImageLoader(context, activityTracker, SdkExecutors.DEFAULT, Apptimize.cacheConfig, Apptimize.environment);

        final TagIndex tagIndex = new TagIndex(mainExperimentSource, Apptimize.environment, serverClient, activityTracker, SdkExecutors.DEFAULT);

        ExperimentSink imageLoaderSink;
        // useDefaultSink selects a DefaultExperimentSink; otherwise, or when branchFlag is set,
        // the image loader serves as the sink.
        if (Apptimize.useDefaultSink())
        {
          imageLoaderSink = new DefaultExperimentSink();
          if (branchFlag)
          {
            imageLoaderSink = imageLoader;
          }
        } else {
          imageLoaderSink = imageLoader;
        }

        // A single Session instance is shared by the event flusher, the experiment manager and the
        // runtime.
        final Session clock = new Session(Apptimize.environment, ApptimizeManager.getPlatform(configurableProperties));

        final EventFlusher eventFlusher = new EventFlusher(regionUrl, guid, serverClient,
          clock,
          configurableProperties,
          Apptimize.environment);

        // Central object that receives every store, tracker, both sources, the sink, the flusher
        // and the option flags built above.
        final ExperimentManager experimentManager = new ExperimentManager(experimentStore, eventSyncManager, dataProvider, trackedActionTiming, attributeStore,
          flagStore, tagIndex, eventRecorder, Apptimize.onExperimentRunListener, Apptimize.processedListeners, ContextServices.create(context, Apptimize.environment), regionUrl, guid, Apptimize.pendingData, Apptimize.initialAttributes, mainExperimentSource,
          cancelledExperimentSource, imageLoaderSink,
          eventFlusher, context.getApplicationContext(), Apptimize.environment, clock, options.isExplicitEnablingRequired(), options.isThirdPartyEventExportingEnabled());

        // Set to null once the manager holds it, so a later run would pass null instead.
        Apptimize.pendingData = null;
        // Registered in the environment config before the runtime and the connector are created.
        Apptimize.environment.getConfig().setExperimentManager(experimentManager);

        // The runtime receives isFullyInitialize, so it knows whether full initialization
        // happened.
        Apptimize.runtime = RuntimeFactory.create(serverClient, experimentManager, configurableProperties, Apptimize.resultListener, Apptimize.pendingCalls, Apptimize.appStateMonitor, clock,
          Apptimize.environment, isFullyInitialize);

        DashboardConnector syncClient = null;

        // Only full initialization builds the connector, with a websocket to dashboardUrl;
        // otherwise syncClient stays null and each guarded use below is skipped.
        if (isFullyInitialize)
        {
          final String deviceName = DeviceInfo.getDeviceName(options, guid);
          Logger.infoTagged(Apptimize.tag, String.format(strings[6], deviceName));
          Logger.debug(Apptimize.tag, strings[1] + dashboardUrl);

          Analytics.init(Apptimize.environment, context);

          // The callback is given this initializer and is wired into the websocket client.
          final InitializerMessageCallback msgCallback = new InitializerMessageCallback(SdkInitializer.this);
          final WebSocketClient webSocketClient = new WebSocketClient(dashboardUrl, msgCallback, Apptimize.environment);

          syncClient = new DashboardConnector(regionUrl, guid, deviceName, webSocketClient, experimentManager, Apptimize.runtime, Apptimize.environment, Apptimize.cacheConfig.isOffline());
          syncClient.register(experimentManager);

          // Shows a dashboard message when other processes have activities but multiprocess mode
          // is off.
          if (DeviceInfo.hasActivitiesInOtherProcesses(context))
          {
            if (!options.isMultiprocessModeEnabled())
            {
              syncClient.showMessage(strings[11]);
            }
          }
          // With branchFlag set, the connector just built is dropped and the run continues as if
          // full initialization had not happened.
          if (branchFlag)
          {
            Logger.infoTagged(Apptimize.tag, strings[5]);
            syncClient = null;
          }
        }
        else
        {
          Logger.infoTagged(Apptimize.tag, strings[5]);
          syncClient = null;
        }

        final DashboardConnector finalSyncClient = syncClient;

        // Assigned before the handler, view tracking and attribute binding below, all of which
        // rely on it or on the same connector.
        Apptimize.manager = new ApptimizeManager(experimentManager, finalSyncClient, Apptimize.environment, context, regionUrl, mainExperimentSource, cancelledExperimentSource, options, configurableProperties);

        // The handler is attached only when both a callback and a connector exist.
        if (Apptimize.callback != null)
        {
          if (finalSyncClient != null)
          {
            finalSyncClient.setHandler(Apptimize.callback);
          }
        }

        Apptimize.viewTrackingManager = new ViewTrackingManager(context.getClassLoader(), Apptimize.viewTrackingOptions, finalSyncClient, Apptimize.environment, experimentManager, activityTracker, imageLoader,
          options.isExplicitEnablingRequired());
        // Set after construction, because the ViewTrackingManager constructor does not take the
        // server client.
        Apptimize.viewTrackingManager.serverClient = serverClient;
        // The connector registers for app-state changes and initializes, then is suspended at once
        // if the app is not in the foreground, so it starts in the matching state.
        if (finalSyncClient != null)
        {
          Apptimize.appStateMonitor.addListener(finalSyncClient);
          finalSyncClient.init();
          finalSyncClient.setSuspended(!Apptimize.appStateMonitor.isInForeground());
        }
        providerReady.complete();

        // Pending events are flushed only after the manager and runtime exist.
        if (Apptimize.pendingCalls.hasPendingEvents())
        {
          Apptimize.flushPendingEvents();
        }

        // Created after Apptimize.manager is assigned, because the binder is given that manager.
        Apptimize.attributeBinding = AttributeBinder.create(context, Apptimize.manager);

        // Attaches to the pending calls only when third-party event importing is enabled.
        if (options.isThirdPartyEventImportingEnabled())
        {
          Apptimize.attributeBinding.attach(Apptimize.pendingCalls);
        }

        // Signals readiness after the pending flush and attribute binding, so it comes after those
        // steps.
        eventSyncManager.markReady();

        // Records regionUrl as a system-scoped attribute once the manager is fully wired.
        experimentManager.setScopedAttribute(AttributeType.SYSTEM, strings[10], regionUrl);

        // Created last, once every other static field has been set.
        Apptimize.watchdog = new WatchdogMonitor(Apptimize.environment, Apptimize.appStateMonitor);
      }
    }
    catch (final InvalidPropertyException e)
    {
      // Start-up stops here; fields assigned before the throw keep their values, and the lock is
      // released on exit.
      Log.e(Apptimize.tag, strings[4], e);
    }
  }

  private static final String[] strings;

  static
  {
    // Decodes the string table; each character is XORed with a five-value key.
    final String[] table = new String[12];
    String[] target = table;
    int index = 0;
    String encoded = "";
    // state selects the slot for the string being decoded: -1 fills slot 0, and each case k fills
    // slot k+1, so case 10 fills slot 11 and publishes the table.
    int state = -1;
    decode:
    while (true)
    {
      final int currentState = state;
      final char[] chars = encoded.toCharArray();
      final int length = chars.length;
      int position = 0;
      // A one-character input starts directly at the XOR step; other lengths reach it through the
      // reset at the bottom of the loop.
      int decoded = length == 1 ? 0 : 1;
      while (true)
      {
        if (decoded == 0)
        {
          int cursor = position;
          while (true)
          {
            final char c = chars[cursor];
            int key;
            // The key is picked by position modulo 5; for example, position 6 uses the case-1 key.
            switch (position % 5)
            {
              case 0:
                key = 35;
                break;
              case 1:
                key = 53;
                break;
              case 2:
                key = 73;
                break;
              case 3:
                key = 124;
                break;
              default:
                key = 1;
                break;
            }
            chars[cursor] = (char) (c ^ key);
            position++;
            if (length != 0)
            {
              // Exits after one character, so each pass advances position by exactly one.
              break;
            }
            cursor = length;
          }
          decoded = 1;
          continue;
        }
        // Once every character is transformed, the result is interned and routed by state to its
        // slot.
        if (length <= position)
        {
          final String value = new String(chars).intern();
          switch (currentState)
          {
            case 0:
              target[index] = value;
              target = table;
              index = 2;
              encoded = "";
              state = 1;
              continue decode;
            case 1:
              target[index] = value;
              target = table;
              index = 3;
              encoded = "";
              state = 2;
              continue decode;
            case 2:
              target[index] = value;
              target = table;
              index = 4;
              encoded = "";
              state = 3;
              continue decode;
            case 3:
              target[index] = value;
              target = table;
              index = 5;
              encoded = "";
              state = 4;
              continue decode;
            case 4:
              target[index] = value;
              target = table;
              index = 6;
              encoded = "";
              state = 5;
              continue decode;
            case 5:
              target[index] = value;
              target = table;
              index = 7;
              encoded = "";
              state = 6;
              continue decode;
            case 6:
              target[index] = value;
              target = table;
              index = 8;
              encoded = "";
              state = 7;
              continue decode;
            case 7:
              target[index] = value;
              target = table;
              index = 9;
              encoded = "";
              state = 8;
              continue decode;
            case 8:
              target[index] = value;
              target = table;
              index = 10;
              encoded = "";
              state = 9;
              continue decode;
            case 9:
              target[index] = value;
              target = table;
              index = 11;
              encoded = "";
              state = 10;
              continue decode;
            case 10:
              target[index] = value;
              // Assigned once, only after all twelve slots are filled.
              strings = table;
              break decode;
            default:
              target[index] = value;
              target = table;
              index = 1;
              encoded = "";
              state = 0;
              continue decode;
          }
        }
        // Characters remain, so the next pass transforms one more.
        decoded = 0;
      }
    }
  }

  /**
   * Used as the region when the properties give none, and shown in the first log line.
   */
  final String inputAppKey;

  final Context context;
  /**
   * Source for the URL, debug mode, region, platform and logging overrides; getters on it can
   * throw InvalidPropertyException.
   */
  final Properties configurableProperties;
  final ApptimizeOptions options;
  final ClientConfigState pairingInfo;
}
